package com.talrifen.java.xapi.data;

import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.PlatformUtils;
import com.talrifen.java.xapi.tx.impl.Base64;
import com.talrifen.java.xapi.util.PlatformGlobals;
import com.talrifen.java.xapi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes one DataSet as PlatformSsv text for DataSet.saveSsv: the "SSV" header record, then the
 * dataset in the record layout of tx.impl.PlatformSsvDataSerializer, with no variables. Each
 * record ends with the record separator, and fields within a record start with the unit
 * separator.
 */
class PlatformSsvDataSerializer {

	private Log log = LogFactory.getLog(PlatformSsvDataSerializer.class);

	/**
	 * ETX written after a separator marks a null value, unless nullToEmpty is set.
	 */
	private static final char ETX = (char) 0x03;

	/**
	 * Which row list a cell is read from.
	 */
	private static final int CURRENT = 0;
	private static final int SAVED = 1;
	private static final int REMOVED = 2;

	private String unitSeperator;
	private String recordSeperator;

	private boolean nullToEmpty = PlatformGlobals.getBooleanProperty("platform.tx.DataSerializer.nullchar.toempty", false);

	/**
	 * The 0x0000 conversion of string values that the tx SSV writer applies through its codec.
	 */
	private boolean isConversionNullChar = PlatformGlobals.getBooleanProperty("platform.tx.DataSerializer.conversion.nullchar", false);
	private char nullCharReplaceChar = PlatformGlobals.getCharProperty("platform.tx.DataSerializer.conversion.nullchar.replacechar", '.');

	public PlatformSsvDataSerializer() {
	}

