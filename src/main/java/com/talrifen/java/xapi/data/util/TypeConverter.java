package com.talrifen.java.xapi.data.util;

import com.talrifen.java.xapi.util.DatetimeFormat;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Static conversions between the Java values of the data type codes (see data/DataTypes). null
 * stays null, and the primitive forms give 0 or false for it. Text is parsed as the wire sends
 * it: numbers in plain decimal form, booleans as true/false or a number (0 is false), and dates
 * in the digit forms of util/DatetimeFormat, told apart by length (yyyyMMddHHmmssSSS,
 * yyyyMMddHHmmss, yyyyMMdd, HHmmssSSS, HHmmss). Empty text is no value. Text that does not parse
 * throws IllegalArgumentException (NumberFormatException for numbers), except date text of one of
 * those lengths: DatetimeFormat checks the length only and reads each character as a digit, so
 * "31.01.24" or "abcdefgh" gives some date. Text and bytes are turned into each other with the
 * given charset, or UTF-8 when none is given.
 */
public class TypeConverter {

	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * The DatetimeFormat codes, in the order their text lengths are tried.
	 */
	private static final int[] DATE_FORMATS = { DatetimeFormat.FORMAT_FULL_DATE_TIME, DatetimeFormat.FORMAT_DATE_TIME,
			DatetimeFormat.FORMAT_DATE, DatetimeFormat.FORMAT_FULL_TIME, DatetimeFormat.FORMAT_TIME };

	private TypeConverter() {
	}

	/**
	 * Gives the value in the Java form of dataType: String, Integer, Boolean, Long, Float,
	 * Double, BigDecimal, Date (9, 10 and 11), byte[] (12) or a path String (13). For any other
	 * code the value is returned as it is. Empty text gives null for every type but string.
	 */
	public static Object convert(Object value, int dataType) {
		if (value == null) {
			return null;
		}
		if (dataType == 2 || dataType == 13) {
			return toString(value);
		}
		if (dataType == 12) {
			return toBlob(value);
		}
		if (isEmptyText(value)) {
			return null;
		}
		switch (dataType) {
		case 3:
			return Integer.valueOf(toInt(value));
		case 4:
			return Boolean.valueOf(toBoolean(value));
		case 5:
			return Long.valueOf(toLong(value));
		case 6:
			return Float.valueOf(toFloat(value));
		case 7:
			return Double.valueOf(toDouble(value));
		case 8:
			return toBigDecimal(value);
		case 9:
		case 10:
		case 11:
			return toDateTime(value);
		default:
			return value;
		}
	}

	public static String toString(Object value) {
		return toString(value, 0, null);
	}

	/**
	 * dataType picks the text of a Date: yyyyMMdd for 9, HHmmssSSS for 10, and
	 * yyyyMMddHHmmssSSS for any other code. A BigDecimal is written without an exponent, and a
	 * byte[] is decoded with the charset.
	 */
	public static String toString(Object value, int dataType, String charset) {
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			return (String) value;
		} else if (value instanceof Date) {
			int format = dataType == 9 ? DatetimeFormat.FORMAT_DATE
					: dataType == 10 ? DatetimeFormat.FORMAT_FULL_TIME : DatetimeFormat.FORMAT_FULL_DATE_TIME;
			return new DatetimeFormat(format).format((Date) value);
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		} else if (value instanceof byte[]) {
			return new String((byte[]) value, getCharset(charset));
		} else {
			return value.toString();
		}
	}

	public static int toInt(Object value) {
		return value instanceof Number ? ((Number) value).intValue() : toBigDecimal(value, 0).intValue();
	}

	public static long toLong(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : toBigDecimal(value, 0).longValue();
	}

	public static float toFloat(Object value) {
		return value instanceof Number ? ((Number) value).floatValue() : toBigDecimal(value, 0).floatValue();
	}

	public static double toDouble(Object value) {
		return value instanceof Number ? ((Number) value).doubleValue() : toBigDecimal(value, 0).doubleValue();
	}

	/**
	 * Text "true" or "false" (any case) is taken as it reads. Any other value is true when its
	 * number is not 0, so the wire forms "1" and "0" work.
	 */
	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			if ("true".equalsIgnoreCase(text)) {
				return true;
			} else if ("false".equalsIgnoreCase(text)) {
				return false;
			}
		}
		return toBigDecimal(value, 0).signum() != 0;
	}

	public static BigDecimal toBigDecimal(Object value) {
		return toBigDecimal(value, -1);
	}

	/**
	 * A Date gives its milliseconds, so a date column can be read as a number.
	 */
	public static Date toDateTime(Object value) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = toString(value).trim();
		if (text.length() == 0) {
			return null;
		}
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			Date date = new DatetimeFormat(DATE_FORMATS[i]).parse(text);
			if (date != null) {
				return date;
			}
		}
		throw new IllegalArgumentException("Invalid date text: " + text);
	}

	public static byte[] toBlob(Object value) {
		return toBlob(value, null);
	}

	/**
	 * A byte[] is returned as it is. Any other value is encoded from its text with the charset.
	 */
	public static byte[] toBlob(Object value, String charset) {
		if (value == null || value instanceof byte[]) {
			return (byte[]) value;
		}
		return toString(value).getBytes(getCharset(charset));
	}

	/**
	 * The number behind a value: a Boolean is 1 or 0, a Date its milliseconds, and text or bytes
	 * are parsed. null and empty text give nullValue, or null when nullValue is negative.
	 */
	private static BigDecimal toBigDecimal(Object value, int nullValue) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		} else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			return BigDecimal.valueOf(((Number) value).longValue());
		} else if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		} else if (value instanceof Date) {
			return BigDecimal.valueOf(((Date) value).getTime());
		}
		String text = value == null ? "" : toString(value).trim();
		if (text.length() == 0) {
			return nullValue < 0 ? null : BigDecimal.valueOf(nullValue);
		}
		return new BigDecimal(text);
	}

	private static boolean isEmptyText(Object value) {
		return value instanceof String && ((String) value).trim().length() == 0;
	}

	private static Charset getCharset(String charset) {
		return Charset.forName(charset == null ? DEFAULT_CHARSET : charset);
	}
}
