package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.Variable;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes PlatformData piece by piece: the head, then variables, then datasets, then the tail.
 * setCharset must come before setOutputStream, which builds the writer with that charset.
 */
public interface PartDataSerializer {

	public void setProperty(String name, Object value);

	public void setCharset(String charset);

	public void setDataTypeChanger(DataTypeChanger dataTypeChanger);

	public void setOutputStream(OutputStream outputStream) throws PlatformException;

	public void setWriter(Writer writer) throws PlatformException;

	public void writeHead() throws PlatformException;

	public void writeTail() throws PlatformException;

	public void writeVariable(Variable variable) throws PlatformException;

	public void writeDataSet(DataSet dataSet) throws PlatformException;
}
