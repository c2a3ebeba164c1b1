package com.talrifen.java.xapi.license.check;

import com.talrifen.java.xapi.license.InvalidLicenseException;
import com.talrifen.java.xapi.license.License;
import com.talrifen.java.xapi.util.JavaEnvUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All state is static and shared by every caller; nothing here synchronizes access to license or
 * messages.
 */
public class LicenseLoader {

	// --- Constants ---

	private static final String LICENSE_FILE_NAME	= "TalrifenN_server_license.xml";

	// --- Private data ---

	/** Loaded license. */
	private static License license;

	// 에러 메세지 저장할 static 변수
	public static List messages = new ArrayList();

	// --- Public methods ---

	/**
	 * Get loaded license.
	 * @return License.
	 */
	public static License getLicense() {
		return license;
	}

	/**
	 * Get loaded license or load if not loaded.
	 * @param type
	 * 	License type.
	 * @return License.
	 */
	public static License getOrLoadLicense(int type) {
		// Loads only when nothing is loaded yet. InvalidLicenseException is unchecked, so a
		// failure propagates and leaves license unchanged for a later retry.
		if (license == null) {
			license = loadLicense(type);
		}
		return license;
	}

	/**
	 * Load license file.
	 * @param type
	 * 	License type.
	 * @return Loaded license.
	 * @throws InvalidLicenseException
	 * 	If the license is not found or invalid.
	 */
	public static License loadLicense(int type)
		throws InvalidLicenseException {

		// Clear messages
		messages.clear();

		// Find license in JAR directory
		InvalidLicenseException ex = null;
		// The JAR directory is searched before the CLASSPATH. An invalid file there does not stop
		// the search, and its exception is thrown only if the CLASSPATH has no file.
		URL jarResource = findLicenseInJarDir(LICENSE_FILE_NAME);
		if (jarResource != null) {
			try {
				return (license = loadFromUrl(type, jarResource));
			}
			catch (InvalidLicenseException e) {
				ex = e;
				Log log = LogFactory.getLog(LicenseLoader.class);
				if (log.isWarnEnabled()) {
					log.warn(StringUtils.normalizeSpace(
						"Invalid license: jarResource="+ jarResource), ex);
				}
				messages.add("WARN Invalid license: jarResource="+ jarResource +
					", ex="+ ex.getMessage());
			}
		}

		// Find license on CLASSPATH
		URL classpathResource = findLicenseOnClasspath(LICENSE_FILE_NAME);
		if (classpathResource != null) {
			// A CLASSPATH license that fails to load or validate is thrown directly, replacing any
			// earlier JAR-directory error.
			return (license = loadFromUrl(type, classpathResource));
		}

		// Not found exception or invalid license exception
		if (ex == null)
			throw new InvalidLicenseException(1,
				"License not found");
		else
			throw ex;

	}

