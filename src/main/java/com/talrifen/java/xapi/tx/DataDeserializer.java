/*
 * Contract for turning a byte stream or a character reader into PlatformData. Named properties can
 * be set beforehand, and each read gets its own DataTypeChanger and charset.
 */
package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.data.PlatformData;

import java.io.InputStream;
import java.io.Reader;

public interface DataDeserializer {

	public void setProperty(String name, Object value);
	
	public PlatformData readData(InputStream inputStream, DataTypeChanger dataTypeChanger, String charset) throws PlatformException;
	public PlatformData readData(Reader reader, DataTypeChanger dataTypeChanger, String charset) throws PlatformException;
}
