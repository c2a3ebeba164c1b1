package com.talrifen.java.xapi.data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The int type codes of columns and variables and their wire names, the same codes and names as
 * datatype/PlatformDataType: 0 undefined, 1 null, 2 string, 3 int, 4 boolean, 5 long, 6 float,
 * 7 double, 8 bigdecimal, 9 date, 10 time, 11 datetime, 12 blob, 21 dataset and 30 invalid.
 * Code 13 is a file column: its cell holds a file path and it has no name of its own.
 */
public class DataTypes {

	/**
	 * What VariableList returns for a missing variable. The primitive getters give 0 or false
	 * themselves.
	 */
	public static final Object DEFAULT_VALUE_OBJECT = null;
	public static final String DEFAULT_VALUE_STRING = null;
	public static final BigDecimal DEFAULT_VALUE_BIG_DECIMAL = null;
	public static final Date DEFAULT_VALUE_DATE_TIME = null;
	public static final byte[] DEFAULT_VALUE_BLOB = null;

	/**
	 * TYPES[i] is written under NAMES[i].
	 */
	private static final int[] TYPES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 21, 30 };
	private static final String[] NAMES = { "undefined", "null", "string", "int", "boolean", "long", "float", "double",
			"bigdecimal", "date", "time", "datetime", "blob", "dataset", "invalid" };

	private DataTypes() {
	}

	/**
	 * Gives the code of a Java value, matching VariableList's typed overloads: a Date is a
	 * datetime (11). null and any other class give 0 (undefined).
	 */
	public static int findType(Object value) {
		if (value instanceof String) {
			return 2;
		} else if (value instanceof Integer) {
			return 3;
		} else if (value instanceof Boolean) {
			return 4;
		} else if (value instanceof Long) {
			return 5;
		} else if (value instanceof Float) {
			return 6;
		} else if (value instanceof Double) {
			return 7;
		} else if (value instanceof BigDecimal) {
			return 8;
		} else if (value instanceof Date) {
			return 11;
		} else if (value instanceof byte[]) {
			return 12;
		} else {
			return 0;
		}
	}

	/**
	 * Numbers get their width in bytes, dates the length of their text form (yyyyMMdd, HHmmssSSS,
	 * yyyyMMddHHmmssSSS), and string, blob and file columns 255. Any other code gives 0.
	 */
	public static int getDefaultSize(int dataType) {
		switch (dataType) {
		case 2:
		case 12:
		case 13:
			return 255;
		case 3:
		case 6:
			return 4;
		case 4:
			return 2;
		case 5:
		case 7:
		case 9:
			return 8;
		case 8:
			return 16;
		case 10:
			return 9;
		case 11:
			return 17;
		default:
			return 0;
		}
	}

	/**
	 * Only blob (12) values are byte arrays. A file column (13) holds a path.
	 */
	public static boolean isBinary(int dataType) {
		return dataType == 12;
	}

	/**
	 * A code with no name of its own, such as 13, gives "undefined".
	 */
	public static String toStringType(int dataType) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == dataType) {
				return NAMES[i];
			}
		}
		return NAMES[0];
	}

	/**
	 * The name is matched ignoring case. null or an unknown name gives 0 (undefined).
	 */
	public static int toIntType(String typeName) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(typeName)) {
				return TYPES[i];
			}
		}
		return 0;
	}
}
