/*
 * Implements JavaTypeDataConverter by handing every conversion straight to the static
 * TypeConverter helpers. It holds no state of its own, so results, null handling and errors are
 * whatever TypeConverter produces.
 */
package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.data.util.TypeConverter;

import java.math.BigDecimal;
import java.util.Date;

public class DefaultJavaTypeDataConverter implements JavaTypeDataConverter {

	public String toString(Object obj) {
		return TypeConverter.toString(obj);
	}

	/**
	 * The formatted variant goes through TypeConverter's three-argument toString, with 0 fixed as
	 * the middle argument and the format passed through unchanged.
	 */
	public String toString(Object obj, String format) {
		return TypeConverter.toString(obj, 0, format);
	}

	public int toInt(Object obj) {
		return TypeConverter.toInt(obj);
	}

	public boolean toBoolean(Object obj) {
		return TypeConverter.toBoolean(obj);
	}

	public long toLong(Object obj) {
		return TypeConverter.toLong(obj);
	}

	public float toFloat(Object obj) {
		return TypeConverter.toFloat(obj);
	}

	public double toDouble(Object obj) {
		return TypeConverter.toDouble(obj);
	}

	public BigDecimal toBigDecimal(Object obj) {
		return TypeConverter.toBigDecimal(obj);
	}

	public Date toDateTime(Object obj) {
		return TypeConverter.toDateTime(obj);
	}

	public byte[] toBlob(Object obj) {
		return TypeConverter.toBlob(obj);
	}

	public byte[] toBlob(Object obj, String format) {
		return TypeConverter.toBlob(obj, format);
	}
}
