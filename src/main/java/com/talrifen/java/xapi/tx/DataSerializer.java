/*
 * Contract for writing PlatformData to a byte stream or a character writer. Named properties can
 * be set beforehand, and each write gets its own DataTypeChanger and charset.
 */
package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.data.PlatformData;

import java.io.OutputStream;
import java.io.Writer;

public interface DataSerializer {

	public void setProperty(String name, Object value);
	
	public void writeData(OutputStream outputStream, PlatformData platformData, DataTypeChanger dataTypeChanger, String charset) throws PlatformException;
	public void writeData(Writer writer, PlatformData platformData, DataTypeChanger dataTypeChanger, String charset) throws PlatformException;
}
