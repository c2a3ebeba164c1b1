/*
 * Serializes PlatformData into a binary stream: first a variable block when variables exist, then
 * one block per data set holding its column headers and one record per row. Most blocks are first
 * built in a ByteArrayOutputStream so that writeLength can put their byte count ahead of them
 * before the bytes pass through the "bin" PlatformEncoder. Every value is a short tag followed by
 * its payload, and tag 0 stands for null, empty or unreadable values. An optional DataTypeChanger
 * can give each column another target data type, and the resolved save type decides which rows,
 * removed rows and saved original values are written. Column index arrays and a file copy buffer
 * are cached on the instance and kept from one call to the next.
 */
package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.ConstantColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.DataSetList;
import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.data.VariableList;
import com.talrifen.java.xapi.tx.DataSerializer;
import com.talrifen.java.xapi.tx.DataTypeChanger;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.PlatformUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances keep state between writeData calls (columnIndexesMap and buffer), so each instance
 * carries that state into every later call.
 */
public class PlatformBinaryDataSerializer implements DataSerializer {

	private Log log;

	private static final String CHARSET = "UTF-8";

	/**
	 * Chunk size used by getBuffer for copying file contents into the output.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Because this is false, getColumnIndexes uses getNormalColumnIndexes and rows follow the data
	 * set's column order.
	 */
	private static final boolean COLUMN_SORT = false;

	/**
	 * Applied to every non-null string in writeValue(String) before it is turned into UTF-8 bytes.
	 */
	private PlatformCodec platformCodec;

	/**
	 * Maps a key of the form name@hashCode to the int[] of non-constant column positions for that
	 * data set; entries are added on first use and kept for the life of this instance.
	 */
	private Map columnIndexesMap;
	/**
	 * Created on first use by getBuffer and then shared by writeStringFromFile and
	 * writeBlobFromFile.
	 */
	private byte[] buffer;

	/**
	 * The offset of the default time zone at the given date, daylight saving included. Every date
	 * written gets its own offset added, here and in the part and Java-type binary writers.
	 */
	static int getTimezoneOffset(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return (calendar.get(Calendar.ZONE_OFFSET) + calendar
				.get(Calendar.DST_OFFSET));
	}

	/**
	 * Each instance gets its own codec and its own empty column index cache.
	 */
	public PlatformBinaryDataSerializer() {
		this.log = LogFactory.getLog(PlatformBinaryDataSerializer.class);

		this.platformCodec = new PlatformCodec();

		this.columnIndexesMap = new HashMap();
	}

	/**
	 * Any property passed in is accepted and discarded; nothing in this serializer is
	 * configurable.
	 */
	public void setProperty(String name, Object value) {
	}

	/**
	 * The charset argument is only logged; strings are always written as UTF-8. Any IOException
	 * from write is logged and rethrown as a PlatformException with the cause attached, so callers
	 * only have to handle PlatformException.
	 */
	public void writeData(OutputStream output, PlatformData data,
			DataTypeChanger dataTypeChanger, String charset)
			throws PlatformException {
		if (this.log.isDebugEnabled()) {
			try {
				// The charset is URL-encoded only to build the debug message.
				this.log.debug("Writing data: this=" + this + ", charset="
						+ (charset != null ? URLEncoder.encode(charset, "UTF-8")
								: null));
			} catch (UnsupportedEncodingException e) {
				this.log.debug("UnsupportedEncodingException");
			}
		}

		try {
			write(output, data, dataTypeChanger);
		} catch (IOException e) {
			// The content type appears only in the log message and in the exception text.
			String contentType = "PlatformBinary";

			if (this.log.isErrorEnabled()) {
				this.log.error(
						"Could not serialize: " + "contentType=" + contentType,
						e);
			}

			throw new PlatformException("Could not serialize: "
					+ "contentType=" + contentType, e);
		}
	}

	/**
	 * This format is binary only, so the character-writer variant throws every time it is called.
	 */
	public void writeData(Writer writer, PlatformData data,
			DataTypeChanger dataTypeChanger, String charset)
			throws PlatformException {
		throw new UnsupportedOperationException(
				"Unsupported content type: PlatformBinary");
	}

	/**
	 * The variable block has to come before the data set blocks. The stream is flushed but not
	 * closed, so the caller still owns it.
	 */
	protected void write(OutputStream output, PlatformData data,
			DataTypeChanger dataTypeChanger) throws IOException {
		// An existing DataOutputStream is used as it is; any other stream is wrapped, and the
		// wrapper is never closed, so the underlying stream stays open.
		DataOutputStream dataOutput = (output instanceof DataOutputStream) ? (DataOutputStream) output
				: new DataOutputStream(output);

		writeVariableList(dataOutput, data, dataTypeChanger);

		writeDataSetList(dataOutput, data, dataTypeChanger);

		dataOutput.flush();
	}

	/**
	 * Writes two shorts, a length, and then the encoded bytes holding the variable count followed
	 * by each variable. When there are no variables, nothing is written at all.
	 */
	protected void writeVariableList(DataOutputStream dataOutput,
			PlatformData data, DataTypeChanger dataTypeChanger)
			throws IOException {
		PlatformUtils.PlatformEncoder platformEncoder = PlatformUtils
				.getPlatformEncoder("bin");

		VariableList variableList = data.getVariableList();

		int count = variableList.size();

		if (this.log.isDebugEnabled()) {
			this.log.debug("Writing VariableList: count=" + count);
		}

		// An empty variable list produces no block, not even its leading tag shorts.
		if (count == 0) {
			return;
		}

		// These two shorts come before the length and are written directly to the stream, outside
		// the encoded payload.
		dataOutput.writeShort(65040);

		dataOutput.writeShort(5000);

		// The variables go into a memory buffer first, because their total byte length has to be
		// written before them.
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutput2 = new DataOutputStream(byteOutput);

		// The count is written as a short, so only its low 16 bits reach the stream.
		dataOutput2.writeShort(count);

		for (int i = 0; i < count; i++) {
			Variable variable = variableList.get(i);

			writeVariable(dataOutput2, variable, dataTypeChanger);
		}

		dataOutput2.close();
		byteOutput.close();

		byte[] value = byteOutput.toByteArray();

		// The length is the size of the bytes before encoding, and it is written unencoded ahead
		// of the encoder output.
		writeLength(dataOutput, value.length);

		platformEncoder.encodeTo(dataOutput, value);
	}

