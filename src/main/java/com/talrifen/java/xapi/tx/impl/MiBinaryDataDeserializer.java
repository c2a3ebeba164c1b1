package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.ConstantColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.DataTypes;
import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.tx.DataDeserializer;
import com.talrifen.java.xapi.tx.DataTypeChanger;
import com.talrifen.java.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MiBinaryDataDeserializer implements DataDeserializer {

	private Log log = LogFactory.getLog(MiBinaryDataDeserializer.class);

	private final static String CHARSET = "UTF-8";
	private final static double HALF_SECOND = 0.5 / (24 * 3600);
	private final static long MIN_DATE = 0L;
	private final static long MAX_DATE = 3652424L;
	private final static int MONTH_DAYS[] = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };
	private static final int BUFFER_SIZE = 4096;

	private byte[] buffer;

	private final static String PREFIX_FILE = "xapi_";
	private final static String SUFFIX_FILE = ".tmp";

	@Override
	public void setProperty(String name, Object value) {

	}

	@Override
	public PlatformData readData(InputStream in, DataTypeChanger dataTypeChanger, String charset) throws PlatformException {

		if (this.log.isDebugEnabled()) {
			String encoding = null;
			try {
				if (charset != null) {
					encoding = URLEncoder.encode(charset, CHARSET);
				}
				this.log.debug("Reading data: this=" + this + ", charset=" + encoding);
			} catch (UnsupportedEncodingException e) {
				log.debug("UnsupportedEncodingException");
			}
		}

		try {
			return read(in, dataTypeChanger);
		} catch (IOException e) {
			String contentType = "MiBinary";
			if (this.log.isErrorEnabled()) {
				this.log.error("Could not deserialize: contentType=" + contentType, e);
			}
			throw new PlatformException("Could not deserialize: contentType=" + contentType, e);
		}
	}

	@Override
	public PlatformData readData(Reader reader, DataTypeChanger dataTypeChanger, String charset) throws PlatformException {

		String contentType = "MiBinary";
		throw new UnsupportedOperationException("Unsupported content type: " + contentType);
	}

	/**
	 * Reads data from the given input stream.
	 * 
	 * @param in
	 *            the input stream to read from
	 * @param dataTypeChanger
	 * @return the platform data
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private PlatformData read(InputStream in, DataTypeChanger dataTypeChanger) throws IOException {
		DataInputStream din;
		if (in instanceof DataInputStream) {
			din = (DataInputStream) in;
		} else {
			din = new DataInputStream(in);
		}

		PlatformData platformData = new PlatformData();

		short datasetCount = din.readShort();

		readVariableList(din, platformData, dataTypeChanger);

		int index = 0;
		for (int i = 0, cnt = datasetCount - 1; i < cnt; i++) {
			readDataSet(din, platformData, dataTypeChanger, index++);
		}

		readUnknown(din);

		return platformData;
	}

	/**
	 * Reads the variable list from the given input stream.
	 * 
	 * @param din
	 *            the data input stream to read from
	 * @param platformData
	 *            the platform data to set the variable list
	 * @param dataTypeChanger
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private void readVariableList(DataInputStream din, PlatformData platformData, DataTypeChanger dataTypeChanger) throws IOException {
		short mark = din.readShort();
		short version = din.readShort();
		int length = readLength(din);
		short count = din.readShort();

		if (this.log.isDebugEnabled()) {
			this.log.debug("Reading VariableList: mark=0x" + Integer.toHexString(mark) + ", version=" + version + ", size=" + length + ", count=" + count);
		}

		if (mark != (short) 0xfe10) {
			throw new IOException("Invalid VariableList mark: 0x" + Integer.toHexString(mark));
		}

		if (version != 4000) {
			throw new IOException("Invalid version: " + version);
		}

		for (int i = 0; i < count; i++) {
			readVariable(din, platformData, dataTypeChanger, i);
		}
	}

	/**
	 * Reads a variable from the given input stream.
	 * 
	 * @param din
	 *            the data input stream to read from
	 * @param platformData
	 *            the platform data to set the variable
	 * @param dataTypeChanger
	 * @param index
	 *            the index of variable
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private void readVariable(DataInputStream din, PlatformData platformData, DataTypeChanger dataTypeChanger, int index) throws IOException {
		short length = din.readShort();
		byte[] bytes = readBytes(din, length);
		String name = new String(bytes, CHARSET);
		short type = din.readShort();
		int dataType = variantTypeToDataType(type);
		Object value = readValue(din, type);

		if (this.log.isDebugEnabled()) {
			this.log.debug("Reading Variable: index=" + index + ", length=" + length + ", name=" + URLEncoder.encode(name, CHARSET) + ", type=" + type + ", dataType=" + dataType);
		}

		Variable variable = new Variable(name, dataType);
		variable.set(value);

		platformData.addVariable(variable);
	}

	/**
	 * Reads a data set (include constant column headers) from the given input stream.
	 * @param din
	 *            the data input stream to read from
	 * @param platformData
	 *            the platform data to set the data set
	 * @param dataTypeChanger
	 * @param index
	 *            the index of data set
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private void readDataSet(DataInputStream din, PlatformData platformData, DataTypeChanger dataTypeChanger, int index) throws IOException {
		short mark = readShort(din);

		if (mark == -1) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Reading DataSet: mark=" + mark);
			}
			return;
		}

		short version = din.readShort();
		int length = readLength(din);

		short nameLength = din.readShort();
		byte[] bytes = readBytes(din, nameLength);
		String name = new String(bytes, CHARSET);

		if (this.log.isDebugEnabled()) {
			this.log.debug("Reading DataSet: index=" + index + ", mark=0x" + URLEncoder.encode(Integer.toHexString(mark), CHARSET) + ", version=" + version + ", size=" + length + ", name="
					+ URLEncoder.encode(name, CHARSET));
		}

		if (mark != (short) 0xfe01) {
			throw new IOException("Invalid DataSet mark: 0x" + Integer.toHexString(mark));
		}

		if (version != 4000) {
			throw new IOException("Invalid version: " + version);
		}

		DataSet dataSet = new DataSet(name);
		boolean isStoreDataChanges = dataSet.isStoreDataChanges();
		boolean isCheckingSetterDataIndex = dataSet.isCheckingSetterDataIndex();
		if (isStoreDataChanges) {
			dataSet.stopStoreDataChanges();
		}
		if (isCheckingSetterDataIndex) {
			dataSet.setCheckingSetterDataIndex(false);
		}

		readConstantColumnHeaders(din, dataSet);
		readDefaultColumnHeaders(din, dataSet);

		int[] sourceDataTypes = getSourceDataTypes(dataSet, dataTypeChanger);
		readDataRows(din, dataSet, sourceDataTypes);

		if (isStoreDataChanges) {
			dataSet.startStoreDataChanges(true);
		}
		if (isCheckingSetterDataIndex) {
			dataSet.setCheckingSetterDataIndex(true);
		}

		platformData.addDataSet(dataSet);
	}

	/**
	 * Reads the default column headers from the given input stream.
	 * @param din
	 *            the data input stream to read from
	 * @param dataSet
	 *            the data set to set the default column headers
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private void readDefaultColumnHeaders(DataInputStream din, DataSet dataSet) throws IOException {
		short columnCount = din.readShort();
		for (int i = 0; i < columnCount; i++) {
			short nameLength = din.readShort();
			byte[] bytes = readBytes(din, nameLength);
			String columnName = new String(bytes, CHARSET);
			short columnType = din.readShort();
			int dataType = columnTypeToDataType(columnType);
			int dataSize = din.readShort();
			short flag = din.readShort();
			if ((flag & 0xf0) == 0x60) {
				// the column carries an expression, which is read and skipped
				short size = din.readShort();
				bytes = readBytes(din, size);
				String strExpr = new String(bytes, CHARSET);
				dataSet.addColumn(columnName, dataType, dataSize);
			} else {
				dataSet.addColumn(columnName, dataType, dataSize);
			}
		}
	}

	/**
	 * Reads the constant column headers from the given input stream.
	 * @param din
	 *            the data input stream to read from
	 * @param dataSet
	 *            the data set to set the constant column headers
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private void readConstantColumnHeaders(DataInputStream din, DataSet dataSet) throws IOException {
		short mark = din.readShort();
		short version = din.readShort();
		int length = readLength(din);
		short count = din.readShort();

		if (mark != (short) 0xfe10) {
			throw new IOException("Invalid ConstantColumnHeader mark: 0x" + Integer.toHexString(mark));
		}

		if (version != 4000) {
			throw new IOException("Invalid version: " + version);
		}

		for (int i = 0; i < count; i++) {
			short nameLength = din.readShort();
			byte[] bytes = readBytes(din, nameLength);
			String name = new String(bytes, CHARSET);
			short type = din.readShort();
			int dataType = variantTypeToDataType(type);
			int dataSize = DataTypes.getDefaultSize(dataType);
			Object value = readValue(din, type);
			dataSet.addConstantColumn(name, dataType, dataSize, value);
		}
	}

	/**
	 * Reads data rows from the given input stream.
	 * 
	 * @param din
	 * @param dataSet
	 * @param sourceDataTypes
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private void readDataRows(DataInputStream din, DataSet dataSet, int[] sourceDataTypes) throws IOException {
		int[] columnIndexes = getColumnIndexes(dataSet);

		int[] columnTypes = new int[columnIndexes.length];
		for (int i = 0; i < columnTypes.length; i++) {
			ColumnHeader column = dataSet.getColumn(columnIndexes[i]);
			columnTypes[i] = column.getDataType();
		}

		for (int i = 0;; i++) {
			int rowDataLength = readLength(din);
			short rowType = din.readShort();

			if (rowDataLength == 0 && rowType == 0) {
				if (this.log.isDebugEnabled()) {
					this.log.debug("Finish reading rows: i=" + i + ", size=" + rowDataLength + ", rowType=0x" + Integer.toHexString(rowType));
				}
				break;
			}

			short count = din.readShort();

			if (rowType == 8) {
				int row = dataSet.newRemovedRow();
				for (int j = 0; j < count; j++) {
					int columnIndex = columnIndexes[j];
					int columnType = columnTypes[j];
					int dataType = sourceDataTypes[columnIndex];
					Object value = null;
					if (columnType == 13) {
						// the value is stored in a temporary file and its path is set
						if (dataType == 2 || dataType == 12) {
							File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);
							readValueToFile(din, file);
							value = file.getAbsolutePath();
						} else {
							readValue(din);
						}
					} else {
						value = readValue(din);
					}
					// set removed data to data set
					dataSet.setRemovedData(row, columnIndex, value);
				}
			} else {
				int row = dataSet.newRow();
				for (int j = 0; j < count; j++) {
					int columnIndex = columnIndexes[j];
					int columnType = columnTypes[j];
					int dataType = sourceDataTypes[columnIndex];
					Object value = null;
					if (columnType == 13) {
						// the value is stored in a temporary file and its path is set
						if (dataType == 2 || dataType == 12) {
							File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);
							readValueToFile(din, file);
							value = file.getAbsolutePath();
						} else {
							readValue(din);
						}
					} else {
						value = readValue(din);
					}
					// set data to DataSet
					dataSet.set(row, columnIndex, value);
				}

				if (rowType == 0 || rowType == 1) {
					continue;
				}

				if (rowType == 2) {
					dataSet.setRowType(row, DataSet.ROW_TYPE_INSERTED);
				} else if (rowType == 4) {
					dataSet.setRowType(row, DataSet.ROW_TYPE_UPDATED);

					short savedRowDataLength = din.readShort();
					if (savedRowDataLength < 0) {
						continue;
					}

					for (int j = 0; j < count; j++) {
						int columnIndex = columnIndexes[j];
						int columnType = columnTypes[j];
						int dataType = sourceDataTypes[columnIndex];
						Object value = null;
						if (columnType == 13) {
							if (dataType == 2 || dataType == 12) {
								File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);
								readValueToFile(din, file);
								value = file.getAbsolutePath();
							} else {
								readValue(din);
							}
						} else {
							value = readValue(din);
						}
						dataSet.setSavedData(row, columnIndex, value);
					}
				}
			}
		}
	}

	/**
	 * Reads a value from the given input stream.
	 * 
	 * @param in
	 *            the data input stream to read from
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private Object readValue(DataInputStream in) throws IOException {
		short type = in.readShort();
		return readValue(in, type);
	}

	/**
	 * Reads a value from the given input stream.
	 * 
	 * @param in
	 *            the data input stream to read from
	 * @param type
	 *            the data type of value
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private Object readValue(DataInputStream in, short type) throws IOException {
		switch (type) {
		case 0:
			// null
			return null;
		case 3:
			// 32-bit integer
			int intValue = in.readInt();
			return new Integer(intValue);
		case 5:
			// double
			double doubleValue = in.readDouble();
			return new Double(doubleValue);
		case 6:
			// decimal
			int decimalHigh = in.readInt();
			int decimalLow = in.readInt();
			String decimalStr = this.toDecimalStr(decimalHigh, decimalLow);
			return new BigDecimal(decimalStr);
		case 7:
			// date time
			double datetime = in.readDouble();

			return toDate(datetime);
		case 8:
			// string
			int length = readLength(in);

			byte[] bytes = readBytes(in, length);
			return new String(bytes, CHARSET);
		case 13:
			// byte array
			length = readLength(in);

			return readBytes(in, length);
		default:
			throw new IOException("Invalid data type: 0x" + Integer.toHexString(type));
		}
	}

	private void readValueToFile(DataInputStream in, File file) throws IOException {
		short type = in.readShort();
		readValueToFile(in, type, file);
	}

	private void readValueToFile(DataInputStream in, short type, File file) throws IOException {
		switch (type) {
		case 8:
			// string
		case 13:
			// byte array
			break;
		default:
			throw new IOException("Invalid data type: 0x" + Integer.toHexString(type));
		}

		int length = readLength(in);
		byte[] buf = getBuffer();
		int bufLen = buf.length;
		int n = 0;
		int readSize = 0;

		FileOutputStream fout = new FileOutputStream(file);
		try {
			do {
				int size = length - n;
				if (size > bufLen) {
					size = bufLen;
				}
				readSize = in.read(buf, 0, size);
				if (readSize == -1) {
					throw new EOFException();
				}
				fout.write(buf, 0, readSize);
				n += readSize;
			} while (n != length);

			if (this.log.isDebugEnabled()) {
				this.log.debug("Saving data to file: type=" + type + ", file=" + file);
			}
		} finally {
			fout.close();
		}
	}

	/**
	 * Reads a length value from the given input stream.
	 * 
	 * @param in
	 *            the data input stream to read from
	 * @return the length value
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private int readLength(DataInputStream in) throws IOException {
		short length = in.readShort();

		if ((length & 0x8000) == 0) {
			return length;
		}

		int high = ((length << 16) & 0xffff0000);
		int low = in.readShort() & 0x0000ffff;

		return (high | low) & 0x7fffffff;
	}

	private byte[] readBytes(DataInputStream din, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}

		if (length <= BUFFER_SIZE) {
			byte[] buf = new byte[length];
			din.readFully(buf);
			return buf;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
		byte[] buf = getBuffer();
		int n = 0;

		while (n < length) {
			int count = din.read(buf, 0, Math.min(buf.length, length - n));
			if (count == -1) {
				throw new EOFException();
			}
			out.write(buf, 0, count);
			n += count;
		}

		return out.toByteArray();
	}

	private int[] getSourceDataTypes(DataSet dataSet, DataTypeChanger dataTypeChanger) {
		int columnCount = dataSet.getColumnCount();
		int[] types = new int[columnCount];

		for (int i = 0; i < columnCount; i++) {
			ColumnHeader column = dataSet.getColumn(i);
			int sourceDataType = column.getDataType();
			types[i] = sourceDataType;

			if (dataTypeChanger != null) {
				String dataSetName = dataSet.getAlias();
				String columnName = column.getName();
				int changeDataType = dataTypeChanger.getDataType(dataSetName, columnName, sourceDataType);

				if (changeDataType != sourceDataType) {
					int dataSize = column.getDataSize();
					if (column.isConstant()) {
						Object value = ((ConstantColumnHeader) column).getValue();
						dataSet.setColumn(i, new ConstantColumnHeader(columnName, value, changeDataType, dataSize));
					} else {
						dataSet.setColumn(i, new ColumnHeader(columnName, changeDataType, dataSize));
					}
				}
			}
		}

		return types;
	}

	private int[] getColumnIndexes(DataSet dataSet) {
		List list = new ArrayList();
		int columnCount = dataSet.getColumnCount();

		for (int i = 0; i < columnCount; i++) {
			ColumnHeader column = dataSet.getColumn(i);
			if (!column.isConstant())
				list.add(column.getName());
		}

		// column names sorted case-insensitively
		List targetList = new ArrayList();
		for (int i = 0, cntI = list.size(); i < cntI; i++) {
			String colName = (String) list.get(i);
			boolean isAdd = true;
			for (int j = 0, cntJ = targetList.size(); j < cntJ; j++) {
				String col = (String) targetList.get(j);
				if (colName.compareToIgnoreCase(col) < 0) {
					isAdd = false;
					targetList.add(j, colName);
					break;
				}
			}
			if (isAdd)
				targetList.add(colName);
		}

		int size = targetList.size();
		int[] array = new int[size];
		for (int i = 0; i < size; i++) {
			array[i] = dataSet.indexOfColumn(targetList.get(i).toString());
		}

		return array;
	}

	private int variantTypeToDataType(short dataType) {
		switch (dataType) {
		case 0:
			return 0;
		case 3:
			return 3;
		case 5:
			return 7;
		case 6:
			return 8;
		case 7:
			return 11;
		case 8:
			return 2;
		case 13:
			return 12;
		}
		return 0;
	}

	private int columnTypeToDataType(short columnType) {
		switch (columnType) {
		case 0:
			return 0;
		case 1:
			return 2;
		case 2:
			return 3;
		case 4:
			return 7;
		case 5:
			return 8;
		case 8:
			return 11;
		case 9:
			return 12;
		case 10:
			return 2;
		case 11:
			return 2;
		case 12:
			return 2;
		}
		return 0;
	}

	/**
	 * Reads unknown data
	 * 
	 * @param din
	 * @throws IOException
	 */
	private void readUnknown(DataInputStream din) throws IOException {
		if (din.available() > 0) {
			int index = 0;

			while (true) {
				int ch = din.read();

				if (this.log.isDebugEnabled()) {
					this.log.debug("Unknown data: ch[" + index + "]=0x" + URLEncoder.encode(Integer.toHexString(ch), CHARSET));
				}

				if (ch == -1) {
					break;
				}

				index++;
			}
		}
	}

	private short readShort(InputStream in) throws IOException {
		int val1 = in.read();
		int val2 = in.read();

		if ((val1 | val2) < 0) {
			return -1;
		}

		return (short) ((val1 << 8) + (val2 << 0));
	}

	private byte[] getBuffer() {
		if (this.buffer == null) {
			this.buffer = new byte[BUFFER_SIZE];
		}
		return this.buffer;
	}

	private String toDecimalStr(int _inHigh, int _inLow) {
		String decimalStr = "";

		long inLow = 0xffffffffL & _inLow;
		long inHigh = 0xffffffffL & _inHigh;

		decimalStr = String.valueOf((inHigh << 32) | inLow);

		int len = decimalStr.length();

		String scaledStr;

		if (len <= 4) {
			scaledStr = new BigDecimal(decimalStr).movePointLeft(4).toPlainString();
		} else {
			scaledStr = decimalStr.substring(0, len - 4) + '.' + decimalStr.substring(len - 4);

		}

		return scaledStr;
	}
	
	private Date toDate(double tmpDate) {
		final double value = tmpDate;
		if (value > MAX_DATE || value < MIN_DATE)
			return null;
		
		double tmp = value;
		long yearFlag = 1L;
		tmp += tmp > 0.0F ? HALF_SECOND : -HALF_SECOND;
		long days = (long) tmp;

		double dFrac = Math.abs(tmp);
		Double dFraction = Double.valueOf(dFrac - Math.floor(dFrac));
		long time = (long) (86400 * dFraction);

		long day = days;
		long year = day / 146097L * 400L;
		day %= 146097L;

		long toc = (day - 1L) / 36524L;
		long quad;

		if (toc != 0L) {
			day = (day - 1L) % 36524L;
			quad = (day + 1L) / 1461L;
			if (quad != 0L)
				day = (day + 1L) % 1461L;
			else
				yearFlag = 0L;
		} else {
			quad = day / 1461L;
			day %= 1461L;
		}

		long yearInQuad;
		if (yearFlag != 0L) {
			yearInQuad = (day - 1L) / 365L;
			if (yearInQuad != 0L)
				day = (day - 1L) % 365L;
		} else {
			yearInQuad = day / 365L;
			day %= 365L;
		}
		year = year + toc * 100L + quad * 4L + yearInQuad;
		int intYear = (int) year;

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND, 0);
		if (yearInQuad == 0L && yearFlag != 0L) {
			if (day == 59L) {
				// leap day
				int tDay = 29;
				int tMonth = 2;

				int second = 0;
				int minute = 0;
				int hour = 0;

				if (time != 0L) {
					second = (int) (time % 60);
					time /= 60;

					minute = (int) (time % 60);
					hour = (int) (time / 60);
				}

				calendar.set(Calendar.YEAR, intYear);
				calendar.set(Calendar.MONTH, tMonth - 1);
				calendar.set(Calendar.DAY_OF_MONTH, tDay);

				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, second);

				return calendar.getTime();
			}
			if (day >= 60L) {
				day -= 1L;
			}
		}
		day += 1L;
		int monthIndex = (int) (day >> 5) + 1;
		while (day > MONTH_DAYS[monthIndex]) {
			monthIndex++;
		}

		int month = monthIndex;
		day -= MONTH_DAYS[month - 1];

		int tDay = (int) day;
		int tMonth = month;

		int second = 0;
		int minute = 0;
		int hour = 0;

		if (time != 0L) {
			second = (int) (time % 60);
			time /= 60;

			minute = (int) (time % 60);
			hour = (int) (time / 60);
		}

		calendar.set(Calendar.YEAR, intYear);
		calendar.set(Calendar.MONTH, tMonth - 1);
		calendar.set(Calendar.DAY_OF_MONTH, tDay);

		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);

		return calendar.getTime();
	}
}
