package com.talrifen.java.xapi.data;

import com.talrifen.java.xapi.data.datatype.DataType;
import com.talrifen.java.xapi.data.datatype.DataTypeFactory;
import com.talrifen.java.xapi.util.PlatformCompatibilityUtils;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Static helpers of DataSet: its default converter, and the conversions between rows and the
 * maps and beans of DataSet.setRow, getRowToMap and getRowToObject.
 */
public class DataSetConvertHelper {

	private DataSetConvertHelper() {
	}

	/**
	 * The converter of the registered DataConvertProvider service, or null when there is no
	 * provider or it gives none.
	 */
	public static DataSetDataConverter getDefaultDataSetDataConverter() {
		DataConvertProvider provider = PlatformCompatibilityUtils.loadDataConvertProvider();
		return provider == null ? null : provider.getDataSetDataConverter();
	}

	public static boolean isImplemented(Class beanType, Class iface) {
		return iface.isAssignableFrom(beanType);
	}

	/**
	 * True for the keys getRowToMap adds beside the columns, which are not columns.
	 */
	public static boolean ignoreSpecfiedColumnName(String name) {
		return "DataSetRowType".equals(name) || "DataSetSavedData".equals(name);
	}

	/**
	 * Gives a map or bean value a Java form DataSet has a type for: Byte and Short become
	 * Integer, Character and char[] become String. Other values are returned as they are.
	 */
	public static Object toObject(Object value) {
		if (value instanceof Byte || value instanceof Short) {
			return Integer.valueOf(((Number) value).intValue());
		} else if (value instanceof Character) {
			return value.toString();
		} else if (value instanceof char[]) {
			return new String((char[]) value);
		} else {
			return value;
		}
	}

	public static DataType getDataTypeOfValue(Object value) {
		return DataTypeFactory.getDataTypeOfValue(value);
	}

	/**
	 * Reads the cell of the current, saved or removed row and converts it to fieldType through
	 * the DataSet's converter. A null cell gives null, or 0 or false for a primitive field. A
	 * field of another type gets the stored value as it is.
	 */
	public static Object toObjectFromDataSetValue(DataSet ds, int rowIndex, int columnIndex, Class fieldType, boolean isSavedData, boolean isRemovedData) {
		Object value;
		if (isRemovedData) {
			value = ds.getRemovedData(rowIndex, columnIndex);
		} else if (isSavedData) {
			value = ds.getSavedData(rowIndex, columnIndex);
		} else {
			value = ds.getObject(rowIndex, columnIndex);
		}

		if (value == null && !fieldType.isPrimitive()) {
			return null;
		}

		DataSetDataConverter converter = ds.getCurrentDataConverter();
		if (fieldType == String.class) {
			return converter.toString(ds, rowIndex, columnIndex, value, ds.getColumnDataType(columnIndex), ds.getCharset());
		} else if (fieldType == int.class || fieldType == Integer.class) {
			return Integer.valueOf(converter.toInt(ds, rowIndex, columnIndex, value));
		} else if (fieldType == short.class || fieldType == Short.class) {
			return Short.valueOf((short) converter.toInt(ds, rowIndex, columnIndex, value));
		} else if (fieldType == byte.class || fieldType == Byte.class) {
			return Byte.valueOf((byte) converter.toInt(ds, rowIndex, columnIndex, value));
		} else if (fieldType == long.class || fieldType == Long.class) {
			return Long.valueOf(converter.toLong(ds, rowIndex, columnIndex, value));
		} else if (fieldType == float.class || fieldType == Float.class) {
			return Float.valueOf(converter.toFloat(ds, rowIndex, columnIndex, value));
		} else if (fieldType == double.class || fieldType == Double.class) {
			return Double.valueOf(converter.toDouble(ds, rowIndex, columnIndex, value));
		} else if (fieldType == boolean.class || fieldType == Boolean.class) {
			return Boolean.valueOf(converter.toBoolean(ds, rowIndex, columnIndex, value));
		} else if (fieldType == BigDecimal.class) {
			return converter.toBigDecimal(ds, rowIndex, columnIndex, value);
		} else if (fieldType == Date.class) {
			return converter.toDateTime(ds, rowIndex, columnIndex, value);
		} else if (fieldType == byte[].class) {
			return converter.toBlob(ds, rowIndex, columnIndex, value, ds.getCharset());
		} else if (fieldType == char.class || fieldType == Character.class || fieldType == char[].class) {
			// toObject stores char and char[] as a String: the first character, or all of them.
			String text = converter.toString(ds, rowIndex, columnIndex, value, ds.getColumnDataType(columnIndex), ds.getCharset());
			if (fieldType == char[].class) {
				return text.toCharArray();
			}
			return Character.valueOf(text == null || text.length() == 0 ? (char) 0 : text.charAt(0));
		} else {
			return value;
		}
	}
}
