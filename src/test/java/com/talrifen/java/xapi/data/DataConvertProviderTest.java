package com.talrifen.java.xapi.data;

import static org.junit.jupiter.api.Assertions.*;

import com.talrifen.java.xapi.util.PlatformGlobals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The converter named in platform.data.DataSet.defaultdataconverter is found through the
 * registered DataConvertProvider service and used by DataSet. The provider reads the property
 * once, when its class initializes, so the check runs in a class loader of its own, where that
 * happens after the property is set.
 */
class DataConvertProviderTest {

	/** A user converter that writes every string cell in upper case. */
	public static class UpperCaseConverter extends DefaultDataSetDataConverter {
		private static final long serialVersionUID = 1L;

		public Object convert(DataSet ds, int rowIndex, int columnIndex, Object value, int dataType, String charset) {
			Object converted = super.convert(ds, rowIndex, columnIndex, value, dataType, charset);
			return converted instanceof String ? ((String) converted).toUpperCase() : converted;
		}
	}

	/** Runs in the separate class loader: sets the property, then uses a DataSet. */
	public static class Probe implements Callable<Object> {
		public Object call() {
			PlatformGlobals.setProperty("platform.data.DataSet.defaultdataconverter", UpperCaseConverter.class.getName());
			DataSet ds = new DataSet("d");
			ds.addColumn("name", 2);
			ds.newRow();
			ds.set(0, "name", "abc");
			return ds.getString(0, "name") + " " + ds.getCurrentDataConverter().getClass().getSimpleName();
		}
	}

	@Test
	void usesTheConverterNamedInTheProperty() throws Exception {
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			urls[i] = new File(paths[i]).toURI().toURL();
		}
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			thread.setContextClassLoader(loader);
			Callable<?> probe = (Callable<?>) loader.loadClass(Probe.class.getName()).getConstructor().newInstance();
			assertEquals("ABC UpperCaseConverter", probe.call());
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
