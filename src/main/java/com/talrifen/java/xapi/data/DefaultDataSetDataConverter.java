/*
 * Every convert overload boxes or casts its argument and ends in the Object form, which picks a
 * TypeConverter call by the target column type. The to methods pass the value straight to the
 * matching TypeConverter method. None of the methods reads ds, rowIndex or columnIndex, so a
 * result depends only on the value, type code and charset.
 */
package com.talrifen.java.xapi.data;

import com.talrifen.java.xapi.data.util.TypeConverter;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The converter a DataSet uses when no other is set or configured. It keeps no state and hands
 * every value to data.util.TypeConverter: string and blob columns use the DataSet's charset, and
 * a date cell is written as text in the form of its column type. Any two instances are equal.
 */
public class DefaultDataSetDataConverter implements DataSetDataConverter {

	private static final long serialVersionUID = 1L;

	/**
	 * A string column (2) calls TypeConverter.toString with type 0 rather than the column's own
	 * code, and a blob column (12) uses the charset. Every other code goes to
	 * TypeConverter.convert, which takes no charset.
	 */
	public Object convert(DataSet ds, int rowIndex, int columnIndex, Object value, int dataType, String charset) {
		if (dataType == 2) {
			return TypeConverter.toString(value, 0, charset);
		} else if (dataType == 12) {
			return TypeConverter.toBlob(value, charset);
		} else {
			return TypeConverter.convert(value, dataType);
		}
	}

	public Object convert(DataSet ds, int rowIndex, int columnIndex, String value, int dataType, String charset) {
		// The cast picks the Object overload; without it the call would resolve to this same
		// method and recurse without end.
		return convert(ds, rowIndex, columnIndex, (Object) value, dataType, charset);
	}

	public Object convert(DataSet ds, int rowIndex, int columnIndex, byte[] value, int dataType, String charset) {
		return convert(ds, rowIndex, columnIndex, (Object) value, dataType, charset);
	}

	public Object convert(DataSet ds, int rowIndex, int columnIndex, int value, int dataType) {
		// Primitives are boxed and the charset is null, so convert(ds, r, c, 5, 2) reaches
		// TypeConverter.toString(Integer 5, 0, null).
		return convert(ds, rowIndex, columnIndex, Integer.valueOf(value), dataType, null);
	}

	public Object convert(DataSet ds, int rowIndex, int columnIndex, boolean value, int dataType) {
		return convert(ds, rowIndex, columnIndex, Boolean.valueOf(value), dataType, null);
	}

	public Object convert(DataSet ds, int rowIndex, int columnIndex, long value, int dataType) {
		return convert(ds, rowIndex, columnIndex, Long.valueOf(value), dataType, null);
	}

	public Object convert(DataSet ds, int rowIndex, int columnIndex, float value, int dataType) {
		return convert(ds, rowIndex, columnIndex, Float.valueOf(value), dataType, null);
	}

	public Object convert(DataSet ds, int rowIndex, int columnIndex, double value, int dataType) {
		return convert(ds, rowIndex, columnIndex, Double.valueOf(value), dataType, null);
	}

	public Object convert(DataSet ds, int rowIndex, int columnIndex, BigDecimal value, int dataType) {
		// Cast for the same reason as the String overload, so the call reaches the Object form
		// instead of this method.
		return convert(ds, rowIndex, columnIndex, (Object) value, dataType, null);
	}

	public Object convert(DataSet ds, int rowIndex, int columnIndex, Date value, int dataType) {
		return convert(ds, rowIndex, columnIndex, (Object) value, dataType, null);
	}

	/**
	 * The stored value is returned as it is.
	 */
	public Object toObject(DataSet ds, int rowIndex, int columnIndex, Object value) {
		return value;
	}

	public String toString(DataSet ds, int rowIndex, int columnIndex, Object value, int dataType, String charset) {
		// Unlike convert for a string column, the column's own type code is passed on here.
		return TypeConverter.toString(value, dataType, charset);
	}

	public int toInt(DataSet ds, int rowIndex, int columnIndex, Object value) {
		return TypeConverter.toInt(value);
	}

	public boolean toBoolean(DataSet ds, int rowIndex, int columnIndex, Object value) {
		return TypeConverter.toBoolean(value);
	}

	public long toLong(DataSet ds, int rowIndex, int columnIndex, Object value) {
		return TypeConverter.toLong(value);
	}

	public float toFloat(DataSet ds, int rowIndex, int columnIndex, Object value) {
		return TypeConverter.toFloat(value);
	}

	public double toDouble(DataSet ds, int rowIndex, int columnIndex, Object value) {
		return TypeConverter.toDouble(value);
	}

	public BigDecimal toBigDecimal(DataSet ds, int rowIndex, int columnIndex, Object value) {
		return TypeConverter.toBigDecimal(value);
	}

	public Date toDateTime(DataSet ds, int rowIndex, int columnIndex, Object value) {
		return TypeConverter.toDateTime(value);
	}

	public byte[] toBlob(DataSet ds, int rowIndex, int columnIndex, Object value, String charset) {
		return TypeConverter.toBlob(value, charset);
	}

	public byte[] toBlob(DataSet ds, int rowIndex, int columnIndex, Object value) {
		// This form gives TypeConverter no charset.
		return TypeConverter.toBlob(value);
	}

	/**
	 * DataSet.equals compares converters, and each DataSet makes its own default one.
	 */
	public boolean equals(Object obj) {
		// Comparing getClass rather than using instanceof keeps a subclass instance unequal to a
		// plain one in both directions, so equals stays symmetric.
		return obj != null && obj.getClass() == getClass();
	}

	public int hashCode() {
		// Equal instances have the same class, so they share this hash.
		return getClass().hashCode();
	}
}
