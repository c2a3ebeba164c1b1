/*
 * Turns a PlatformData (its variables and datasets) into one JSON object and writes it as text to
 * a stream or writer. Both writeData methods funnel into write, which fills a JSONObject in order:
 * header, then variables, then datasets, and writes the text once at the end. Each dataset is
 * written as column info followed by rows, and both use one array of target data types computed
 * per dataset. Rows are filtered and tagged by a save type resolved per dataset. Columns of type
 * 13 hold file names whose file contents are read through a single byte buffer held by the
 * instance.
 */
package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.ConstantColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.DataSetList;
import com.talrifen.java.xapi.data.DataTypes;
import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.data.VariableList;
import com.talrifen.java.xapi.tx.DataSerializer;
import com.talrifen.java.xapi.tx.DataTypeChanger;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.PlatformUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Serializer with no configurable properties; the only state kept between calls is the lazily
 * created read buffer and the codec instance.
 */
public class PlatformJsonDataSerializer implements DataSerializer {

	private Log log = LogFactory.getLog(PlatformJsonDataSerializer.class);

	/**
	 * Size in bytes of the one read buffer reused by loadFile.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Used by encode for every value whose type is 2, whether it comes from a variable, a constant
	 * column or a row cell.
	 */
	private PlatformCodec platformCodec = new PlatformCodec();

	/**
	 * Created on first file read and kept for the lifetime of the instance, so two concurrent
	 * writes on the same instance would read files into the same array.
	 */
	private byte[] buffer;

	/**
	 * Every property name and value is ignored, so calling this has no effect on the output.
	 */
	public void setProperty(String name, Object value) {
		//Not supported property
	}

