package com.talrifen.java.xapi.data;

import com.talrifen.java.xapi.data.util.TypeConverter;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.PlatformUtils;
import com.talrifen.java.xapi.tx.impl.Base64;
import com.talrifen.java.xapi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fills one given DataSet from PlatformSsv text for DataSet.loadSsv, reading the record layout
 * of tx.impl.PlatformSsvDataDeserializer. Records before a "Dataset:" record (the header and
 * any variables) are skipped, and the dataset id is ignored. Rows are appended to what the
 * DataSet already holds, and columns it already has are kept.
 */
class PlatformSsvDataDeserializer {

	private Log log = LogFactory.getLog(PlatformSsvDataDeserializer.class);

	private static final String PREFIX_FILE = "xapi_";
	private static final String SUFFIX_FILE = ".tmp";

	private String unitSeperator;

	public PlatformSsvDataDeserializer() {
	}

	public void readData(Reader reader, DataSet ds)
		throws PlatformException
	{
		if(log.isDebugEnabled()) {
			log.debug("Reading data: this="+this);
		}

		StringBuffer unitBuffer = new StringBuffer();
		StringBuffer recordBuffer = new StringBuffer();
		StringUtils.getDataSeperator(unitBuffer, recordBuffer);
		unitSeperator = unitBuffer.toString();

		try {
			StringWriter text = new StringWriter();
			reader.transferTo(text);
			List records = StringUtils.split(text.toString(), recordBuffer.toString());
			for(int i = 0; i < records.size(); i++) {
				if(((String)records.get(i)).startsWith("Dataset:")) {
					i = readDataSet(records, i + 1, ds);
				}
			}
		}
		catch(IOException e) {
			String contentType = "PlatformSsv";
			if(log.isErrorEnabled()) {
				log.error("Could not deserialize: contentType="+contentType,e);
			}
			throw new PlatformException("Could not deserialize: contentType="+contentType,e);
		}
	}

	/**
	 * Reads records up to the empty record that ends the dataset, and returns its index. Change
	 * storing and setter index checking are switched off while rows load, and switched back on
	 * only if they were on.
	 */
	private int readDataSet(List records, int index, DataSet ds)
		throws IOException
	{
		boolean isStoreDataChanges = ds.isStoreDataChanges();
		boolean isCheckingSetterDataIndex = ds.isCheckingSetterDataIndex();
		if(isStoreDataChanges) {
			ds.stopStoreDataChanges();
		}
		if(isCheckingSetterDataIndex) {
			ds.setCheckingSetterDataIndex(false);
		}

		// The names of the _RowType_ line, in the order of the row fields.
		List names = new ArrayList();
		for(; index < records.size(); index++) {
			String record = (String)records.get(index);
			if(record.length() == 0) {
				break;
			}
			// The writer puts _Const_ first, but the _RowType_ columns are added first, so the
			// columns stand in the order the PlatformSsv reader gives them.
			if(record.startsWith("_Const_") && index + 1 < records.size() && ((String)records.get(index + 1)).startsWith("_RowType_")) {
				Collections.swap(records, index, index + 1);
				record = (String)records.get(index);
			}

			List fields = StringUtils.split(record, unitSeperator);
			boolean isConstant = record.startsWith("_Const_");
			if(isConstant || record.startsWith("_RowType_")) {
				for(int i = 1; i < fields.size(); i++) {
					readColumn(ds, (String)fields.get(i), isConstant, names);
				}
			} else {
				readRow(ds, fields, names);
			}
		}

		if(isStoreDataChanges) {
			ds.startStoreDataChanges(true);
		}
		if(isCheckingSetterDataIndex) {
			ds.setCheckingSetterDataIndex(true);
		}

		if(log.isDebugEnabled()) {
			log.debug("Adding DataSet: " + ds);
		}
		return index;
	}

	/**
	 * Reads "name:type(size)" of a default column, or "name:type(size)=value" of a constant one.
	 * Without a type the column is a string, and a missing or unparsable size gives the type's
	 * default size. A column name that is already present is skipped, so the first definition
	 * wins.
	 */
	private void readColumn(DataSet ds, String entry, boolean isConstant, List names)
	{
		int equals = isConstant ? entry.indexOf('=') : entry.length();
		if(equals <= 0) {
			return;
		}

		String text = entry.substring(0, equals);
		int colon = text.indexOf(':');
		String name = colon <= 0 ? text : text.substring(0, colon);
		if(!isConstant) {
			names.add(name);
		}
		if(ds.containsColumn(name)) {
			return;
		}

		int type = 2;
		String sizeText = null;
		if(colon > 0) {
			String typeText = text.substring(colon + 1);
			int lps = typeText.indexOf('(');
			int rps = typeText.indexOf(')', lps + 1);
			if(lps > 0 && rps > 0) {
				sizeText = typeText.substring(lps + 1, rps);
				typeText = typeText.substring(0, lps);
			}
			type = getDataType(typeText);
		}
		int size = StringUtils.toInt(sizeText, DataTypes.getDefaultSize(type));

		if(isConstant) {
			String value = entry.substring(equals + 1);
			ds.addConstantColumn(name, type, size, DataTypes.isBinary(type) ? Base64.decode(value) : TypeConverter.convert(value, type));
		} else {
			ds.addColumn(name, type, size);
		}
	}

	/**
	 * 'N', 'I', 'U' and 'D' append a row of row type 0 to 3. 'O' holds the saved values of the row
	 * read just before it. Fields go to the columns of the _RowType_ line by name, and extra
	 * fields are ignored.
	 */
	private void readRow(DataSet ds, List fields, List names)
		throws IOException
	{
		String rowTypeText = (String)fields.get(0);
		int rowType = "NIUD".indexOf(rowTypeText);
		if(rowTypeText.length() != 1 || (rowType == -1 && !"O".equals(rowTypeText))) {
			if(log.isWarnEnabled()) {
				log.warn("Invalid SSV row type: rowType="+rowTypeText+", rowCount="+ds.getRowCount());
			}
			return;
		}

		int row = rowType == -1 ? ds.getRowCount() - 1 : ds.newRow();
		for(int i = 1; i < fields.size() && i <= names.size(); i++) {
			String name = (String)names.get(i - 1);
			Object value = toValue(ds, name, (String)fields.get(i));
			if(rowType == -1) {
				ds.setSavedData(row, name, value);
			} else {
				ds.set(row, name, value);
			}
		}

		if(rowType != -1) {
			ds.setRowType(row, rowType);
		}
	}

	/**
	 * ETX alone stands for null. Binary cells are Base64-decoded. A file column (13) gets the
	 * decoded bytes in a new temporary file, and the cell holds its path.
	 */
	private Object toValue(DataSet ds, String name, String text)
		throws IOException
	{
		boolean isNull = text.length() == 1 && text.charAt(0) == 0x3;
		int type = ds.getColumnDataType(name);
		if(type == 13) {
			File file = PlatformUtils.createTempFile(PREFIX_FILE, SUFFIX_FILE);
			if(!isNull) {
				Files.write(file.toPath(), Base64.decode(text));
			}
			return file.getAbsolutePath();
		}
		return isNull ? null : DataTypes.isBinary(type) ? Base64.decode(text) : text;
	}

	/**
	 * "binary" and "float" are matched case-insensitively before the general lookup, as the
	 * writer sends type 7 under the name of 6.
	 */
	private int getDataType(String typeText)
	{
		if("binary".equalsIgnoreCase(typeText)) {
			return 12;
		} else if("float".equalsIgnoreCase(typeText)) {
			return 7;
		}
		return DataTypes.toIntType(typeText);
	}
}
