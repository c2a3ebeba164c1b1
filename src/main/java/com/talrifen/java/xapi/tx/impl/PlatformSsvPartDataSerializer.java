package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.ConstantColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.DataTypes;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.tx.DataTypeChanger;
import com.talrifen.java.xapi.tx.PartDataSerializer;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.PlatformUtils;
import com.talrifen.java.xapi.util.PlatformGlobals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformSsvPartDataSerializer implements PartDataSerializer {

	private Log log = LogFactory.getLog(PlatformSsvPartDataSerializer.class);

	private static final int BUFFER_SIZE = 4096;

	private PlatformCodec platformCodec = new PlatformCodec();
	private byte[] buffer;

	private String charset;
	private DataTypeChanger dataTypeChanger;

	private Writer out;
	private Object data;
	private char etx = '\u0003';

	private String unitSeperator ;
	private String recordSeperator ;
	
	private boolean nullToEmpty = PlatformGlobals.getBooleanProperty("platform.tx.DataSerializer.nullchar.toempty", false);
			
	public void setProperty(String key, Object value) {

	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setDataTypeChanger(DataTypeChanger dataTypeChanger) {
		this.dataTypeChanger = dataTypeChanger;
	}

	public void setOutputStream(OutputStream out) throws PlatformException {
		try {
			if (charset == null) {
				this.out = new OutputStreamWriter(out);
			} else {
				this.out = new OutputStreamWriter(out, charset);
			}
		} catch (UnsupportedEncodingException ex) {
			String contentType = "PlatformSsv";
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), ex);
			}
			throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), ex);
		}
	}

	public void setWriter(Writer out) throws PlatformException {
		this.out = out;
	}

	public void writeHead() throws PlatformException {
		getDataSeperator();
		try {
			if (charset == null) {
				writeString(out, "SSV");
			} else {
				writeString(out, "SSV:" + charset);
			}
		} catch (IOException ex) {
			String contentType = "PlatformSsv";
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), ex);
			}
			throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), ex);
		}
	}

	public void writeTail() throws PlatformException {
		getDataSeperator();
		try {
			if (data instanceof DataSet) {
				writeString(out, "");
			}
			out.write(recordSeperator);
			out.flush();
		} catch (IOException ex) {
			String contentType = "PlatformSsv";
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), ex);
			}
			throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), ex);
		}
	}

	

	public void writeVariable(Variable variable) throws PlatformException {
		getDataSeperator();
		try {
			if (DataTypes.isBinary(variable.getType())) {
				writeBinaryVariable(out, variable);
			} else {
				writeStringVariable(out, variable);
			}
			out.flush();

			data = variable;
		} catch (IOException ex) {
			String contentType = "PlatformSsv";
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), ex);
			}
			throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), ex);
		}
	}

	public void writeDataSet(DataSet ds) throws PlatformException {
		getDataSeperator();
		try {
			String name = ds.getName();
			String alias = ds.getAlias();

			if (log.isDebugEnabled()) {
				int columnCount = ds.getColumnCount();
				int rowCount = ds.getRowCount();
				int removeRowCount = ds.getRemovedRowCount();

				log.debug(StringUtils.normalizeSpace("Writing DataSet: name=" + name + ", alias=" + alias + ", columnCount=" + columnCount + ", rowCount="
						+ rowCount + ", removedRowCount=" + removeRowCount));
			}

			if (data == ds) {
				int[] dataTypes = getTargetDataTypes(ds, dataTypeChanger);
				writeRowData(ds, dataTypes);
			} else {
				if (data instanceof DataSet) {
					writeString(out, "");
				}

				writeString(out, "Dataset:" + alias);

				int[] dataTypes = getTargetDataTypes(ds, dataTypeChanger);
				writeColumns(out, ds, dataTypes);
				writeRowData(ds, dataTypes);
			}
			out.flush();

			data = ds;
		} catch (IOException ex) {
			String contentType = "PlatformSsv";
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), ex);
			}
			throw new PlatformException(StringUtils.normalizeSpace("Could not serialize: contentType=" + contentType), ex);
		}
	}

	private void writeStringVariable(Writer out, Variable variable) throws IOException {
		String name = variable.getName();
		String type = getDataType(variable.getType());
		String value = getStringValue(variable);

		int length = (value == null) ? 0 : value.length();

		StringBuffer buffer = new StringBuffer(length + 32);
		if(value == null) {
			buffer.append(name).append(':').append(type).append('=');
			if (!nullToEmpty) buffer.append(etx);
		} else {
			buffer.append(name).append(':').append(type).append('=').append(value);
		}
		writeString(out, buffer.toString());
	}

	private void writeBinaryVariable(Writer out, Variable variable) throws IOException {
		String name = variable.getName();
		String type = getDataType(variable.getType());
		byte[] value = getBinaryValue(variable);

		if (value == null) {
			StringBuffer buffer = new StringBuffer(32);
			buffer.append(name).append(':').append(type).append('=');
			writeString(out, buffer.toString());
		} else {
			String encoded = Base64.encodeBytes(value, 8);
			int length = (encoded == null) ? 0 : encoded.length();

			StringBuffer buffer = new StringBuffer(length + 32);

			buffer.append(name).append(':').append(type).append('=');

			if (encoded != null)
				buffer.append(encoded);
			writeString(out, buffer.toString());
		}
	}

	private String getStringValue(Variable variable) {
		int dataType = variable.getType();
		// booleans are written as "1" / "0"
		if (dataType == 4) {
			return variable.getBoolean() ? "1" : "0";
		}

		String value = variable.getString();
		if (value == null) {
			return value;
		} else if (dataType == 2) {
			return encode(value);
		} else {
			return value;
		}
	}

	private byte[] getBinaryValue(Variable variable) {
		return variable.getBlob();
	}

	private void writeColumns(Writer out, DataSet ds, int[] dataTypes) throws IOException {
		int count = ds.getColumnCount();

		StringBuffer defaultBuffer = new StringBuffer();
		StringBuffer constantBuffer = new StringBuffer();

		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			int dataType = dataTypes[i];
			if (header.getType() == 0) { 
				writeDefaultColumnHeader(defaultBuffer, header, dataType);
			} else if (header.getType() == 1) {
				writeConstantColumnHeader(constantBuffer, ds, header, dataType);
			} else {
				throw new IOException("Invalid column type: " + header.getType());
			}
		}
		
		if (constantBuffer.length() > 0) {
			writeString(out, "_Const_" + constantBuffer.toString());
		}

		if (defaultBuffer.length() > 0) {
			writeString(out, "_RowType_" + defaultBuffer.toString());
		}
	}

	private void writeDefaultColumnHeader (StringBuffer buffer, ColumnHeader header, int dataType) throws IOException {

		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();

		buffer.append(this.unitSeperator); 
		buffer.append(name);          
		buffer.append(':');
		buffer.append(dataTypeStr);
		buffer.append('(');
		buffer.append(dataSize);
		buffer.append(')');
	}
	
	private void writeConstantColumnHeader(StringBuffer buffer, DataSet ds, ColumnHeader header, int dataType)
			throws IOException {
		if (DataTypes.isBinary(dataType)) { 
			writeBinaryColumnHeader(buffer, ds, (ConstantColumnHeader)header, dataType);  
		} else {
			writeStringColumnHeader(buffer, ds, (ConstantColumnHeader)header, dataType);  
		}
	}
	
	private void writeStringColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType)
			throws IOException {
		if (dataType == 13) {
			// a constant FILE column is written as a string column
			dataType = 2; 
		}
		
		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();
		String value = getStringValue(ds, header);    

		buffer.append(this.unitSeperator); 
		buffer.append(name);          
		buffer.append(':');
		buffer.append(dataTypeStr);
		buffer.append('(');
		buffer.append(dataSize);
		buffer.append(')');
		buffer.append('=');          
		
		if (value != null) {
			buffer.append(value);
		}
	}
	
	private void writeBinaryColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType)
			throws IOException {
		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();
		byte[] value = getBinaryValue(ds, header); 

		buffer.append(this.unitSeperator);			   
		buffer.append(name);
		buffer.append(':');
		buffer.append(dataTypeStr);
		buffer.append('(');
		buffer.append(dataSize);
		buffer.append(')');
		buffer.append('=');
		
		if (value != null) {
			String encoded = Base64.encodeBytes(value, 8);
			buffer.append(encoded);
		}
	}
	
	private String getStringValue(DataSet ds, ConstantColumnHeader header) {
		int dataType = header.getDataType();
		if (dataType == 4) {
			return header.getBooleanValue(ds) ? "1" : "0";
		}

		String value = header.getStringValue(ds);
		if (value == null) {
			return value;
		} else if (dataType == 2) {
			return encode(value);
		} else {
			return value;
		}
	}

	private byte[] getBinaryValue(DataSet ds, ConstantColumnHeader header) {
		return header.getBlobValue(ds);
	}

	private void writeRowData(DataSet ds, int[] dataTypes) throws IOException {
		int saveType = ds.getSaveType();
		// an unset save type is treated as save type 2
		if (saveType == DataSet.SAVE_TYPE_NONE) {
			saveType = DataSet.DEFAULT_SAVE_TYPE;
		}

		int count = ds.getRowCount();
		if (log.isDebugEnabled()) {
			log.debug("Writing rows: count=" + count);
		}

		boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();
		if (isCheckingGetterDataIndex) {
			ds.setCheckingGetterDataIndex(false);
		}
		try {
			for (int i = 0; i < count; i++) {
				writeRow(ds, dataTypes, i, saveType);
			}

			if (saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_DELETED || saveType == DataSet.SAVE_TYPE_CHANGED) {
				int removedCount = ds.getRemovedRowCount();
				if (log.isDebugEnabled()) {
					log.debug("Writing removed rows: removedCount=" + removedCount);
				}

				for (int i = 0; i < removedCount; i++) {
					writeRemovedRow(ds, dataTypes, i);
				}
			}
		} finally {
			if (isCheckingGetterDataIndex) {
				ds.setCheckingGetterDataIndex(true);
			}
		}
	}

	private void writeRow(DataSet ds, int[] dataTypes, int row, int saveType) throws IOException {
		int rowType = ds.getRowType(row);

		// skip rows that the save type does not include
		if (saveType == DataSet.SAVE_TYPE_ALL) {
			// every row is written
		} else if (saveType == DataSet.SAVE_TYPE_NORMAL) { 
			if (rowType == DataSet.ROW_TYPE_DELETED) {
				return;
			}
		} else if (saveType == DataSet.SAVE_TYPE_UPDATED) {
			if (rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_DELETED) {
				return;
			}
		} else if (saveType == DataSet.SAVE_TYPE_DELETED) {
			if (rowType == DataSet.ROW_TYPE_NORMAL || rowType == DataSet.ROW_TYPE_INSERTED || rowType == DataSet.ROW_TYPE_UPDATED) {
				return;
			}
		} else if (saveType == DataSet.SAVE_TYPE_CHANGED) {
			if (rowType == DataSet.ROW_TYPE_NORMAL) {
				return;
			}
		}

		StringBuffer buffer = new StringBuffer();

		if (saveType == DataSet.SAVE_TYPE_NORMAL) {
			buffer.append('N');
		} else if (rowType == DataSet.ROW_TYPE_INSERTED) {
			buffer.append('I');
		} else if (rowType == DataSet.ROW_TYPE_UPDATED) {
			buffer.append('U');
		} else if (rowType == DataSet.ROW_TYPE_DELETED) {
			buffer.append('D');
		} else {
			buffer.append('N'); 
		}

		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (!header.isConstant()) {
				int sourceDataType = header.getDataType();
				int dataType = dataTypes[i];

				if (dataType == 13 || DataTypes.isBinary(dataType)) {
					byte[] value = (sourceDataType == 13) 
							? getBinaryValueFromFile(ds, row, i, dataType)
							: getBinaryValue(ds, row, i);
					
					if (value == null) {
						buffer.append(this.unitSeperator);  
						if (!nullToEmpty) buffer.append(etx);   
					} else {
						buffer.append(this.unitSeperator);
						String encoded = Base64.encodeBytes(value, 8);
						buffer.append(encoded);
					}
				} else {
					String value = (sourceDataType == 13) 
							? getStringValueFromFile(ds, row, i, dataType)
							: getStringValue(ds, row, i);
							
					if (value == null) {
						buffer.append(this.unitSeperator); 
						if (!nullToEmpty) buffer.append(etx); 
					} else {
						buffer.append(this.unitSeperator); 
						buffer.append(value);
					}
				}
			}
		}

		writeString(out, buffer.toString());

		if (saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_UPDATED || saveType == DataSet.SAVE_TYPE_CHANGED) {
			if (rowType == DataSet.ROW_TYPE_UPDATED) {
				writeSavedRow(ds, dataTypes, row);
			}
		}
	}

	// O rowtype
	private void writeSavedRow(DataSet ds, int[] dataTypes, int row) throws IOException {
		StringBuffer buffer = new StringBuffer();
		buffer.append('O');  

		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (!header.isConstant()) {
				int sourceDataType = header.getDataType();
				int dataType = dataTypes[i];

				if (dataType == 13 || DataTypes.isBinary(dataType)) {
					byte[] value = (sourceDataType == 13)
							?  getSavedBinaryValueFromFile(ds, row, i, dataType)
							: getSavedBinaryValue(ds, row, i);
							
					if (value == null) {
						buffer.append(this.unitSeperator);  
						if (!nullToEmpty) buffer.append(etx); 
					} else {
						buffer.append(this.unitSeperator); 
						String encoded = Base64.encodeBytes(value, 8);
						buffer.append(encoded);
					}
				} else {
					String value = (sourceDataType == 13)
									 ? getSavedStringValueFromFile(ds, row, i, dataType)
									 : getSavedStringValue(ds, row, i);
									 
					if (value == null) {
						buffer.append(this.unitSeperator);
						if (!nullToEmpty) buffer.append(etx); 
					} else {
						buffer.append(this.unitSeperator);
						buffer.append(value);
					}
				}
			}
		}

		writeString(out, buffer.toString());
	}

	// D rowtype
	private void writeRemovedRow(DataSet ds, int[] dataTypes, int row) throws IOException {
		StringBuffer buffer = new StringBuffer();
		buffer.append('D');

		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (!header.isConstant()) {
				int sourceDataType = header.getDataType();
				int dataType = dataTypes[i];

				if (dataType == 13 || DataTypes.isBinary(dataType)) {
					byte[] value = (sourceDataType == 13)
							? getRemovedBinaryValueFromFile(ds, row, i, dataType)
							: getRemovedBinaryValue(ds, row, i);
					
					if (value == null) {
						buffer.append(this.unitSeperator);
						if (!nullToEmpty) buffer.append(etx); 
					} else {
						buffer.append(this.unitSeperator);  
						String encoded = Base64.encodeBytes(value, 8);
						buffer.append(encoded);
					}
				} else {
					String value = (sourceDataType == 13) 
							? getRemovedStringValueFromFile(ds, row, i, dataType)
							: getRemovedStringValue(ds, row, i);
							
					if (value == null) {
						buffer.append(this.unitSeperator);  
						if (!nullToEmpty) buffer.append(etx);  
					} else {
						buffer.append(this.unitSeperator);
						buffer.append(value);
					}
				}
			}
		}
		writeString(out, buffer.toString());
	}

	private String getStringValue(DataSet ds, int row, int column) {
		int dataType = ds.getColumn(column).getDataType();
		if (dataType == 4) {
			return ds.getBoolean(row, column) ? "1" : "0";
		}

		String value = ds.getString(row, column);
		if (dataType == 2) {
			value = encode(value);
		}
		return value;
	}

	private byte[] getBinaryValue(DataSet ds, int row, int column) {
		return ds.getBlob(row, column);
	}

	private String getStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 2) {
			String filename = ds.getString(row, column);
			byte[] content = loadFile(filename);
			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Loading data from file: filename=" + filename + ", content=" + content));
			}
			return (content == null) ? null : encode(new String(content));
		} else {
			return null;
		}
	}

	private byte[] getBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 12 || dataType == 13) {
			String filename = ds.getString(row, column);
			byte[] content = loadFile(filename);
			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Loading data from file: filename=" + filename + ", content=" + content));
			}
			return content;
		} else {
			return null;
		}
	}

	private String getSavedStringValue(DataSet ds, int row, int column) {
		int dataType = ds.getColumn(column).getDataType();
		if (dataType == 4) {
			return ds.getSavedBooleanData(row, column) ? "1" : "0";
		}

		String value = ds.getSavedStringData(row, column);
		if (dataType == 2) {
			value = encode(value);
		}
		return value;
	}

	private byte[] getSavedBinaryValue(DataSet ds, int row, int column) {
		return ds.getSavedBlobData(row, column);
	}

	private String getSavedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 2) {
			String filename = ds.getSavedStringData(row, column);
			byte[] content = loadFile(filename);
			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Loading saved data from file: filename=" + filename + ", content=" + content));
			}
			return (content == null) ? null : encode(new String(content));
		} else {
			return null;
		}
	}

	private byte[] getSavedBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 12 || dataType == 13) {
			String filename = ds.getSavedStringData(row, column);
			byte[] content = loadFile(filename);
			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Loading saved data from file: filename=" + filename + ", content=" + content));
			}
			return content;
		} else {
			return null;
		}
	}

	private String getRemovedStringValue(DataSet ds, int row, int column) {
		int dataType = ds.getColumn(column).getDataType();
		if (dataType == 4) {
			return ds.getRemovedBooleanData(row, column) ? "1" : "0";
		}

		String value = ds.getRemovedStringData(row, column);
		if (dataType == 2) {
			value = encode(value);
		}
		return value;
	}

	private byte[] getRemovedBinaryValue(DataSet ds, int row, int column) {
		return ds.getRemovedBlobData(row, column);
	}

	private String getRemovedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 2) {
			String filename = ds.getRemovedStringData(row, column);
			byte[] content = loadFile(filename);
			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Loading removed data from file: filename=" + filename + ", content=" + content));
			}
			return (content == null) ? null : encode(new String(content));
		} else {
			return null;
		}
	}

	private byte[] getRemovedBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 12 || dataType == 13) {
			String filename = ds.getRemovedStringData(row, column);
			byte[] content = loadFile(filename);
			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Loading removed data from file: filename=" + filename + ", content=" + content));
			}
			return content;
		} else {
			return null;
		}
	}

	private void writeString(Writer out, String str) throws IOException {
		PlatformUtils.PlatformEncoder encoder = PlatformUtils.getPlatformEncoder("ssv");
		encoder.encodeTo(out, str);
		encoder.encodeTo(out, this.recordSeperator);
	}

	private int[] getTargetDataTypes(DataSet ds, DataTypeChanger dataTypeChanger) {
		int count = ds.getColumnCount();
		int[] dataTypes = new int[count];
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (dataTypeChanger == null) {
				dataTypes[i] = header.getDataType();
			} else {
				String dsName = ds.getAlias();
				String columnName = header.getName();
				int dataType = header.getDataType();
				dataTypes[i] = dataTypeChanger.getDataType(dsName, columnName, dataType);
			}
		}
		return dataTypes;
	}

	private String getDataType(int dataType) {
		// some types are written under the name of another type
		if (dataType == 4) {
			return DataTypes.toStringType(3);
		} else if (dataType == 5) {
			return DataTypes.toStringType(8);
		} else if (dataType == 7) {
			return DataTypes.toStringType(6);
		} else if (dataType == 13) {
			return DataTypes.toStringType(12);
		} else {
			return DataTypes.toStringType(dataType);
		}
	}

	private String encode(String str) {
		if (str == null) {
			return str;
		}

		return platformCodec.encode(str);
	}

	private byte[] loadFile(String filename) throws IOException {
		if (filename == null) {
			return null;
		}

		File file = null;

		PlatformUtils.PlatformFileHandler fileHandler = PlatformUtils.getPlatformFileHandler(filename);
		if (fileHandler != null) {
			file = fileHandler.toFile();
		}

		if (file != null && file.canRead()) {
			FileInputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = getBuffer();

				for (;;) {
					int n = in.read(buffer);
					if (n == -1)
						break;
					out.write(buffer, 0, n);
				}
				out.close();
				return out.toByteArray();
			} finally {
				in.close();
			}
		} else {
			return null;
		}
	}

	private byte[] getBuffer() {
		if (this.buffer == null) {
			this.buffer = new byte[BUFFER_SIZE];
		}
		return this.buffer;
	}
	
	private void getDataSeperator() throws PlatformException {
		if (unitSeperator == null || recordSeperator == null) {
			StringBuffer unitBuff = new StringBuffer();
			StringBuffer recordBuff = new StringBuffer();			
			com.talrifen.java.xapi.util.StringUtils.getDataSeperator(unitBuff, recordBuff);
		
			unitSeperator = unitBuff.toString();
			recordSeperator = recordBuff.toString();
		}
	}	

}