	/**
	 * Wraps the stream in a writer for the given charset and delegates, so an unknown charset
	 * becomes a PlatformException carrying the original UnsupportedEncodingException as its cause.
	 */
	public void writeData(OutputStream os, PlatformData data, DataTypeChanger changer, String charset) throws PlatformException {

		if (log.isDebugEnabled()) {
			try {
				// The charset is URL-encoded only for the log line; a failure to encode it logs a
				// fixed message and does not stop serialization.
				log.debug("Writing data: this=" + this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
			} catch (UnsupportedEncodingException e) {
				log.debug("UnsupportedEncodingException");
			}
		}

		try {
			// The writer is flushed by write but never closed here, so the caller keeps ownership
			// of the stream.
			Writer writer = new OutputStreamWriter(os, charset);
			writeData(writer, data, changer, charset);
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				try {
					log.error("Unsupported charset: " + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null), e);
				} catch (UnsupportedEncodingException ex) {
					log.error("UnsupportedEncodingException");
				}
			}
			throw new PlatformException("Unsupported charset: " + charset, e);
		}
	}

	/**
	 * Any IOException raised while building or writing the JSON, including an invalid column type
	 * from writeColumns or a failed file read, is logged and rethrown as a PlatformException.
	 */
	public void writeData(Writer writer, PlatformData data, DataTypeChanger changer, String charset) throws PlatformException {

		if (log.isDebugEnabled()) {
			try {
				log.debug("Writing data: this=" + this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
			} catch (UnsupportedEncodingException e) {
				log.debug("UnsupportedEncodingException");
			}
		}

		try {
			write(writer, data, changer, charset);
		} catch (IOException e) {
			String contentType = "PlatformJson";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}

	/**
	 * The whole document is built in memory first, so nothing reaches the writer if any part
	 * fails; the text is then written in one call and flushed.
	 */
	private void write(Writer writer, PlatformData data, DataTypeChanger changer, String charset) throws IOException {

		JSONObject json = new JSONObject();

		writeHeader(json, data, charset);
		writeVariableList(json, data, changer);
		writeDataSetList(json, data, changer);

		writer.write(json.toJSONString());
		writer.flush();
	}

	/**
	 * Only a version entry is written; the data and charset arguments are not used.
	 */
	private void writeHeader(JSONObject json, PlatformData data, String charset) throws IOException {
		json.put("version", "1.0");
	}

	@SuppressWarnings("unchecked")
	private void writeVariableList(JSONObject json, PlatformData data, DataTypeChanger changer) throws IOException {
		VariableList variables = data.getVariableList();
		int count = variables.size();
		if (log.isDebugEnabled()) {
			log.debug("Writing VariableList: count=" + count);
		}
		JSONArray paramArray = new JSONArray();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				JSONObject param = new JSONObject();
				writeVariable(param, variables.get(i), changer);
				paramArray.add(param);
			}
		}
		
		if(paramArray.size() > 0) {
			json.put("Parameters", paramArray);
		}
	}

	/**
	 * The changer is passed in but not consulted, so variables keep their own type; the binary
	 * check decides between a Base64 value and a text value.
	 */
	private void writeVariable(JSONObject param, Variable var, DataTypeChanger changer) throws IOException {
		if (DataTypes.isBinary(var.getType())) {
			writeBinaryVariable(param, var);
		} else {
			writeStringVariable(param, var);
		}
	}

	/**
	 * Writes id and mapped type name always, and value only when one exists, so a null variable
	 * value shows up as a missing value key rather than a JSON null.
	 */
	private void writeStringVariable(JSONObject param, Variable var) throws IOException {

		String name = var.getName();
		String type = getDataType(var.getType());
		String value = getStringValue(var);

		param.put("id", name);
		param.put("type", type);

		if (value != null) {
			param.put("value", value);
		}
	}

	/**
	 * Binary bytes are Base64-encoded; if either the bytes or the encoded text is null, the value
	 * key is omitted.
	 */
	private void writeBinaryVariable(JSONObject param, Variable var) throws IOException {
		String name = var.getName();
		String type = getDataType(var.getType());
		byte[] value = getBinaryValue(var);

		param.put("id", name);
		param.put("type", type);

		if (value != null) {
			String valueString = Base64.encodeBytes(value, 8);
			if (valueString != null) {
				param.put("value", valueString);
			}
		}
	}

	/**
	 * Type 4 is read through getBoolean and written as 1 or 0, never null; type 2 text passes
	 * through the codec; any other type is written as getString returns it.
	 */
	private String getStringValue(Variable var) {
		int varType = var.getType();
		if (varType == 4) {
			return (var.getBoolean()) ? "1" : "0";
		}

		String value = var.getString();
		if (value == null) {
			return value;
		} else {
			return (varType == 2) ? encode(value) : value;
		}
	}

	private byte[] getBinaryValue(Variable var) {
		return var.getBlob();
	}

	/**
	 * Datasets are written in list order into a Datasets array, which is omitted when the list is
	 * empty.
	 */
	private void writeDataSetList(JSONObject json, PlatformData data, DataTypeChanger changer) throws IOException {

		DataSetList datasets = data.getDataSetList();
		int count = datasets.size();

		if (log.isDebugEnabled()) {
			log.debug("Writing DataSetList: count=" + count);
		}

		JSONArray datasetArray = new JSONArray();

		for (int i = 0; i < count; i++) {
			writeDataSet(datasetArray, data, datasets.get(i), changer);
		}
		
		if(datasetArray.size() > 0) {
			json.put("Datasets", datasetArray);
		}
	}

	@SuppressWarnings("unchecked")
	private void writeDataSet(JSONArray datasets, PlatformData data, DataSet dataset, DataTypeChanger changer) throws IOException {

		String id = dataset.getName();
		String alias = dataset.getAlias();

		if (log.isDebugEnabled()) {
			// Name and alias are URL-encoded only for the log text.
			log.debug("Writing DataSet: name=" + (id != null ? URLEncoder.encode(id, "UTF-8") : null) + ", alias=" + (alias != null ? URLEncoder.encode(alias, "UTF-8") : null) + ", columnCount=" + dataset.getColumnCount
					() + ", rowCount=" + dataset.getRowCount() + ", removedRowCount=" + dataset.getRemovedRowCount());
		}

		JSONObject param = new JSONObject();
		param.put("id", dataset.getName());

		int[] targetDataTypes = getTargetDataTypes(dataset, changer);
		writeColumns(param, dataset, targetDataTypes);
		writeRows(param, data, dataset, targetDataTypes);

		datasets.add(param);
	}

	@SuppressWarnings("unchecked")
	private void writeColumns(JSONObject dataset, DataSet data, int[] targetDataTypes) throws IOException {
		int colCount = data.getColumnCount();

		JSONObject columnInfo = new JSONObject();

		JSONArray constColumnArray = new JSONArray();
		JSONArray columnArray = new JSONArray();
		for (int i = 0; i < colCount; i++) {
			ColumnHeader col = data.getColumn(i);

			int targetDataType = targetDataTypes[i];
			// 0: default column, 1: constant column
			if (col.getType() == 0) {
				writeDefaultColumnHeader(columnArray, col, targetDataType);
			} else if (col.getType() == 1) {
				writeConstantColumnHeader(constColumnArray, data, col, targetDataType);
			} else {
				throw new IOException("Invalid column type: " + col.getType());
			}
		}

		if(constColumnArray.size() > 0) {
			columnInfo.put("ConstColumn", constColumnArray);
		}
		
		if(columnArray.size() > 0) {
			columnInfo.put("Column", columnArray);
		}

		if(columnInfo.size() > 0) {
			dataset.put("ColumnInfo", columnInfo);
		}
	}

	@SuppressWarnings("unchecked")
	private void writeDefaultColumnHeader(JSONArray params, ColumnHeader col, int targetDataType) throws IOException {

		JSONObject param = new JSONObject();

		String id = col.getName();
		String type = getDataType(targetDataType);
		int size = col.getDataSize();

		param.put("id", id);
		param.put("type", type);
		param.put("size", Integer.toString(size));

		params.add(param);
	}

	/**
	 * Only reached for column type 1, which is what makes the cast to ConstantColumnHeader hold;
	 * the target type, not the column's own type, chooses binary or text output.
	 */
	private void writeConstantColumnHeader(JSONArray params, DataSet data, ColumnHeader col, int targetDataType) throws IOException {

		JSONObject param = new JSONObject();
		if (DataTypes.isBinary(targetDataType)) {
			writeBinaryColumnHeader(param, data, (ConstantColumnHeader) col, targetDataType);
		} else {
			writeStringColumnHeader(param, data, (ConstantColumnHeader) col, targetDataType);
		}

		params.add(param);
	}

	/**
	 * Only the type name written follows the changed target type; the value still comes from
	 * getStringValue, which looks at the column's own data type.
	 */
	private void writeStringColumnHeader(JSONObject param, DataSet data, ConstantColumnHeader col, int targetDataType) throws IOException {

		// a file constant is written as a string
		if (targetDataType == 13)
			targetDataType = 2;

		String id = col.getName();
		String type = getDataType(targetDataType);
		int size = col.getDataSize();
		String value = getStringValue(data, col);

		param.put("id", id);
		param.put("type", type);
		param.put("size", Integer.toString(size));

		if (value != null) {
			param.put("value", value);
		}
	}

	/**
	 * The constant's bytes are Base64-encoded; with no bytes the value key is omitted.
	 */
	private void writeBinaryColumnHeader(JSONObject param, DataSet data, ConstantColumnHeader col, int targetDataType) throws IOException {

		String id = col.getName();
		String type = getDataType(targetDataType);
		int size = col.getDataSize();
		byte[] value = getBinaryValue(data, col);

		param.put("id", id);
		param.put("type", type);
		param.put("size", Integer.toString(size));

		if (value != null) {
			param.put("value", Base64.encodeBytes(value, 8));
		}
	}

	/**
	 * Same rules as for variables: type 4 becomes 1 or 0, type 2 goes through the codec, and a
	 * null value stays null so the caller omits it.
	 */
	private String getStringValue(DataSet data, ConstantColumnHeader col) {

		int colType = col.getDataType();
		if (colType == 4) {
			return (col.getBooleanValue(data)) ? "1" : "0";
		}

		String value = col.getStringValue(data);
		return (value == null) ? value : ((colType == 2) ? encode(value) : value);
	}

	private byte[] getBinaryValue(DataSet data, ConstantColumnHeader col) {
		return col.getBlobValue(data);
	}

	@SuppressWarnings("unchecked")
	private void writeRows(JSONObject dataset, PlatformData data, DataSet dt, int[] targetDataTypes) throws IOException {

		// fall back to the PlatformData save type, then to 2
		int saveType = dt.getSaveType();
		if (saveType == DataSet.SAVE_TYPE_NONE) {
			saveType = data.getSaveType();
		}
		if (saveType == DataSet.SAVE_TYPE_NONE) {
			saveType = DataSet.DEFAULT_SAVE_TYPE;
		}

		int count = dt.getRowCount();
		if (log.isDebugEnabled()) {
			log.debug("Writing rows: count=" + count);
		}

		// The dataset's index-checking flag is switched off only while rows are read, and the
		// finally below switches it back on only if it was on before, so the caller's setting comes
		// out as it went in, also when a row fails.
		boolean checkingGetterDataIndex = dt.isCheckingGetterDataIndex();
		if (checkingGetterDataIndex) {
			dt.setCheckingGetterDataIndex(false);
		}
		JSONArray rows = new JSONArray();
		try {
			for (int i = 0; i < count; i++) {
				writeRow(rows, dt, targetDataTypes, i, saveType);
			}

			// Removed rows are kept outside the row count, so they are only emitted for these
			// three save types, always after all live rows and always tagged D.
			if (saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_DELETED || saveType == DataSet.SAVE_TYPE_CHANGED) {
				int removedCount = dt.getRemovedRowCount();
				if (log.isDebugEnabled()) {
					log.debug("Writing removed rows: removedCount=" + removedCount);
				}
				for (int i = 0; i < removedCount; i++) {
					writeRemovedRow(rows, dt, targetDataTypes, i);
				}
			}
		} finally {
			if (checkingGetterDataIndex) {
				dt.setCheckingGetterDataIndex(true);
			}
		}
		
		// A dataset with no written rows gets no Rows key at all.
		if(rows.size() > 0) {
			dataset.put("Rows", rows);
		}
	}

	@SuppressWarnings("unchecked")
	private void writeRow(JSONArray rows, DataSet data, int[] targetDataTypes, int rowIndex, int saveType) throws IOException {

		// skip rows whose row type is not written for the given save type
		int rowType = data.getRowType(rowIndex);
		// NORMAL drops deleted rows; UPDATED keeps only rows that are neither normal nor deleted;
		// DELETED drops normal, inserted and updated rows; CHANGED drops normal rows; ALL and any
		// other save type keep every row.
		if (saveType == DataSet.SAVE_TYPE_NORMAL) {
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

		JSONObject param = new JSONObject();

		// Under NORMAL every written row is tagged N whatever its row type; otherwise the tag
		// reflects the row type, with N for any type not listed.
		if (saveType == DataSet.SAVE_TYPE_NORMAL) {
			param.put("_RowType_", "N");
		} else {
			if (rowType == DataSet.ROW_TYPE_INSERTED) {
				param.put("_RowType_", "I");
			} else if (rowType == DataSet.ROW_TYPE_UPDATED) {
				param.put("_RowType_", "U");
			} else if (rowType == DataSet.ROW_TYPE_DELETED) {
				param.put("_RowType_", "D");
			} else {
				param.put("_RowType_", "N");
			}
		}

		int colCount = data.getColumnCount();
		for (int i = 0; i < colCount; i++) {

			ColumnHeader col = data.getColumn(i);
			// Constant columns are skipped because their single value is already written in the
			// column header.
			if (col.isConstant()) {
				continue;
			}

			int colType = col.getDataType();
			int targetDataType = targetDataTypes[i];
			String value = null;
			byte[] binaryValue = null;

			// Target type 13 or a binary target gives a Base64 field; for a file column the bytes
			// come from the named file, otherwise straight from the cell. A null value leaves the
			// column's key out of the row object.
			if (targetDataType == 13 || DataTypes.isBinary(targetDataType)) {
				if (colType == 13) {
					binaryValue = getBinaryValueFromFile(data, rowIndex, i, targetDataType);
				} else {
					binaryValue = getBinaryValue(data, rowIndex, i);
				}
				if (binaryValue != null) {
					value = Base64.encodeBytes(binaryValue, 8);
					param.put(col.getName(), value);
				}
			} else {
				if (colType == 13) {
					value = getStringValueFromFile(data, rowIndex, i, targetDataType);
				} else {
					value = getStringValue(data, rowIndex, i);
				}
				if (value != null) {
					param.put(col.getName(), value);
				}
			}
		}
		
		rows.add(param);

		// An updated row under ALL, UPDATED or CHANGED is followed directly by an O row with its
		// saved values, so a reader can pair the two by position.
		if ((saveType == DataSet.SAVE_TYPE_ALL || saveType == DataSet.SAVE_TYPE_UPDATED || saveType == DataSet.SAVE_TYPE_CHANGED) && rowType == DataSet.ROW_TYPE_UPDATED) {
			writeSavedRow(rows, data, targetDataTypes, rowIndex);
		}
	}

	@SuppressWarnings("unchecked")
	private void writeSavedRow(JSONArray rows, DataSet data, int[] targetDataTypes, int rowIndex) throws IOException {

		JSONObject param = new JSONObject();

		param.put("_RowType_", "O");

		int colCount = data.getColumnCount();
		for (int i = 0; i < colCount; i++) {

			ColumnHeader col = data.getColumn(i);
			if (col.isConstant()) {
				continue;
			}

			int colType = col.getDataType();
			int targetDataType = targetDataTypes[i];
			String value = null;
			byte[] binaryValue = null;

			if (targetDataType == 13 || DataTypes.isBinary(targetDataType)) {
				if (colType == 13) {
					binaryValue = getSavedBinaryValueFromFile(data, rowIndex, i, targetDataType);
				} else {
					binaryValue = getSavedBinaryValue(data, rowIndex, i);
				}
				if (binaryValue != null) {
					value = Base64.encodeBytes(binaryValue, 8);
					param.put(col.getName(), value);
				}
			} else {
				if (colType == 13) {
					value = getSavedStringValueFromFile(data, rowIndex, i, targetDataType);
				} else {
					value = getSavedStringValue(data, rowIndex, i);
				}
				if (value != null) {
					param.put(col.getName(), value);
				}
			}
		}
		
		rows.add(param);
	}

	@SuppressWarnings("unchecked")
	private void writeRemovedRow(JSONArray rows, DataSet data, int[] targetDataTypes, int rowIndex) throws IOException {
		JSONObject param = new JSONObject();

		param.put("_RowType_", "D");

		int colCount = data.getColumnCount();

		for (int i = 0; i < colCount; i++) {

			ColumnHeader col = data.getColumn(i);
			if (col.isConstant()) {
				continue;
			}

			int colType = col.getDataType();
			int targetDataType = targetDataTypes[i];
			String value = null;
			byte[] binaryValue = null;

			if (targetDataType == 13 || DataTypes.isBinary(targetDataType)) {
				if (colType == 13) {
					binaryValue = getRemovedBinaryValueFromFile(data, rowIndex, i, targetDataType);
				} else {
					binaryValue = getRemovedBinaryValue(data, rowIndex, i);
				}
				if (binaryValue != null) {
					value = Base64.encodeBytes(binaryValue, 8);
					param.put(col.getName(), value);
				}
			} else {
				if (colType == 13) {
					value = getRemovedStringValueFromFile(data, rowIndex, i, targetDataType);
				} else {
					value = getRemovedStringValue(data, rowIndex, i);
				}
				if (value != null) {
					param.put(col.getName(), value);
				}
			}
		}
		
		rows.add(param);
	}

	/**
	 * Unlike the constant and variable versions there is no explicit null check, because encode
	 * returns null for null input.
	 */
	private String getStringValue(DataSet data, int rowIndex, int colIndex) {

		int colType = data.getColumn(colIndex).getDataType();
		if (colType == 4) {
			return (data.getBoolean(rowIndex, colIndex)) ? "1" : "0";
		}

		String value = data.getString(rowIndex, colIndex);
		return (colType == 2) ? encode(value) : value;
	}

	private byte[] getBinaryValue(DataSet data, int rowIndex, int colIndex) {
		return data.getBlob(rowIndex, colIndex);
	}

	/**
	 * A file column written as text is only loaded when the target type is 2; any other target
	 * returns null and the column is omitted from the row.
	 */
	private String getStringValueFromFile(DataSet data, int rowIndex, int colIndex, int targetDataType) throws IOException {

		if (targetDataType == 2) {
			String filename = data.getString(rowIndex, colIndex);
			byte[] content = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
			}

			// The file bytes are decoded with the platform default charset before encoding, not
			// with the charset the output is written in.
			return (content == null) ? null : encode(new String(content));
		}

		return null;
	}

	/**
	 * A file column is only loaded as bytes when the target type is 12 or 13; other binary targets
	 * return null, so the field is left out.
	 */
	private byte[] getBinaryValueFromFile(DataSet data, int rowIndex, int colIndex, int targetDataType) throws IOException {

		if (targetDataType == 12 || targetDataType == 13) {
			String filename = data.getString(rowIndex, colIndex);
			byte[] content = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
			}

			return content;
		}

		return null;
	}

	/**
	 * Same conversion rules as getStringValue, applied to the saved copy of an updated row.
	 */
	private String getSavedStringValue(DataSet data, int rowIndex, int colIndex) {

		int colType = data.getColumn(colIndex).getDataType();
		if (colType == 4) {
			return (data.getSavedBooleanData(rowIndex, colIndex)) ? "1" : "0";
		}

		String value = data.getSavedStringData(rowIndex, colIndex);
		return (colType == 2) ? encode(value) : value;
	}

	private byte[] getSavedBinaryValue(DataSet data, int rowIndex, int colIndex) {
		return data.getSavedBlobData(rowIndex, colIndex);
	}

	/**
	 * Same as getStringValueFromFile, but the file name is taken from the saved copy of the row.
	 */
	private String getSavedStringValueFromFile(DataSet data, int rowIndex, int colIndex, int targetDataType) throws IOException {

		if (targetDataType == 2) {
			String filename = data.getSavedStringData(rowIndex, colIndex);
			byte[] content = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading saved data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
			}

			return (content == null) ? null : encode(new String(content));
		}

		return null;
	}

	/**
	 * Same as getBinaryValueFromFile, but the file name is taken from the saved copy of the row.
	 */
	private byte[] getSavedBinaryValueFromFile(DataSet data, int rowIndex, int colIndex, int targetDataType) throws IOException {

		if (targetDataType == 12 || targetDataType == 13) {
			String filename = data.getSavedStringData(rowIndex, colIndex);
			byte[] content = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading saved data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
			}

			return content;
		}

		return null;
	}

	/**
	 * Same conversion rules as getStringValue, applied to a removed row.
	 */
	private String getRemovedStringValue(DataSet data, int rowIndex, int colIndex) {

		int colType = data.getColumn(colIndex).getDataType();
		if (colType == 4) {
			return (data.getRemovedBooleanData(rowIndex, colIndex)) ? "1" : "0";
		}

		String value = data.getRemovedStringData(rowIndex, colIndex);
		return (colType == 2) ? encode(value) : value;
	}

	private byte[] getRemovedBinaryValue(DataSet data, int rowIndex, int colIndex) {
		return data.getRemovedBlobData(rowIndex, colIndex);
	}

	/**
	 * Same as getStringValueFromFile, but the file name is taken from the removed row.
	 */
	private String getRemovedStringValueFromFile(DataSet data, int rowIndex, int colIndex, int targetDataType) throws IOException {

		if (targetDataType == 2) {
			String filename = data.getRemovedStringData(rowIndex, colIndex);
			byte[] content = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading removed data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
			}

			return (content == null) ? null : encode(new String(content));
		}

		return null;
	}

	/**
	 * Same as getBinaryValueFromFile, but the file name is taken from the removed row.
	 */
	private byte[] getRemovedBinaryValueFromFile(DataSet data, int rowIndex, int colIndex, int targetDataType) throws IOException {

		if (targetDataType == 12 || targetDataType == 13) {
			String filename = data.getRemovedStringData(rowIndex, colIndex);
			byte[] content = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading removed data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
			}

			return content;
		}

		return null;
	}

	/**
	 * Returns one target type per column index; without a changer each column keeps its own data
	 * type, and with one the mapping is looked up by dataset alias, column name and current type.
	 */
	private int[] getTargetDataTypes(DataSet data, DataTypeChanger changer) {
		int colCount = data.getColumnCount();
		int[] targetDataTypes = new int[colCount];
		for (int i = 0; i < colCount; i++) {
			ColumnHeader header = data.getColumn(i);
			if (changer == null) {
				targetDataTypes[i] = header.getDataType();
			} else {
				targetDataTypes[i] = changer.getDataType(data.getAlias(), header.getName(), header.getDataType());
			}
		}
		return targetDataTypes;
	}

	/**
	 * Turns a type code into the name written in the type field; the four remapped codes share the
	 * name of another code, so for example a column with target type 13 is labeled with the name
	 * of type 12.
	 */
	private String getDataType(int type) {

		// some types are written under another type name
		if (type == 4) {
			return DataTypes.toStringType(3);
		} else if (type == 5) {
			return DataTypes.toStringType(8);
		} else if (type == 7) {
			return DataTypes.toStringType(6);
		} else if (type == 13) {
			return DataTypes.toStringType(12);
		}

		return DataTypes.toStringType(type);
	}

	/**
	 * Null passes through unchanged so callers can encode a possibly missing value without
	 * checking first.
	 */
	private String encode(String value) {

		if (value == null) {
			return value;
		}

		return platformCodec.encode(value);
	}

	/**
	 * Resolves the name through the platform file handler and returns the file's whole content. A
	 * null name, no handler, no file, or an unreadable file all give null, so the caller silently
	 * leaves the field out rather than failing; only errors while opening or reading an existing
	 * readable file propagate as IOException.
	 */
	private byte[] loadFile(String filename) throws IOException {

		if (filename == null) {
			return null;
		}

		File file = null;
		PlatformUtils.PlatformFileHandler fileHandler = PlatformUtils.getPlatformFileHandler(filename);
		if (fileHandler != null) {
			file = fileHandler.toFile();
		}

		if (file == null || !file.canRead()) {
			return null;
		}

		FileInputStream fis = new FileInputStream(file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The shared buffer is only a transfer area; the bytes returned come from the
		// ByteArrayOutputStream, so reuse of the buffer by a later call does not change them.
		byte[] buffer = getBuffer();
		try {
			int read;
			while ((read = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, read);
			}
			baos.close();
			return baos.toByteArray();
		} finally {
			fis.close();
		}
	}

	/**
	 * Allocates the 4096-byte buffer on first use and returns the same array on every later call.
	 */
	private byte[] getBuffer() {
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
		}
		return buffer;
	}
}