	/**
	 * Writes the name as a UTF-8 byte count followed by its bytes, then one tagged value. Types 2
	 * through 12 pick the matching getter; for example, type 3 is read with getInt and written as
	 * tag 3 followed by a four-byte int.
	 */
	protected void writeVariable(DataOutputStream dataOutput,
			Variable variable, DataTypeChanger dataTypeChanger)
			throws IOException {
		String name = variable.getName();

		int type = variable.getType();

		// The length prefix counts UTF-8 bytes, not characters; a name of two three-byte
		// characters gets length 6.
		byte[] buf = name.getBytes("UTF-8");

		dataOutput.writeShort(buf.length);
		dataOutput.write(buf);

		// Types 9, 10 and 11 all read getDateTime. They differ only in which writer method is
		// called, and all three writers produce the same tag and payload.
		switch (type) {
		case 2:
			writeValue(dataOutput, variable.getString());

			break;
		case 3:
			writeValue(dataOutput, variable.getInt());

			break;
		case 4:
			writeValue(dataOutput, variable.getBoolean());

			break;
		case 5:
			writeValue(dataOutput, variable.getLong());

			break;
		case 6:
			writeValue(dataOutput, variable.getFloat());

			break;
		case 7:
			writeValue(dataOutput, variable.getDouble());

			break;
		case 8:
			writeValue(dataOutput, variable.getBigDecimal());

			break;
		case 9:
			writeDateValue(dataOutput, variable.getDateTime());

			break;
		case 10:
			writeTimeValue(dataOutput, variable.getDateTime());

			break;
		case 11:
			writeValue(dataOutput, variable.getDateTime());

			break;
		case 12:
			writeValue(dataOutput, variable.getBlob());

			break;
		// Type 13, type 1 and any type not listed here write only an empty tag.
		case 13:
			writeEmptyValue(dataOutput);

			break;
		case 1:
		default:
			writeEmptyValue(dataOutput);
		}
	}

	/**
	 * Data sets are written one after another in list order, each as its own block. An empty list
	 * writes nothing.
	 */
	protected void writeDataSetList(DataOutputStream dataOutput,
			PlatformData data, DataTypeChanger dataTypeChanger)
			throws IOException {
		DataSetList dataSetList = data.getDataSetList();

		int count = dataSetList.size();

		if (this.log.isDebugEnabled()) {
			this.log.debug("Writing DataSetList: count=" + count);
		}

		for (int i = 0; i < count; i++)
			writeDataSet(dataOutput, data, dataSetList.get(i), dataTypeChanger);
	}

	/**
	 * The block is two tag shorts, the encoded column header block, one length-prefixed record per
	 * written row, and a closing four-byte zero.
	 */
	protected void writeDataSet(DataOutputStream dataOutput,
			PlatformData data, DataSet dataSet, DataTypeChanger dataTypeChanger)
			throws IOException {
		String name = dataSet.getName();

		String alias = dataSet.getAlias();

		if (this.log.isDebugEnabled()) {
			this.log.debug("Writing DataSet: name="
					+ (name != null ? URLEncoder.encode(name, "UTF-8") : null)
					+ ", alias="
					+ (alias != null ? URLEncoder.encode(alias, "UTF-8")
							: null) + ", columnCount="
					+ dataSet.getColumnCount() + ", rowCount="
					+ dataSet.getRowCount() + ", removedRowCount="
					+ dataSet.getRemovedRowCount());
		}

		// These two tag shorts are written directly to the stream, outside any encoded payload.
		dataOutput.writeShort(65025);

		dataOutput.writeShort(5000);

		// Target types are worked out once for each data set and passed to both the header writer
		// and the row writers, so the header type codes match the value tags in the rows.
		int[] targetDataTypes = getTargetDataTypes(dataSet, dataTypeChanger);

		writeColumnHeaders(dataOutput, dataSet, targetDataTypes);

		writeRows(dataOutput, data, dataSet, targetDataTypes);

		// This four-byte zero comes after the last row record and closes the data set block.
		dataOutput.writeInt(0);
	}

	/**
	 * Puts the alias, the constant column block and the ordinary column headers into one buffer,
	 * then writes its length and its encoded bytes. The alias must not be null, because getBytes
	 * is called on it.
	 */
	protected void writeColumnHeaders(DataOutputStream dataOutput,
			DataSet dataSet, int[] targetDataTypes) throws IOException {
		String dataSetAlias = dataSet.getAlias();

		PlatformUtils.PlatformEncoder platformEncoder = PlatformUtils
				.getPlatformEncoder("bin");

		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutput2 = new DataOutputStream(byteOutput);

		// The header uses the alias rather than the name; the name only shows up in log messages
		// and in the column index cache key.
		byte[] buf = dataSetAlias.getBytes("UTF-8");

		dataOutput2.writeShort(buf.length);
		dataOutput2.write(buf);

		// Constant columns have to come before ordinary ones, in the same buffer, so they are
		// encoded together.
		writeConstantColumnHeaders(dataOutput2, dataSet, targetDataTypes);

		writeDefaultColumnHeaders(dataOutput2, dataSet, targetDataTypes);

		dataOutput2.close();
		byteOutput.close();

		byte[] value = byteOutput.toByteArray();

		writeLength(dataOutput, value.length);

		platformEncoder.encodeTo(dataOutput, value);
	}