	/**
	 * Load license file.
	 * @param type
	 * 	License type.
	 * @param url
	 * 	License URL.
	 * @return Loaded license.
	 */
	public static License loadFromUrl(int type, URL url)
		throws InvalidLicenseException {

		// Initialize log
		Log log = LogFactory.getLog(LicenseLoader.class);
		if (log.isTraceEnabled()) {
			log.trace(StringUtils.normalizeSpace(
				"load(): url="+ url));
		}

		// Load license file
		InputStream in = null;
		try {
			in = url.openStream();
			license = loadFromStream(type, in);
		}
		catch (IOException e) {
			// Read errors map to code 1, the same code as "License not found".
			throw new InvalidLicenseException(1,
				e.getMessage());
		}
		catch (InvalidLicenseException e) {
			throw e;
		}
		finally {
			// A close failure is only logged, so it never hides the load result.
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error(e.getMessage());
					}
				}
			}
		}

		// Return license
		return license;

	}

	/**
	 * Load license file.
	 * @param type
	 * 	License type.
	 * @param filename
	 * 	Filename.
	 * @return Loaded license.
	 */
	public static License loadFromFile(int type, String filename)
		throws InvalidLicenseException {

		// Initialize log
		Log log = LogFactory.getLog(LicenseLoader.class);
		if (log.isTraceEnabled()) {
			log.trace(StringUtils.normalizeSpace(
				"load(): filename="+ filename));
		}

		// Load license file
		InputStream in = null;
		try {
			in = new FileInputStream(filename);
			license = loadFromStream(type, in);
		}
		catch (IOException e) {
			throw new InvalidLicenseException(1,
				e.getMessage());
		}
		catch (InvalidLicenseException e) {
			throw e;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error(e.getMessage());
					}
				}
			}
		}

		// Return license
		return license;

	}

	/**
	 * Load license file.
	 * @param type
	 * 	License type.
	 * @param in
	 * 	Input stream.
	 * @return Loaded license.
	 */
	public static License loadFromStream(int type, InputStream in)
		throws InvalidLicenseException {

		// Build license
		License builtLicense = null;
		try {
			LicenseXmlLoader loader = new LicenseXmlLoader();
			builtLicense = loader.load(in);
		}
		catch (IOException e) {
			throw new InvalidLicenseException(1,
				e.getMessage());
		}

		// Verify license
		LicenseValidator validator = new LicenseValidator();
		// The static license is replaced only after validation passes.
		validator.validate(type, builtLicense);

		// Freeze license
		builtLicense.freeze();

		// Return license
		license = builtLicense;
		return license;

	}

	/**
	 * Load license properties.
	 * @param type
	 * 	License type.
	 * @param props
	 * 	License properties.
	 * @return Loaded license.
	 */
	public static License loadFromProperties(int type, Properties props)
		throws InvalidLicenseException {

		// Build license
		License builtLicense = new License();
		// Only these four properties are used; a missing one is passed as null to the validator.
		builtLicense.setCustomerName(
			props.getProperty("customer.name"));
		builtLicense.setCustomerDomain(
			props.getProperty("customer.rootDomain"));
		builtLicense.setServerIpAddress(
			props.getProperty("server.ipAddress"));
		builtLicense.setSerialKey(
			props.getProperty("key"));

		// Verify license
		LicenseValidator validator = new LicenseValidator();
		validator.validate(type, builtLicense);

		// Freeze license
		builtLicense.freeze();

		// Return license
		license = builtLicense;
		return license;

	}

	/**
	 * Check if a license has already been loaded.
	 * @return <code>true</code> if loaded, <code>false</code> if not.
	 */
	public static boolean isLoaded() {
		return (license != null);
	}

	// --- Private methods ---

	/**
	 * Find license file in JAR directory.
	 * @param licenseFile
	 * 	License filename.
	 * @return License file URL.
	 */
	private static URL findLicenseInJarDir(String licenseFile) {

		// Get JAR location resource
		String classResource = License.class.getName().replace('.', '/') + ".class";
		// The URL of License's own .class file tells where its JAR lies.
		URL jarResource = License.class.getClassLoader().getResource(classResource);
		Log log = LogFactory.getLog(LicenseLoader.class);
		if (log.isDebugEnabled()) {
			log.debug(StringUtils.normalizeSpace(
				"getJarLocationResource()"+
				": path="+ classResource +
				", url="+ jarResource));
		}

		// Get file from URL
		String protocol = jarResource.getProtocol();
		String urlFile = jarResource.getFile();
		String file = urlFile;
		// Decodes escapes so paths with spaces work: "/opt/my%20app/x.jar!/..." becomes "/opt/my
		// app/x.jar!/...". URLDecoder also turns '+' into a space.
		if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
			try {
				file = URLDecoder.decode(file, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				if (log.isErrorEnabled()) {
					log.error(StringUtils.normalizeSpace(
						"Could not decode filename: urlFile="+ urlFile),
						e);
				}
			}
		}
		else {
			file = URLDecoder.decode(file);
		}
		if (log.isDebugEnabled()) {
			log.debug(StringUtils.normalizeSpace(
				"getJarLocationResource(): protocol="+ protocol +
				", file="+ file +
				", urlFile="+ urlFile));
		}

		// Get JAR filename
		int colonIndex = 
			(file.startsWith("file:"))? "file:".length() : 0;
		// For "file:/opt/app/lib/x.jar!/com/.../License.class", the JAR path is the text between
		// "file:" and "!/". Without "!/", ".jar/" is tried and 4 is added to keep ".jar". A class
		// directory matches neither, so no JAR directory is searched.
		int excIndex = file.indexOf("!/", colonIndex);
		if (excIndex < 0) {
			excIndex = file.indexOf(".jar/", colonIndex);
			if (excIndex > 0) {
				excIndex += 4; // include .jar
			}
		}
		if (excIndex > 0) {

			// Construct JAR file name
			String jarFilename = file.substring(colonIndex, excIndex);

			// Get license file
			File jarFile = new File(jarFilename);
			// The license file is expected beside the JAR file.
			File file2 = new File(jarFile.getParent(), licenseFile);
			boolean exists = file2.exists();
			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace(
					"getJarLocationResource()"+
					": jarFile="+ jarFile +
					", licenseFile="+ file2 +
					", licenseExists="+ exists));
			}

			// Return URL
			if (exists) {
				try {
					URL url = file2.toURL();
					if (log.isInfoEnabled()) {
						log.info(StringUtils.normalizeSpace(
							"Loaded license file"+
							" in JAR dir: path="+
							file2.getAbsolutePath()));
					}
					messages.add("INFO Loaded license file"+
						" in JAR dir: path="+
						file2.getAbsolutePath());
					return url;
				}
				catch (MalformedURLException e) {
					if (log.isInfoEnabled()) {
						log.info(StringUtils.normalizeSpace(
							"Could not find license"+
							" file in JAR dir: "+
							e.getMessage()));
					}
					messages.add("INFO Could not find license"+
						" file in JAR dir: "+ e.getMessage());
					return null;
				}
			}
			else {
				if (log.isInfoEnabled()) {
					log.info(StringUtils.normalizeSpace(
						"Could not find license file"+
						" in JAR dir: path="+
						file2.getAbsolutePath()));
				}
				messages.add("INFO Could not find license file"+
					" in JAR dir: path="+
					file2.getAbsolutePath());
			}

		}

		// No license found
		return null;

	}

	/**
	 * Find license file in CLASSPATH.
	 * @param licenseFile
	 * 	License filename.
	 * @return License file URL.
	 */
	private static URL findLicenseOnClasspath(String licenseFile) {

		// Get class loader
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		// Load license file on CLASSPATH
		Log log = LogFactory.getLog(LicenseLoader.class);
		try {
			// Get license file resource
			URL url = loader.getResource(licenseFile);
			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace(
					"getClasspathResource(): url="+ url));
			}
			// Get class path
			String classPath = classPathString();
			// Log message
			if (url == null) {
				if (log.isInfoEnabled()) {
					log.info(StringUtils.normalizeSpace(
						"Could not find license file"+
						" in CLASSPATH: class path="+ classPath));
				}
				messages.add("INFO Could not find license file"+
					" in CLASSPATH: class path="+ classPath);
			}
			else {
				if (log.isInfoEnabled()) {
					log.info(StringUtils.normalizeSpace(
						"Loaded license file"+
						" in CLASSPATH: class path="+
						classPath));
					log.info(StringUtils.normalizeSpace(
						"Loaded license file"+
						" in CLASSPATH: url="+
						url));
				}
				messages.add("INFO Loaded license file"+
					" in CLASSPATH: class path="+
					classPath);
				messages.add("INFO Loaded license file"+
					" in CLASSPATH: url="+
					url);
			}
			// Return result
			return url;
		}
		catch (Throwable e) {
			if (log.isInfoEnabled()) {
				log.info(StringUtils.normalizeSpace(
					"Could not find license file"+
					" in CLASSPATH: "+
					e.getMessage()));
			}
			messages.add("INFO Could not find license file"+
				" in CLASSPATH: "+
				e.getMessage());
			return null;
		}

	}

	/**
	 * Get class path.
	 * @return Class path.
	 */
	private static String classPathString() {

		// Get class loader
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		// Build class path from the URL class loader's URLs
		if ((loader instanceof URLClassLoader)) {
			// URLs are joined with the path separator, e.g. "file:/a.jar:file:/b/" on Unix. Other
			// loaders fall back to the java.class.path property.
			String separator = System.getProperty("path.separator");
			StringBuffer path = new StringBuffer();
			URL urls[] = ((URLClassLoader)loader).getURLs();
			int urlsLength = (urls == null)? 0 : urls.length;
			for (int p=0; p < urlsLength; p++) {
				if (p > 0) {
					path.append(separator);
				}
				path.append(urls[p]);
			}
			return path.toString();
		}
		else {
			return System.getProperty("java.class.path");
		}

	}

}