	public void writeData(
		Writer writer,
		DataSet dataSet)
		throws PlatformException {

		if (log.isDebugEnabled()) {
			log.debug("Writing data: this=" + this);
		}

		StringBuffer unitBuffer = new StringBuffer();
		StringBuffer recordBuffer = new StringBuffer();
		StringUtils.getDataSeperator(unitBuffer, recordBuffer);
		unitSeperator = unitBuffer.toString();
		recordSeperator = recordBuffer.toString();

		try {
			write(writer, dataSet);
		}
		catch (IOException e) {
			String contentType = "PlatformSsv";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, e);
		}
	}

	/**
	 * The header, the dataset and then the tail, a bare record separator after the last record's
	 * own one. The alias is written as the dataset id.
	 */
	void write(
		Writer writer,
		DataSet dataSet)
		throws IOException {

		writeString(writer, "SSV");
		writeString(writer, "Dataset:" + dataSet.getAlias());
		writeColumns(writer, dataSet);
		writeRows(writer, dataSet);
		writer.write(recordSeperator);
		writer.flush();
	}

	/**
	 * The _Const_ line, "name:type(size)=value" per constant column, comes before the _RowType_
	 * line, "name:type(size)" per default column, whatever the column order. A line with no
	 * entries is left out.
	 */
	void writeColumns(
		Writer writer,
		DataSet dataSet)
		throws IOException {

		StringBuffer defaultBuffer = new StringBuffer();
		StringBuffer constantBuffer = new StringBuffer();

		int count = dataSet.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = dataSet.getColumn(i);
			int type = header.getDataType();
			// 0: default column, 1: constant column
			if (header.getType() == 0) {
				defaultBuffer.append(unitSeperator).append(header.getName());
				defaultBuffer.append(':').append(getDataType(type));
				defaultBuffer.append('(').append(header.getDataSize()).append(')');
			}
			else if (header.getType() == 1) {
				ConstantColumnHeader constant = (ConstantColumnHeader) header;
				// A constant file column (13) is written under the name of 2, with its path as
				// the value.
				constantBuffer.append(unitSeperator).append(header.getName());
				constantBuffer.append(':').append(getDataType(type == 13 ? 2 : type));
				constantBuffer.append('(').append(header.getDataSize()).append(")=");

				if (DataTypes.isBinary(type)) {
					byte[] bytes = constant.getBlobValue(dataSet);
					if (bytes != null) {
						constantBuffer.append(Base64.encodeBytes(bytes, 8));
					}
				}
				else {
					String value = type == 4 ? (constant.getBooleanValue(dataSet) ? "1" : "0") : constant.getStringValue(dataSet);
					if (value != null) {
						constantBuffer.append(type == 2 ? encode(value) : value);
					}
				}
			}
			else {
				throw new IOException("Invalid column type: " + header.getType());
			}
		}

		if (constantBuffer.length() > 0) {
			writeString(writer, "_Const_" + constantBuffer);
		}
		if (defaultBuffer.length() > 0) {
			writeString(writer, "_RowType_" + defaultBuffer);
		}
	}

	/**
	 * A dataset save type of 0 falls back to 2. Save type 2 writes every row but deleted ones as
	 * 'N'. Other save types write 'I', 'U' and 'D' rows, an updated row followed by an 'O' line
	 * with its saved values under 1, 3 and 5, and the removed rows as 'D' lines after all current
	 * rows under 1, 4 and 5.
	 */
	void writeRows(
		Writer writer,
		DataSet dataSet)
		throws IOException {

		int saveType = dataSet.getSaveType() == 0 ? 2 : dataSet.getSaveType();

		int count = dataSet.getRowCount();

		if (log.isDebugEnabled()) {
			log.debug("Writing rows: count=" + count);
		}

		// Getter index checking is switched off while every row is read, and switched back on only
		// if it was on before.
		boolean isCheckingGetterDataIndex = dataSet.isCheckingGetterDataIndex();
		if (isCheckingGetterDataIndex) {
			dataSet.setCheckingGetterDataIndex(false);
		}

		for (int i = 0; i < count; i++) {
			int rowType = dataSet.getRowType(i);
			if (!isWritten(saveType, rowType)) {
				continue;
			}
			char rowTypeChar = saveType != 2 && rowType >= 1 && rowType <= 3 ? "NIUD".charAt(rowType) : 'N';
			writeRow(writer, dataSet, rowTypeChar, i, CURRENT);

			if ((saveType == 1 || saveType == 3 || saveType == 5) && rowType == 2) {
				writeRow(writer, dataSet, 'O', i, SAVED);
			}
		}

		if (saveType == 1 || saveType == 4 || saveType == 5) {
			int removedCount = dataSet.getRemovedRowCount();
			for (int i = 0; i < removedCount; i++) {
				writeRow(writer, dataSet, 'D', i, REMOVED);
			}
		}

		if (isCheckingGetterDataIndex) {
			dataSet.setCheckingGetterDataIndex(true);
		}
	}

	/**
	 * Row filter by save type: 2 skips row type 3, 3 skips 0 and 3, 4 skips 0, 1 and 2, 5 skips 0,
	 * and any other save type writes every row.
	 */
	private boolean isWritten(int saveType, int rowType) {
		switch (saveType) {
		case 2:
			return rowType != 3;
		case 3:
			return rowType != 0 && rowType != 3;
		case 4:
			return rowType != 0 && rowType != 1 && rowType != 2;
		case 5:
			return rowType != 0;
		default:
			return true;
		}
	}

	/**
	 * One line: the row type char, then one field per default column. Binary cells and the
	 * content of file cells (13) are written as Base64, booleans as "1" / "0", and a null as ETX.
	 */
	void writeRow(
		Writer writer,
		DataSet dataSet,
		char rowType,
		int row,
		int kind)
		throws IOException {

		StringBuffer buffer = new StringBuffer();
		buffer.append(rowType);

		int count = dataSet.getColumnCount();
		for (int column = 0; column < count; column++) {
			ColumnHeader header = dataSet.getColumn(column);
			// Constant columns have no per-row cells. Their value is in the _Const_ line.
			if (header.isConstant()) {
				continue;
			}

			int type = header.getDataType();
			String value;
			if (type == 13 || DataTypes.isBinary(type)) {
				byte[] bytes = type == 13 ? loadFile(getString(dataSet, kind, row, column))
					: kind == SAVED ? dataSet.getSavedBlobData(row, column)
					: kind == REMOVED ? dataSet.getRemovedBlobData(row, column) : dataSet.getBlob(row, column);
				value = bytes == null ? null : Base64.encodeBytes(bytes, 8);
			}
			else if (type == 4) {
				boolean bool = kind == SAVED ? dataSet.getSavedBooleanData(row, column)
					: kind == REMOVED ? dataSet.getRemovedBooleanData(row, column) : dataSet.getBoolean(row, column);
				value = bool ? "1" : "0";
			}
			else {
				value = getString(dataSet, kind, row, column);
				if (type == 2 && value != null) {
					value = encode(value);
				}
			}

			buffer.append(unitSeperator);
			if (value != null) {
				buffer.append(value);
			}
			else if (!nullToEmpty) {
				buffer.append(ETX);
			}
		}

		writeString(writer, buffer.toString());
	}

	private String getString(DataSet dataSet, int kind, int row, int column) {
		return kind == SAVED ? dataSet.getSavedStringData(row, column)
			: kind == REMOVED ? dataSet.getRemovedStringData(row, column) : dataSet.getString(row, column);
	}

	/**
	 * Each record goes through the "ssv" platform encoder and is ended with the record separator.
	 */
	void writeString(
		Writer writer,
		String record)
		throws IOException {

		PlatformUtils.getPlatformEncoder("ssv").encodeTo(writer, record);
		writer.write(recordSeperator);
	}

	/**
	 * Some type codes are written under another code's type name. 4 goes out as 3, 5 as 8, 7 as 6,
	 * and 13 as 12.
	 */
	String getDataType(
		int type) {

		if (type == 4) {
			return DataTypes.toStringType(3);
		}
		else if (type == 5) {
			return DataTypes.toStringType(8);
		}
		else if (type == 7) {
			return DataTypes.toStringType(6);
		}
		else if (type == 13) {
			return DataTypes.toStringType(12);
		}
		else {
			return DataTypes.toStringType(type);
		}
	}

	String encode(String value) {
		return isConversionNullChar ? value.replace((char) 0, nullCharReplaceChar) : value;
	}

	/**
	 * For file columns the cell holds a path. Returns null when the path is null, when no handler
	 * exists for it, or when the file is missing or unreadable.
	 */
	private byte[] loadFile(String filepath)
		throws IOException {

		PlatformUtils.PlatformFileHandler handler = filepath == null ? null : PlatformUtils.getPlatformFileHandler(filepath);
		File file = handler == null ? null : handler.toFile();
		return file == null || !file.canRead() ? null : Files.readAllBytes(file.toPath());
	}
}