	/**
	 * Counts the non-constant columns in a first pass, because the count has to be written before
	 * the headers. For each such column it writes the name, a mapped type code, the data size and
	 * a fixed 1. With columns [int, constant, string] this gives a count of 2 and then the headers
	 * for positions 0 and 2.
	 */
	protected void writeDefaultColumnHeaders(DataOutputStream dataOutput,
			DataSet dataSet, int[] targetDataTypes) throws IOException {
		int columnCount = dataSet.getColumnCount();

		int numberOfColumns = 0;

		// Constant columns are left out here, since writeConstantColumnHeaders writes them along
		// with their values.
		for (int i = 0; i < columnCount; i++) {
			ColumnHeader columnInfo = dataSet.getColumn(i);

			if (columnInfo.isConstant()) {
				continue;
			}
			numberOfColumns++;
		}

		dataOutput.writeShort(numberOfColumns);

		for (int i = 0; i < columnCount; i++) {
			int type;

			ColumnHeader columnInfo = dataSet.getColumn(i);

			if (columnInfo.isConstant()) {
				continue;
			}
			String name = columnInfo.getName();
			byte[] buf = name.getBytes("UTF-8");
			dataOutput.writeShort(buf.length);
			dataOutput.write(buf);

			// targetDataTypes is indexed by the full column position, constant columns included,
			// so i indexes it directly.
			int dataType = targetDataTypes[i];

			int size = columnInfo.getDataSize();
			// Several data types share a header code: 3 and 4 map to 2, 6 and 7 to 3, 5 and 8 to
			// 4, and 12 and 13 to 8. Type 1 and any unknown type map to 0.
			switch (dataType) {
			case 2:
				type = 1;

				break;
			case 3:
				type = 2;

				break;
			case 4:
				type = 2;

				break;
			case 5:
				type = 4;

				break;
			case 6:
				type = 3;

				break;
			case 7:
				type = 3;

				break;
			case 8:
				type = 4;

				break;
			case 9:
				type = 5;

				break;
			case 10:
				type = 6;

				break;
			case 11:
				type = 7;

				break;
			case 12:
				type = 8;

				break;
			case 13:
				type = 8;

				break;
			case 1:
			default:
				type = 0;
			}

			// The size is written as a short, so values above 32767 reach the stream as their low
			// 16 bits.
			dataOutput.writeShort(type);
			dataOutput.writeShort(size);
			dataOutput.writeShort(1);
		}
	}

	/**
	 * Writes two tag shorts, then the length of the raw bytes and the bytes themselves, holding
	 * the count of constant columns and then each one's name and its tagged value. Nothing here
	 * goes through the encoder, because dataOutput is the buffer of writeColumnHeaders and is
	 * encoded as part of that block.
	 */
	protected void writeConstantColumnHeaders(DataOutputStream dataOutput,
			DataSet dataSet, int[] targetDataTypes) throws IOException {
		// These tags and the count are written even when the data set has no constant columns,
		// giving a block whose count is 0.
		dataOutput.writeShort(65040);
		dataOutput.writeShort(5000);

		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutput2 = new DataOutputStream(byteOutput);

		int columnCount = dataSet.getColumnCount();

		int numberOfConstantColumns = 0;

		for (int i = 0; i < columnCount; i++) {
			ColumnHeader columnInfo = dataSet.getColumn(i);

			if (columnInfo.isConstant()) {
				numberOfConstantColumns++;
			}
		}

		// The count is found in a separate pass beforehand, because it has to precede the entries.
		dataOutput2.writeShort(numberOfConstantColumns);

		for (int i = 0; i < columnCount; i++) {
			ColumnHeader columnInfo = dataSet.getColumn(i);

			if (!(columnInfo.isConstant())) {
				continue;
			}
			// isConstant() being true is relied on to mean the header is a ConstantColumnHeader;
			// any other class would make this cast throw ClassCastException.
			ConstantColumnHeader constantColumnInfo = (ConstantColumnHeader) columnInfo;

			String name = constantColumnInfo.getName();
			byte[] buf = name.getBytes("UTF-8");
			dataOutput2.writeShort(buf.length);
			dataOutput2.write(buf);

			int dataType = constantColumnInfo.getDataType();

			int targetDataType = targetDataTypes[i];

			// A constant whose own type is 13 is always written as its string value, whatever
			// target type was requested.
			if (dataType == 13) {
				writeValue(dataOutput2,
						constantColumnInfo.getStringValue(dataSet));

				continue;
			}

			// A target of 13 on a column that is not type 13 falls back to the column's own type;
			// an int constant with target 13 is therefore written as an int.
			if (targetDataType == 13) {
				targetDataType = dataType;
			}
			switch (targetDataType) {
			case 2:
				writeValue(dataOutput2, constantColumnInfo.getStringValue(dataSet));

				break;
			case 3:
				writeValue(dataOutput2,
						constantColumnInfo.getIntValue(dataSet));

				break;
			case 4:
				writeValue(dataOutput2,
						constantColumnInfo.getBooleanValue(dataSet));

				break;
			case 5:
				writeValue(dataOutput2,
						constantColumnInfo.getLongValue(dataSet));

				break;
			case 6:
				writeValue(dataOutput2,
						constantColumnInfo.getFloatValue(dataSet));

				break;
			case 7:
				writeValue(dataOutput2,
						constantColumnInfo.getDoubleValue(dataSet));

				break;
			case 8:
				writeValue(dataOutput2,
						constantColumnInfo.getBigDecimalValue(dataSet));

				break;
			case 9:
				writeDateValue(dataOutput2,
						constantColumnInfo.getDateTimeValue(dataSet));

				break;
			case 10:
				writeTimeValue(dataOutput2,
						constantColumnInfo.getDateTimeValue(dataSet));

				break;
			case 11:
				writeValue(dataOutput2,
						constantColumnInfo.getDateTimeValue(dataSet));

				break;
			case 12:
				writeValue(dataOutput2, constantColumnInfo.getBlobValue(dataSet));

				break;
			case 1:
			default:
				writeEmptyValue(dataOutput2);
			}
		}

		dataOutput2.close();
		byteOutput.close();

		byte[] value = byteOutput.toByteArray();

		writeLength(dataOutput, value.length);

		// The bytes go in unencoded, because the caller encodes the whole header buffer they are
		// part of.
		dataOutput.write(value);
	}

