/*
 * Turns an SSV text stream into a PlatformData holding variables and datasets. Each public
 * readData first builds the unit and record separators, then reads the header up to the first
 * record separator and looks for an "SSV:" charset, then passes the rest to read. read sends each
 * record either to readDataSet, when it begins with "Dataset:", or to readVariable. Inside a
 * dataset, "_Const_" lines add constant columns, "_RowType_" lines add ordinary columns, and other
 * lines are rows whose first field gives the row type. The separators are built once per instance
 * and shared by every parsing method.
 */
package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.DataTypes;
import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.tx.DataDeserializer;
import com.talrifen.java.xapi.tx.DataTypeChanger;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.util.PlatformGlobals;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformSsvDataDeserializer implements DataDeserializer {
	private Log log = LogFactory.getLog(PlatformSsvDataDeserializer.class);

	/**
	 * Default record separator, used only when the record-separator property is missing or empty.
	 */
	private char rs = (char)0x1e;
	/**
	 * Default unit separator, which splits fields within one record unless the unit-separator
	 * property sets another.
	 */
	private char us = (char)0x1f;
	/**
	 * Built lazily by getDataSeperator and never rebuilt, so property changes after the first read
	 * do not reach this instance; it may hold several characters that together form one separator.
	 */
	private StringBuffer useperator;
	private StringBuffer rseperator;
	
	/**
	 * Property keys whose values are comma-separated character codes, parsed by
	 * loadDataSeparators.
	 */
	private static final String SSV_DATA_UNIT_SEPERATOR = "platform.tx.platformssv.unitseperator";
	private static final String SSV_DATA_RECORD_SEPERATOR = "platform.tx.platformssv.recordseperator";

	/**
	 * No properties are supported, so every call is ignored.
	 */
	@Override
	public void setProperty(String fieldName, Object value) {
	}

	@Override
	public PlatformData readData(InputStream in, DataTypeChanger changer, String defaultCharset) throws PlatformException {
		
		// Must run before readHeader, which matches against rseperator and would fail on a null
		// buffer.
		getDataSeperator();
		
		if (log.isDebugEnabled()) {
			log.debug(StringUtils.normalizeSpace("Reading data: this="+this+", charset="+defaultCharset));
		}
		
		String contentType = "PlatformSsv";
		try {
			// read SSV Header
			byte[] header = readHeader(in);
			// The header bytes are turned into a String with the platform default charset only to
			// search for the "SSV:" prefix; the chosen charset then applies to the remaining
			// bytes.
			String charset = findEncoding(header);
			if (charset == null) {
				charset = defaultCharset;
			}

			// An unknown charset name raises UnsupportedEncodingException, an IOException, so it
			// ends up as the PlatformException below.
			return read(new InputStreamReader(in, charset), changer);
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not deserialize: contentType="+contentType), e);
			}
			throw new PlatformException(StringUtils.normalizeSpace("Could not deserialize: contentType="+contentType), e);
		}
	}
	
	@Override
	public PlatformData readData(Reader reader, DataTypeChanger changer, String defaultCharset) throws PlatformException {
		getDataSeperator();
		
		if (log.isDebugEnabled()) {
			log.debug(StringUtils.normalizeSpace("Reading data: this="+this+", charset="+defaultCharset));
		}
		
		String contentType = "PlatformSsv";
		try {
			// read SSV Header; the charset is ignored since the reader is already decoded
			char[] header = readHeader(reader);
			findEncoding(header);

			return read(reader, changer);
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not deserialize: contentType="+contentType), e);
			}
			throw new PlatformException("Could not deserialize: contentType="+contentType, e);
		}
	}	
	
	/**
	 * Reads records until readLine2 returns null, skipping empty records at this level; dataset
	 * records are consumed by readDataSet up to its own terminating empty record, so the loop
	 * resumes after each dataset.
	 */
	private PlatformData read(Reader reader, DataTypeChanger changer) throws PlatformException {	
		SeperatorReader r = new SeperatorReader(reader, rseperator);

		try {
			PlatformData pd = new PlatformData();

			String record = null;
			while(true) {
				record = r.readLine2();
				if (record == null) {
					break;
				}

				if (record.length() == 0) {
					continue;
				}
				
				if (isDataSetHeader(record)) {
					 // dataset. ex) Dataset:abc
					readDataSet(r, record, pd, changer);
				} else {
					// variable. ex) default:string=abc
					readVariable(r, record, pd, changer);				
				}
			}	

			return pd;
		} catch (IOException e) {
			String contentType = "PlatformSsv";
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not deserialize: contentType="+contentType), e);
			}

			throw new PlatformException(StringUtils.normalizeSpace("Could not deserialize: contentType="+contentType), e);
		}
	}

	/**
	 * Each field is "name=value", "name:type=value" or "name:type(size)=value"; a field with no
	 * '=' or with '=' first, such as a leading "name" token, is skipped.
	 */
	private void readVariable(SeperatorReader reader, String headerStr, PlatformData data, DataTypeChanger changer) {
			
		List fields = split(headerStr, useperator.toString());
		for (String str : (List<String>)fields) {
			
			int equals = str.indexOf('=');
			if (equals <= 0) continue;

			// get name, type
			String typeStr = str.substring(0, equals);
			String valueStr = str.substring(equals+1);

			// ex) type is like this. type(size)
			// ex) string(4)
			int colon = typeStr.indexOf(':');
			// No type, or a ':' in first place, gives type code 2, and a value made only of the
			// 0x3 null marker becomes null.
			if (colon <= 0) {
				// when it has only name, the type is string
				String varName = typeStr;
				int varVtype = 2;
				if (isNullString(valueStr)) {
					valueStr = null;
				}
				
				data.addVariable(new Variable(varName, varVtype, valueStr));				
				continue;
			}

			// type has name, type all.
			
			String varName = typeStr.substring(0, colon);

			typeStr = typeStr.substring(colon+1);
			
			// type has type(size)
			int lps = typeStr.indexOf('(');
			int rps = typeStr.indexOf(')', lps+1);			
			// A size in parentheses is ignored for variables; only the text before '(' picks the
			// type. For example "cnt:int(4)=7" yields name "cnt", type from "int", value "7".
			if (lps <= 0 || rps <= 0) {
				// type without size
				int varVtype = getDataType(typeStr);
				
				// The null marker counts only for type 2; for other types the single 0x3 character
				// is passed on as the value.
				if (varVtype == 2 && isNullString(valueStr)) {
					valueStr = null;
				}

				data.addVariable(new Variable(varName, varVtype, valueStr));
			} else {
				String varType = typeStr.substring(0, lps);				
				int varVtype = getDataType(varType);
				
				if (varVtype == 2 && isNullString(valueStr)) { valueStr = null; }				
				data.addVariable(new Variable(varName, varVtype, valueStr));
			}
		} // end of for loop
	}

	/**
	 * Everything after the first ':' becomes the dataset id. Change tracking and setter index
	 * checks are switched off while rows load and switched back on only if they were on before, so
	 * loaded rows are not seen as user edits.
	 */
	private void readDataSet(SeperatorReader reader, String headerStr, PlatformData data, DataTypeChanger changer) throws IOException {
		int index = headerStr.indexOf(':');
		String id = headerStr.substring(index+1);
		DataSet ds = new DataSet(id);
		boolean saveDataChanges = ds.isStoreDataChanges();
		boolean availableCheckSetter = ds.isCheckingSetterDataIndex();
		
		if (saveDataChanges) ds.stopStoreDataChanges();
		if (availableCheckSetter) ds.setCheckingSetterDataIndex(false);
		
		String record = null;
		while(true) {
			record = reader.readLine2();
			if (record == null) {
				break;
			}
			
			// An empty record ends the dataset; reaching end of stream does the same, and the
			// dataset is still added.
			if (record.length() == 0) {
				// end of dataset
				break;
			} 
			
			if (isConstantColumnHeader(record)) {
				// constant column header
				readConstantColumnHeader(record, ds);
				continue;
			}			
			if (isDefaultColumnHeader(record)) {
				// default column header. 
				readDefaultColumnHeader(record, ds);
				continue;
			}
			
			// read data of dataset
			readDataRow(record, ds);
		}
		
		if (saveDataChanges) ds.startStoreDataChanges(true);
		if (availableCheckSetter) ds.setCheckingSetterDataIndex(true);
		
		data.addDataSet(ds);
	}

	/**
	 * The leading "_Const_" field has no '=' and is skipped by the check below; unlike
	 * readVariable, the null marker is not converted here.
	 */
	private void readConstantColumnHeader(String headerStr, DataSet ds) {
				
		List fields = split(headerStr, useperator.toString());
		for (String str : (List<String>)fields) {

			int equals = str.indexOf('=');
			if (equals <= 0) continue;

			// get name, type
			String typeStr = str.substring(0, equals);
			String valueStr = str.substring(equals+1);

			// ex) type is like this. type(size)
			// ex) string(4)
			int colon = typeStr.indexOf(':');
			if (colon <= 0) {
				// when it has only name, the type is string
				String varName = typeStr;
				int varVtype = 2;
				
				ds.addConstantColumn(varName, varVtype, valueStr);
				continue;
			}

			// type has name, type all.			
			String varName = typeStr.substring(0, colon);
			typeStr = typeStr.substring(colon+1);

			// type has type(size)
			int lps = typeStr.indexOf('(');
			int rps = typeStr.indexOf(')', lps+1);			
			if (lps <= 0 || rps <= 0) {
				
				// type without size
				int varVtype = getDataType(typeStr);				
				ds.addConstantColumn(varName, varVtype, valueStr);
			} else {				
				String varType = typeStr.substring(0, lps);
				String varSizeStr = typeStr.substring(lps+1, rps);				
				int varVtype = getDataType(varType);
				// A size that toInt cannot parse falls back to the type's default size, for
				// example "string(x)" gets DataTypes.getDefaultSize of the string type.
				int varSize = com.talrifen.java.xapi.util.StringUtils.toInt(varSizeStr, DataTypes.getDefaultSize(varVtype));				
				ds.addConstantColumn(varName, varVtype, varSize, valueStr);
			}
		} // end of for loop		
	}

	/**
	 * Skips the first field, the "_RowType_" marker, then inserts columns at positions 0, 1, 2 in
	 * the order they appear.
	 */
	private void readDefaultColumnHeader(String headerStr, DataSet ds) {
		
		List fields = split(headerStr, useperator.toString());
		Iterator iter = fields.iterator();
		iter.next();
		
		int index = 0;
		while (iter.hasNext()) {
			String str = (String)iter.next();

			// ex) type is like this. name:type(size)
			// ex) name:string(4)

			int colon = str.indexOf(':');
			if (colon <= 0) {
				// when it has only name, the type is string
				ds.insertColumn(index++, new ColumnHeader(str, 2));
				continue;
			}

			// type has name, type all.
			String varName = str.substring(0, colon);
			
			str = str.substring(colon+1);
			
			// type has type(size)
			int lps = str.indexOf('(');
			int rps = str.indexOf(')', lps+1);			
			if (lps <= 0 || rps <= 0) {
				
				// type without size
				int varVtype = getDataType(str);				
				ds.insertColumn(index++, new ColumnHeader(varName, varVtype));
			} else {

				String varType = str.substring(0, lps);
				String varSizeStr = str.substring(lps+1, rps);						
				int varVtype = getDataType(varType);				
				int varSize = com.talrifen.java.xapi.util.StringUtils.toInt(varSizeStr, DataTypes.getDefaultSize(varVtype));
				ds.insertColumn(index++, new ColumnHeader(varName, varVtype, varSize));
			} 
		}
	}

	/**
	 * The first field is the row type. Values fill columns from index 0; extra fields past the
	 * column count are dropped, and missing fields leave the rest of the row unset.
	 */
	private void readDataRow(String rowStr, DataSet ds) {
		
		List fields = split(rowStr, useperator.toString());
		Iterator iter = fields.iterator();
		String rowType = (String)iter.next();
			
		if (rowType.length() == 1) {
			char c = rowType.charAt(0);
			
			// 'O' rows carry the saved values of the row read just before, so they must follow the
			// row they describe.
			if (c == 'O') {   // saved data of the last row
				
				int lastRow = ds.getRowCount()-1;
				int size = ds.getColumnCount();
				int i = 0;
				
				while (iter.hasNext() && i < size) {
					Object value = iter.next();
					if (isNullString(value)) value = null;
										
					// Binary column values are Base64 text and are decoded to bytes; a null marker
					// stays null and is not decoded.
					if (DataTypes.isBinary(ds.getColumnDataType(i)) && value != null) {					
						ds.setSavedData(lastRow, i, Base64.decode(value.toString()));
					} else {					
						ds.setSavedData(lastRow, i, value);
					}
					i++;
				}
				return;
			}
			
			// Any other single character falls through both branches, so the row is dropped with
			// no log.
			if (c == 'N' || c == 'I' || c == 'U' || c == 'D') {
				int newRow = ds.newRow();
				int size = ds.getColumnCount();
				int i = 0;
				while (iter.hasNext() && i < size) {
					Object value = iter.next();
					if (isNullString(value)) value = null;
					
					if (DataTypes.isBinary(ds.getColumnDataType(i)) && value != null) {						
						ds.set(newRow, i, Base64.decode(value.toString()));
					} else {
						ds.set(newRow, i, value);
					}
					i++;
				}

				// row type: normal, inserted, updated, deleted
				if (c == 'N') { 
					ds.setRowType(newRow, DataSet.ROW_TYPE_NORMAL);
				} else if (c == 'I') {
					ds.setRowType(newRow, DataSet.ROW_TYPE_INSERTED);
				} else if (c == 'U') {
					ds.setRowType(newRow, DataSet.ROW_TYPE_UPDATED);
				} else if (c == 'D') {
					ds.setRowType(newRow, DataSet.ROW_TYPE_DELETED);
				}
			}
		} else {
			if (log.isWarnEnabled()) {
				int rowCount = ds.getRowCount();
				log.warn(StringUtils.normalizeSpace("Invalid SSV row type: rowType="+rowType+", rowCount="+rowCount));
				log.warn(StringUtils.normalizeSpace("Invalid SSV row type: str="+rowStr));
			}				
		}
	}
	
	private boolean isConstantColumnHeader(String str) {
		return str.startsWith("_Const_");
	}

	private boolean isDefaultColumnHeader(String str) {
		return str.startsWith("_RowType_");
	}
	
	private boolean isDataSetHeader(String str) {
		return str.startsWith("Dataset:");
	}

	/**
	 * Collects bytes until the whole record separator is matched. With a two-char separator such
	 * as 0x1e,0x1f, input 0x1e 'A' writes both bytes to the header and goes on scanning after 'A'.
	 * If the stream ends partway through a match, the partial bytes stay in the header. Comparing
	 * bytes with separator chars works because isValidSperator allows only codes up to 127.
	 */
	private byte[] readHeader(InputStream in) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		int c = 0;
		boolean eos = false;
		
		int length = rseperator.length();
		
		ByteArrayOutputStream partialMatch = new ByteArrayOutputStream();
		
		while ((c = in.read()) != -1) {
			if (c == rseperator.charAt(0)) {
				partialMatch.reset();
				partialMatch.write(c);
				
				int i=1;
				while(i<length) {
					c = in.read();
					if (c == -1) {
						eos = true;
						break;
					}						
					
					partialMatch.write(c);
					if (c != rseperator.charAt(i)) break;
					i++;
				}
								
				if (i == length) {
					break;
				} else {
					bao.write(partialMatch.toByteArray());
				}
			} else {
				bao.write(c);
			}
			
			if (eos) break;
		}
		
		partialMatch.close();
		bao.close();

		return bao.toByteArray();
	}

	/**
	 * Same matching as the byte version, but on decoded characters.
	 */
	private char[] readHeader(Reader reader) throws IOException {
		CharArrayWriter caw = new CharArrayWriter();
		int c = 0;
		boolean eos = false;
		
		int length = rseperator.length();
		
		CharArrayWriter partialMatch = new CharArrayWriter();
		
		while ((c = reader.read()) != -1) {
			if (c == rseperator.charAt(0)) {
				partialMatch.reset();
				partialMatch.write(c);
				
				int i=1;
				while(i<length) {
					c = reader.read();
					if (c == -1) {
						eos = true;
						break;
					}						
					
					partialMatch.write(c);
					if (c != rseperator.charAt(i)) break;
					i++;
				}
								
				if (i == length) {
					break;
				} else {
					caw.write(partialMatch.toCharArray());
				}
			} else {
				caw.write(c);
			}
			
			if (eos) break;
		}
		
		partialMatch.close();
		caw.close();
		return caw.toCharArray();
	}	

	private String findEncoding(byte[] header) {
		return findEncoding(new String(header));
	}
	
	private String findEncoding(char[] header) {
		return findEncoding(new String(header));
	}	
	
    /**
     * Matches only when the header starts with "SSV:"; the rest is trimmed, so "SSV:utf-8 " gives
     * "utf-8". An empty remainder or a missing prefix gives null.
     */
    private String findEncoding(String str) {
		String ssvEncoding = "SSV:";
		
		int i = str.indexOf(ssvEncoding);
		if (i == 0) {
			String charset = str.substring(i+ssvEncoding.length(), str.length()).trim();
			if (charset.length() > 0)
				return charset;
		}
		return null;
    }

	/**
	 * A trailing separator gives a trailing empty part, and an empty string gives one empty part;
	 * for example "a,b," split on ',' yields "a", "b", "".
	 */
	private List split(String str, char separator) {
		int start = 0;
		List parts = new ArrayList();
		while(true) {
			int pos = str.indexOf(separator, start);
			if (pos == -1) {
				parts.add(str.substring(start));
				break;
			}
			parts.add(str.substring(start, pos));
			start = pos+1;
		}
		return parts;
	}
	
	/**
	 * "binary" and "float" are matched here without case before the general DataTypes lookup, and
	 * map to codes 12 and 7.
	 */
	private int getDataType(String typeStr) {
		if ("binary".equalsIgnoreCase(typeStr)) {
			return 12;
		} else if ("float".equalsIgnoreCase(typeStr)) {
			return 7;
		}
		
		return DataTypes.toIntType(typeStr);		
	}
	
	/**
	 * A value is the null marker only when it is exactly the single character 0x3.
	 */
	private boolean isNullString(String value) {
		if (value.length() == 1 && value.charAt(0) == 0x3) {	//0x3 is Reserved char for null
			return true;
		}
		
		return false;
	}

	/**
	 * Unlike the String version, a null argument also counts as the null marker.
	 */
	private boolean isNullString(Object value) {
		if (value == null)
			return true;
		
		if (value != null && value instanceof String) {
			String strValue = (String) value;
			if (strValue.length() == 1 && strValue.charAt(0) == 0x3) {	//0x3 is Reserved char for null
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A null or empty property value falls back to the single default character; after that a
	 * buffer that is already set is left alone.
	 */
	private void getDataSeperator() throws PlatformException {
		if (useperator == null) {
			useperator = new StringBuffer();	//unit seperator
			String useperatorValue = PlatformGlobals.getStringProperty(SSV_DATA_UNIT_SEPERATOR, null);
			
			if (useperatorValue != null && !com.talrifen.java.xapi.util.StringUtils.isEmpty(useperatorValue)) {
				loadDataSeparators(useperator, useperatorValue);
			} else {
				useperator.append(us);
			}
		}
		
		if (rseperator == null) {
			rseperator = new StringBuffer();	//record seperator
			String rseperatorValue = PlatformGlobals.getStringProperty(SSV_DATA_RECORD_SEPERATOR, null);
			
			if (rseperatorValue != null && !com.talrifen.java.xapi.util.StringUtils.isEmpty(rseperatorValue)) {
				loadDataSeparators(rseperator, rseperatorValue);
			} else {
				rseperator.append(rs);
			}
		}
	}
	
	/**
	 * Only the first five list entries are read (t from 0 to 4). Blank entries are skipped, "0x"
	 * entries go through Integer.decode, and others go through toInt, so "0x1e, 31" appends 0x1e
	 * and then 0x1f, which are then matched as one two-character separator.
	 */
	private void loadDataSeparators(StringBuffer buf, String values) throws PlatformException {		
		//loading unit or record seperator.
		List list = split(values, ',');

		for (int t = 0; t < list.size() && t <= 0x4; t++) {
			
			String strSepValue = (list.get(t)).toString().trim();
			if (strSepValue == null || strSepValue.length() <= 0)
				continue;

			int sepCode;
			if (strSepValue.startsWith("0x")) {
				sepCode = Integer.decode(strSepValue).intValue();
			} else {
				sepCode = com.talrifen.java.xapi.util.StringUtils.toInt(strSepValue);
			}
			
			if (isValidSperator(sepCode))
				buf.append((char)sepCode);
			else
				throw new PlatformException("Could not deserialize: seperator = " + sepCode);
				
		}
	}
	
	/**
	 * Moves past the whole separator after each match, so a multi-character unit separator is
	 * treated as one token.
	 */
	private List split(String str, String separator) {
		int start = 0;
		List parts = new ArrayList();
		
		int length = separator.length();
		
		while(true) {
			int pos = str.indexOf(separator, start);
			if (pos == -1) {
				parts.add(str.substring(start));
				break;
			}
			parts.add(str.substring(start, pos));
			start = pos+length;
		}
		return parts;
	}
	
	
	/**
	 * Rejects codes above 127, along with 0, the 0x3 null marker, and the parentheses, ':' and '='
	 * that the header parsers search for; a separator equal to one of these would break that
	 * parsing.
	 */
	private boolean isValidSperator(int seperator) {
		if (seperator > 127) 	//only ascii codes up to 127 are allowed
			return false;
		
		// reserved: null, null marker, '(', ')', ':', '='
		if ((seperator == 0)
				|| (seperator == 0x3)
				|| (seperator == 0x28)	
				|| (seperator == 0x29)
				|| (seperator == 0x3a)
				|| (seperator == 0x3d) ) {
			return false;
		}
		
		return true;
	}
}
