package com.talrifen.java.xapi.tx;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes plain Java values part by part in one content type. The calls come in this order: head,
 * variables, then for each DataSet its name, its headers and its rows, then the tail. The values
 * are converted to the declared types by the JavaTypeDataConverter.
 */
public interface JavaTypeDataSerializer {

	public void setProperty(String name, Object value);

	/**
	 * Must be called before setOutputStream.
	 */
	public void setCharset(String charset);

	public void setDataConverter(JavaTypeDataConverter dataConverter);

	public void setOutputStream(OutputStream outputStream) throws PlatformException;

	public void setWriter(Writer writer) throws PlatformException;

	public void writeHead() throws PlatformException;

	public void writeTail() throws PlatformException;

	public void writeVariable(String name, int type, Object value) throws PlatformException;

	public void writeDataSet(String name) throws PlatformException;

	public void writeDataSetHeader(String name, int type, int size) throws PlatformException;

	public void writeDataSetConstantHeader(String name, int type, int size, Object value) throws PlatformException;

	public void writeDataSetRow(Object[] values) throws PlatformException;
}