	/**
	 * The save type is taken from the data set, then from the PlatformData, and finally
	 * DataSet.DEFAULT_SAVE_TYPE is used. Each current row is written, and for save types ALL,
	 * DELETED and CHANGED each removed row follows. Each record has its own length prefix and is
	 * encoded separately.
	 */
	protected void writeRows(DataOutputStream dataOutput, PlatformData data,
			DataSet dataSet, int[] targetDataTypes) throws IOException {
		int saveType = dataSet.getSaveType();

		// SAVE_TYPE_NONE at the data set level defers to the save type set on the enclosing
		// PlatformData.
		if (saveType == DataSet.SAVE_TYPE_NONE) {
			saveType = data.getSaveType();
		}

		if (saveType == DataSet.SAVE_TYPE_NONE) {
			saveType = DataSet.DEFAULT_SAVE_TYPE;
		}

		int rowCount = dataSet.getRowCount();

		if (this.log.isDebugEnabled()) {
			this.log.debug("Writing rows: count=" + rowCount);
		}

		// Index checking on getters is turned off during serialization and switched back on in the
		// finally block, but only if it was on at the start.
		boolean oldCheckingGetterDataIndex = dataSet
				.isCheckingGetterDataIndex();

		if (oldCheckingGetterDataIndex) {
			dataSet.setCheckingGetterDataIndex(false);
		}
		try {
			PlatformUtils.PlatformEncoder platformEncoder = PlatformUtils
					.getPlatformEncoder("bin");

			// A new buffer is used for each row, so every record can carry its own length.
			for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
				ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
				DataOutputStream dataOutput2 = new DataOutputStream(byteOutput);

				writeRow(dataOutput2, dataSet, targetDataTypes, rowIndex, saveType);

				dataOutput2.close();
				byteOutput.close();

				byte[] value = byteOutput.toByteArray();

				// writeRow writes nothing for a row the save type leaves out, so an empty buffer
				// means the row was skipped and gets no record and no length.
				if (value.length <= 0) {
					continue;
				}
				writeLength(dataOutput, value.length);

				platformEncoder.encodeTo(dataOutput, value);
			}

			// Removed rows are not in the live row count, so they are written in a separate pass,
			// and only for save types that include deletions.
			if ((saveType == DataSet.SAVE_TYPE_ALL) || (saveType == DataSet.SAVE_TYPE_DELETED) || (saveType == DataSet.SAVE_TYPE_CHANGED)) {
				int removedCount = dataSet.getRemovedRowCount();

				if (this.log.isDebugEnabled()) {
					this.log.debug("Writing removed rows: removedCount="
							+ removedCount);
				}

				for (int index = 0; index < removedCount; index++) {
					ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
					DataOutputStream dataOutput2 = new DataOutputStream(byteOutput);

					writeRemovedRow(dataOutput2, dataSet, targetDataTypes, index);

					dataOutput2.close();
					byteOutput.close();

					byte[] value = byteOutput.toByteArray();

					if (value.length <= 0) {
						continue;
					}
					writeLength(dataOutput, value.length);

					platformEncoder.encodeTo(dataOutput, value);
				}
			}
		} finally {
			// Runs even when a write throws, so the data set's checking flag is never left
			// switched off.
			if (oldCheckingGetterDataIndex)
				dataSet.setCheckingGetterDataIndex(true);
		}
	}

	/**
	 * Returns before writing anything when the save type leaves this row out. Otherwise it writes
	 * a row type short, the column count and one tagged value per non-constant column. For an
	 * updated row under ALL, UPDATED or CHANGED, the saved values are appended after the current
	 * ones.
	 */
	protected void writeRow(DataOutputStream dataOutput, DataSet dataSet,
			int[] targetDataTypes, int rowIndex, int saveType)
			throws IOException {
		int rowType = dataSet.getRowType(rowIndex);

		int[] columnIndexes;
		// skip rows that the save type does not include
		switch (saveType) {
		case DataSet.SAVE_TYPE_NORMAL:
			if (rowType == DataSet.ROW_TYPE_DELETED)
				return;
			break;
		// CHANGED drops normal rows and falls through to the break of the ALL case, so inserted,
		// updated and deleted rows are kept.
		case DataSet.SAVE_TYPE_CHANGED:
			if (rowType == DataSet.ROW_TYPE_NORMAL)
				return;
		case DataSet.SAVE_TYPE_ALL:
			break;
		// UPDATED keeps only rows that are neither normal nor deleted, that is inserted and
		// updated rows; every other row returns.
		case DataSet.SAVE_TYPE_UPDATED:
			if ((rowType != DataSet.ROW_TYPE_NORMAL) && (rowType != DataSet.ROW_TYPE_DELETED))
				break;
			return;
		// DELETED drops normal, inserted and updated rows. Deleted rows, and rows under any save
		// type not listed here, go on to be written.
		case DataSet.SAVE_TYPE_DELETED:
			if ((rowType == DataSet.ROW_TYPE_NORMAL) || (rowType == DataSet.ROW_TYPE_INSERTED) || (rowType == DataSet.ROW_TYPE_UPDATED))
				return;
		}

		// Only non-constant columns are written per row, because constant values already appear
		// once in the header.
		columnIndexes = getColumnIndexes(dataSet);

		int length = columnIndexes.length;

		// Under NORMAL every row is written as type 1. Otherwise the type maps to inserted 2,
		// updated 4 and deleted 8, and any other row type is written as 1.
		if (saveType == DataSet.SAVE_TYPE_NORMAL) {
			dataOutput.writeShort(1);
		} else {
			switch (rowType) {
			case DataSet.ROW_TYPE_NORMAL:
				dataOutput.writeShort(1);

				break;
			case DataSet.ROW_TYPE_INSERTED:
				dataOutput.writeShort(2);

				break;
			case DataSet.ROW_TYPE_UPDATED:
				dataOutput.writeShort(4);

				break;
			case DataSet.ROW_TYPE_DELETED:
				dataOutput.writeShort(8);

				break;
			default:
				dataOutput.writeShort(1);
			}
		}

		// This count matches the number of values that follow, because each column index writes
		// exactly one tagged value.
		dataOutput.writeShort(length);

		for (int j = 0; j < length; j++) {
			int columnIndex = columnIndexes[j];

			int dataType = dataSet.getColumn(columnIndex).getDataType();

			int targetDataType = targetDataTypes[columnIndex];

			// A column of type 13 holds a file reference as a string. With target 2 the file is
			// streamed as a string, with target 12 or 13 as a blob, and with any other target an
			// empty tag is written.
			if (dataType == 13) {
				switch (targetDataType) {
				case 2:
					writeStringFromFile(dataOutput, dataSet.getString(rowIndex,
							columnIndex));

					break;
				case 12:
				case 13:
					writeBlobFromFile(dataOutput, dataSet.getString(rowIndex,
							columnIndex));

					break;
				case 1:
				default:
					writeEmptyValue(dataOutput);
				}

				continue;
			}
			switch (targetDataType) {
			case 2:
				writeValue(dataOutput, dataSet.getString(rowIndex, columnIndex));

				break;
			case 3:
				writeIntValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getObject(rowIndex, columnIndex));

				break;
			case 4:
				writeBooleanValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getObject(rowIndex, columnIndex));

				break;
			case 5:
				writeLongValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getObject(rowIndex, columnIndex));

				break;
			case 6:
				writeFloatValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getObject(rowIndex, columnIndex));

				break;
			case 7:
				writeDoubleValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getObject(rowIndex, columnIndex));

				break;
			case 8:
				writeValue(dataOutput, dataSet
						.getBigDecimal(rowIndex, columnIndex));

				break;
			case 9:
				writeDateValue(dataOutput, dataSet
						.getDateTime(rowIndex, columnIndex));

				break;
			case 10:
				writeTimeValue(dataOutput, dataSet
						.getDateTime(rowIndex, columnIndex));

				break;
			case 11:
				writeValue(dataOutput, dataSet
						.getDateTime(rowIndex, columnIndex));

				break;
			case 12:
				writeValue(dataOutput, dataSet.getBlob(rowIndex, columnIndex));

				break;
			case 13:
				writeValue(dataOutput, dataSet.getBlob(rowIndex, columnIndex));

				break;
			case 1:
			default:
				writeEmptyValue(dataOutput);
			}
		}

		// The saved values follow only for updated rows under ALL, UPDATED or CHANGED. For an
		// updated row under UPDATED, this gives current values and then the values held before the
		// change.
		if (((saveType != DataSet.SAVE_TYPE_ALL) && (saveType != DataSet.SAVE_TYPE_UPDATED) && (saveType != DataSet.SAVE_TYPE_CHANGED))
				|| (rowType != DataSet.ROW_TYPE_UPDATED))
			return;
		writeSavedRow(dataOutput, dataSet, targetDataTypes, rowIndex);
	}

	/**
	 * Writes the saved (pre-change) values of an updated row in the same layout as writeRow, but
	 * with no row type short in front of the column count. The writeRow record it follows already
	 * carries the type.
	 */
	protected void writeSavedRow(DataOutputStream dataOutput, DataSet dataSet,
			int[] targetDataTypes, int rowIndex) throws IOException {
		int[] columnIndexes = getColumnIndexes(dataSet);

		int length = columnIndexes.length;

		// The count is repeated here, so the saved values section has the same layout as the
		// current values it follows.
		dataOutput.writeShort(length);

		for (int j = 0; j < length; j++) {
			int columnIndex = columnIndexes[j];

			int dataType = dataSet.getColumn(columnIndex).getDataType();

			int targetDataType = targetDataTypes[columnIndex];

			if (dataType == 13) {
				switch (targetDataType) {
				case 2:
					writeStringFromFile(dataOutput, dataSet
							.getSavedStringData(rowIndex, columnIndex));

					break;
				case 12:
				case 13:
					writeBlobFromFile(dataOutput, dataSet.getSavedStringData(
							rowIndex, columnIndex));

					break;
				case 1:
				default:
					writeEmptyValue(dataOutput);
				}

				continue;
			}
			switch (targetDataType) {
			case 2:
				writeValue(dataOutput, dataSet.getSavedStringData(rowIndex,
						columnIndex));

				break;
			case 3:
				writeIntValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getSavedData(rowIndex, columnIndex));

				break;
			case 4:
				writeBooleanValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getSavedData(rowIndex, columnIndex));

				break;
			case 5:
				writeLongValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getSavedData(rowIndex, columnIndex));

				break;
			case 6:
				writeFloatValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getSavedData(rowIndex, columnIndex));

				break;
			case 7:
				writeDoubleValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getSavedData(rowIndex, columnIndex));

				break;
			case 8:
				writeValue(dataOutput, dataSet.getSavedBigDecimalData(rowIndex,
						columnIndex));

				break;
			case 9:
				writeDateValue(dataOutput, dataSet.getSavedDateTimeData(
						rowIndex, columnIndex));

				break;
			case 10:
				writeTimeValue(dataOutput, dataSet.getSavedDateTimeData(
						rowIndex, columnIndex));

				break;
			case 11:
				writeValue(dataOutput, dataSet.getSavedDateTimeData(rowIndex,
						columnIndex));

				break;
			case 12:
				writeValue(dataOutput, dataSet.getSavedBlobData(rowIndex,
						columnIndex));

				break;
			case 13:
				writeValue(dataOutput, dataSet.getSavedBlobData(rowIndex,
						columnIndex));

				break;
			case 1:
			default:
				writeEmptyValue(dataOutput);
			}
		}
	}

	/**
	 * Writes a removed row, read through the getRemoved accessors and indexed by its position
	 * among removed rows, as a full record whose row type is always 8.
	 */
	protected void writeRemovedRow(DataOutputStream dataOutput,
			DataSet dataSet, int[] targetDataTypes, int rowIndex)
			throws IOException {
		int[] columnIndexes = getColumnIndexes(dataSet);

		int length = columnIndexes.length;

		// Removed rows always carry the deleted row type, whatever their state was before removal.
		dataOutput.writeShort(8);
		dataOutput.writeShort(length);

		for (int j = 0; j < length; j++) {
			int columnIndex = columnIndexes[j];

			int dataType = dataSet.getColumn(columnIndex).getDataType();

			int targetDataType = targetDataTypes[columnIndex];

			if (dataType == 13) {
				switch (targetDataType) {
				case 2:
					writeStringFromFile(dataOutput, dataSet
							.getRemovedStringData(rowIndex, columnIndex));

					break;
				case 12:
				case 13:
					writeBlobFromFile(dataOutput, dataSet.getRemovedStringData(
							rowIndex, columnIndex));

					break;
				case 1:
				default:
					writeEmptyValue(dataOutput);
				}

				continue;
			}
			switch (targetDataType) {
			case 2:
				writeValue(dataOutput, dataSet.getRemovedStringData(rowIndex,
						columnIndex));

				break;
			case 3:
				writeIntValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getRemovedData(rowIndex, columnIndex));

				break;
			case 4:
				writeBooleanValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getRemovedData(rowIndex, columnIndex));

				break;
			case 5:
				writeLongValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getRemovedData(rowIndex, columnIndex));

				break;
			case 6:
				writeFloatValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getRemovedData(rowIndex, columnIndex));

				break;
			case 7:
				writeDoubleValue(dataOutput, dataSet, rowIndex, columnIndex,
						dataSet.getRemovedData(rowIndex, columnIndex));

				break;
			case 8:
				writeValue(dataOutput, dataSet.getRemovedBigDecimalData(
						rowIndex, columnIndex));

				break;
			case 9:
				writeDateValue(dataOutput, dataSet.getRemovedDateTimeData(
						rowIndex, columnIndex));

				break;
			case 10:
				writeTimeValue(dataOutput, dataSet.getRemovedDateTimeData(
						rowIndex, columnIndex));

				break;
			case 11:
				writeValue(dataOutput, dataSet.getRemovedDateTimeData(rowIndex,
						columnIndex));

				break;
			case 12:
				writeValue(dataOutput, dataSet.getRemovedBlobData(rowIndex,
						columnIndex));

				break;
			case 13:
				writeValue(dataOutput, dataSet.getRemovedBlobData(rowIndex,
						columnIndex));

				break;
			case 1:
			default:
				writeEmptyValue(dataOutput);
			}
		}
	}

	/**
	 * Null gives tag 0 alone. Otherwise the codec's output is written as UTF-8 with tag 21 and a
	 * length that counts bytes, so "é" gives length 2.
	 */
	protected void writeValue(DataOutputStream dataOutput, String value)
			throws IOException {
		if (value == null) {
			dataOutput.writeShort(0);
		} else {
			// The string is passed through the codec before UTF-8 encoding, so the length covers
			// the encoded text, not the original.
			String encodedValue = this.platformCodec.encode(value);

			dataOutput.writeShort(21);

			byte[] buf = encodedValue.getBytes("UTF-8");

			writeLength(dataOutput, buf.length);
			dataOutput.write(buf);
		}
	}

	/**
	 * A four-byte big-endian int follows tag 3.
	 */
	protected void writeValue(DataOutputStream dataOutput, int value)
			throws IOException {
		dataOutput.writeShort(3);
		dataOutput.writeInt(value);
	}

	/**
	 * Booleans share tag 3 with ints and are written as an int 1 or 0.
	 */
	protected void writeValue(DataOutputStream dataOutput, boolean value)
			throws IOException {
		dataOutput.writeShort(3);
		dataOutput.writeInt(value ? 1 : 0);
	}

	/**
	 * A long is written as its decimal text under tag 40, the same tag used for BigDecimal; -42
	 * gives length 3 followed by the bytes "-42".
	 */
	protected void writeValue(DataOutputStream dataOutput, long value)
			throws IOException {
		dataOutput.writeShort(40);

		// getBytes() uses the platform default charset; the text is only digits and an optional
		// minus sign.
		byte[] buf = String.valueOf(value).getBytes();
		writeLength(dataOutput, buf.length);
		dataOutput.write(buf);
	}

	/**
	 * A float is written as an eight-byte double under tag 4, the same layout as double.
	 */
	protected void writeValue(DataOutputStream dataOutput, float value)
			throws IOException {
		dataOutput.writeShort(4);
		// Going through the float's decimal text keeps short values exact: 0.1f becomes 0.1, while
		// a direct widening would give 0.10000000149011612.
		dataOutput.writeDouble(Double.parseDouble(String.valueOf(value)));
	}

	protected void writeValue(DataOutputStream dataOutput, double value)
			throws IOException {
		dataOutput.writeShort(4);
		dataOutput.writeDouble(value);
	}

	/**
	 * Null gives tag 0 alone. Otherwise the plain toString text, which may use exponent notation
	 * such as "1E+3", is written under tag 40 with a length prefix.
	 */
	protected void writeValue(DataOutputStream dataOutput, BigDecimal value)
			throws IOException {
		if (value == null) {
			dataOutput.writeShort(0);
		} else {
			dataOutput.writeShort(40);

			byte[] buf = value.toString().getBytes();
			writeLength(dataOutput, buf.length);
			dataOutput.write(buf);
		}
	}

	/**
	 * Null gives tag 0. Otherwise tag 41 is followed by the millisecond value, shifted to local
	 * wall time and written as a double. Under UTC-5 in winter, 1000 ms is written as -17999000.0.
	 */
	protected void writeDateValue(DataOutputStream dataOutput, Date value)
			throws IOException {
		if (value == null) {
			dataOutput.writeShort(0);
		} else {
			dataOutput.writeShort(41);

			dataOutput.writeDouble(reviseTimeValue(value.getTime()));
		}
	}

	/**
	 * Produces the same tag and payload as writeDateValue; the full timestamp is written, not just
	 * its time-of-day part.
	 */
	protected void writeTimeValue(DataOutputStream dataOutput, Date value)
			throws IOException {
		if (value == null) {
			dataOutput.writeShort(0);
		} else {
			dataOutput.writeShort(41);

			dataOutput.writeDouble(reviseTimeValue(value.getTime()));
		}
	}

	/**
	 * Produces the same tag and payload as writeDateValue and writeTimeValue.
	 */
	protected void writeValue(DataOutputStream dataOutput, Date value)
			throws IOException {
		if (value == null) {
			dataOutput.writeShort(0);
		} else {
			dataOutput.writeShort(41);

			dataOutput.writeDouble(reviseTimeValue(value.getTime()));
		}
	}

	/**
	 * Null gives tag 0. Otherwise tag 26 is followed by the array's length and its raw bytes.
	 */
	protected void writeValue(DataOutputStream dataOutput, byte[] value)
			throws IOException {
		if (value == null) {
			dataOutput.writeShort(0);
		} else {
			dataOutput.writeShort(26);
			writeLength(dataOutput, value.length);
			dataOutput.write(value);
		}
	}

	/**
	 * Tag 0 with no payload is the marker for null and missing values in every value writer.
	 */
	protected void writeEmptyValue(DataOutputStream dataOutput)
			throws IOException {
		dataOutput.writeShort(0);
	}

	/**
	 * Resolves the string through PlatformUtils to a file and streams its bytes under tag 21. A
	 * null value, no handler, no file or a file that cannot be read all give tag 0 instead.
	 */
	protected void writeStringFromFile(DataOutputStream dataOutput,
			String value) throws IOException {
		if (value == null) {
			dataOutput.writeShort(0);
		} else {
			File file = null;

			PlatformUtils.PlatformFileHandler handler = PlatformUtils
					.getPlatformFileHandler(value);

			if (handler != null)
				file = handler.toFile();
			// An unreadable file is written the same way as a null value, so the reader sees an
			// empty value and not an error.
			if ((file == null) || (!(file.canRead()))) {
				dataOutput.writeShort(0);
			} else {
				dataOutput.writeShort(21);

				// The length is taken from file.length() before reading; the loop then copies
				// whatever bytes the stream returns.
				writeLength(dataOutput, (int) file.length());

				FileInputStream input = new FileInputStream(file);

				// The shared instance buffer is used for the copy, not a newly allocated one.
				byte[] buffer = getBuffer();
				try {
					int byteCount;
					while ((byteCount = input.read(buffer)) != -1) {
						dataOutput.write(buffer, 0, byteCount);
					}
					if (this.log.isDebugEnabled())
						this.log.debug(StringUtils
								.normalizeSpace("Load data from file: file="
										+ file));
				} finally {
					input.close();
				}
			}
		}
	}

	/**
	 * Same steps as writeStringFromFile, but the file bytes go under tag 26, the tag
	 * writeValue(byte[]) uses.
	 */
	protected void writeBlobFromFile(DataOutputStream dataOutput, String value)
			throws IOException {
		if (value == null) {
			dataOutput.writeShort(0);
		} else {
			File file = null;

			PlatformUtils.PlatformFileHandler handler = PlatformUtils
					.getPlatformFileHandler(value);

			if (handler != null)
				file = handler.toFile();
			if ((file == null) || (!(file.canRead()))) {
				dataOutput.writeShort(0);
			} else {
				dataOutput.writeShort(26);

				writeLength(dataOutput, (int) file.length());

				FileInputStream input = new FileInputStream(file);

				byte[] buffer = getBuffer();
				try {
					int byteCount;
					while ((byteCount = input.read(buffer)) != -1) {
						dataOutput.write(buffer, 0, byteCount);
					}
					if (this.log.isDebugEnabled())
						this.log.debug(StringUtils
								.normalizeSpace("Load data from file: file="
										+ file));
				} finally {
					input.close();
				}
			}
		}
	}

	/**
	 * Lengths below 32768 take two bytes. Larger ones take four bytes with the top bit set so a
	 * reader can tell the two forms apart: 100 becomes 0x0064 and 40000 becomes 0x80009C40.
	 */
	protected void writeLength(DataOutputStream dataOutput, int length)
			throws IOException {
		// Any length below 32768 fits a short whose sign bit is clear, so that bit alone tells
		// which form was used.
		if (length < 32768)
			dataOutput.writeShort(length);
		else
			dataOutput.writeInt(length | 0x80000000);
	}

	/**
	 * Returns one target type for each column position, constant columns included, so callers can
	 * index it with the raw column index.
	 */
	protected int[] getTargetDataTypes(DataSet dataSet,
			DataTypeChanger dataTypeChanger) {
		int columnCount = dataSet.getColumnCount();

		int[] targetDataTypes = new int[columnCount];

		for (int i = 0; i < columnCount; i++) {
			ColumnHeader columnInfo = dataSet.getColumn(i);

			// With no changer each column keeps its own type. Otherwise the changer is asked for
			// each column by data set alias, column name and current type.
			if (dataTypeChanger == null) {
				targetDataTypes[i] = columnInfo.getDataType();
			} else {
				String dataSetAlias = dataSet.getAlias();
				String columnName = columnInfo.getName();
				int dataType = columnInfo.getDataType();
				int targetDataType = dataTypeChanger.getDataType(dataSetAlias,
						columnName, dataType);

				targetDataTypes[i] = targetDataType;
			}
		}

		return targetDataTypes;
	}

	/**
	 * Returns the cached non-constant column positions for this data set and computes them on
	 * first request.
	 */
	protected int[] getColumnIndexes(DataSet dataSet) {
		// The key combines the name with the identity-based hash, so two data sets sharing a name
		// still get separate entries.
		String key = dataSet.getName() + "@" + dataSet.hashCode();

		int[] columnIndexes = (int[]) this.columnIndexesMap.get(key);

		if (columnIndexes == null) {
			columnIndexes = (COLUMN_SORT) ? sortColumnIndexes(dataSet)
					: getNormalColumnIndexes(dataSet);

			this.columnIndexesMap.put(key, columnIndexes);
		}

		return columnIndexes;
	}

	/**
	 * These helpers write tag 0 for a null value. Otherwise the data set's current converter turns
	 * the raw object into the primitive that the matching writeValue overload expects.
	 */
	private void writeIntValue(DataOutputStream dataOutput, DataSet dataSet,
			int rowIndex, int columnIndex, Object value) throws IOException {
		// Null is checked before conversion, so the converter is never handed a null value.
		if (value == null) {
			writeEmptyValue(dataOutput);
		} else {
			int number = dataSet.getCurrentDataConverter().toInt(dataSet,
					rowIndex, columnIndex, value);

			writeValue(dataOutput, number);
		}
	}

	private void writeBooleanValue(DataOutputStream dataOutput,
			DataSet dataSet, int rowIndex, int columnIndex, Object value)
			throws IOException {
		if (value == null) {
			writeEmptyValue(dataOutput);
		} else {
			boolean booleanValue = dataSet.getCurrentDataConverter()
					.toBoolean(dataSet, rowIndex, columnIndex, value);

			writeValue(dataOutput, booleanValue);
		}
	}

	private void writeLongValue(DataOutputStream dataOutput, DataSet dataSet,
			int rowIndex, int columnIndex, Object value) throws IOException {
		if (value == null) {
			writeEmptyValue(dataOutput);
		} else {
			long longValue = dataSet.getCurrentDataConverter().toLong(dataSet,
					rowIndex, columnIndex, value);

			writeValue(dataOutput, longValue);
		}
	}

	private void writeFloatValue(DataOutputStream dataOutput, DataSet dataSet,
			int rowIndex, int columnIndex, Object value) throws IOException {
		if (value == null) {
			writeEmptyValue(dataOutput);
		} else {
			float floatValue = dataSet.getCurrentDataConverter().toFloat(
					dataSet, rowIndex, columnIndex, value);

			writeValue(dataOutput, floatValue);
		}
	}

	private void writeDoubleValue(DataOutputStream dataOutput,
			DataSet dataSet, int rowIndex, int columnIndex, Object value)
			throws IOException {
		if (value == null) {
			writeEmptyValue(dataOutput);
		} else {
			double doubleValue = dataSet.getCurrentDataConverter().toDouble(
					dataSet, rowIndex, columnIndex, value);

			writeValue(dataOutput, doubleValue);
		}
	}

	/**
	 * Collects non-constant column names and insertion-sorts them without regard to case, then
	 * maps each name back to its position. For names b, A, a the result is A, a, b: equal names
	 * keep their arrival order because insertion only happens on a strictly smaller comparison.
	 */
	private int[] sortColumnIndexes(DataSet dataSet) {
		List columnNames = new ArrayList();

		int columnCount = dataSet.getColumnCount();

		for (int i = 0; i < columnCount; i++) {
			ColumnHeader columnInfo = dataSet.getColumn(i);

			if (columnInfo.isConstant()) {
				continue;
			}
			columnNames.add(columnInfo.getName());
		}

		List sortedColumnNames = new ArrayList();

		Iterator iterator = columnNames.iterator();
		// The labeled continue moves straight to the next name once it has been inserted, so the
		// append after the inner loop runs only for names not smaller than any already sorted.
		nextName: while (iterator.hasNext()) {
			String name = (String) iterator.next();

			int size = sortedColumnNames.size();

			for (int i = 0; i < size; i++) {
				String sortedName = (String) sortedColumnNames.get(i);

				if (name.compareToIgnoreCase(sortedName) < 0) {
					sortedColumnNames.add(i, name);
					continue nextName;
				}
			}
			sortedColumnNames.add(name);
		}

		int size = sortedColumnNames.size();

		int[] columnIndexes = new int[size];

		for (int i = 0; i < size; i++) {
			String name = sortedColumnNames.get(i).toString();
			columnIndexes[i] = dataSet.indexOfColumn(name);
		}

		return columnIndexes;
	}

	/**
	 * Collects the positions of non-constant columns in order: with constants at positions 1 and 3
	 * among five columns, the result is [0, 2, 4].
	 */
	private int[] getNormalColumnIndexes(DataSet dataSet) {
		int columnCount = dataSet.getColumnCount();

		int[] mainColumnIndexes = new int[columnCount];

		int index = 0;

		for (int i = 0; i < columnCount; i++) {
			ColumnHeader columnInfo = dataSet.getColumn(i);

			if (!(columnInfo.isConstant())) {
				mainColumnIndexes[(index++)] = i;
			}
		}
		// The full-size array is trimmed to the number of entries actually filled.
		int[] columnIndexes = new int[index];

		System.arraycopy(mainColumnIndexes, 0, columnIndexes, 0, index);

		return columnIndexes;
	}

	/**
	 * Shifts epoch milliseconds by the zone offset at that date. Under UTC+9, for example, 32400000
	 * ms is added.
	 */
	private long reviseTimeValue(long timeValue) {
		return (timeValue + getTimezoneOffset(timeValue));
	}

	/**
	 * Allocated once per instance on first use and returned on every later call.
	 */
	private byte[] getBuffer() {
		if (this.buffer == null) {
			this.buffer = new byte[BUFFER_SIZE];
		}
		return this.buffer;
	}
}
