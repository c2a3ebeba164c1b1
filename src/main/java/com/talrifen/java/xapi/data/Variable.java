package com.talrifen.java.xapi.data;

import com.talrifen.java.xapi.data.util.TypeConverter;
import com.talrifen.java.xapi.tx.impl.Base64;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A named value with a type code (see DataTypes), the entry of a VariableList. While converting
 * to the data type is on, which is the default, set stores the value in the Java form of the
 * type, so set(String) takes the wire text of any type. With it off the value is stored as it
 * is. The getters convert the stored value through data.util.TypeConverter.
 */
public class Variable implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private int type;
	private Object value;
	private boolean isConvertingToDataType = true;

	/**
	 * Starts with no value.
	 */
	public Variable(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public Variable(String name, int type, Object value) {
		this(name, type);
		set(value);
	}

	/**
	 * value is the text of the value, possibly null.
	 */
	public Variable(String name, int type, String value) {
		this(name, type);
		set(value);
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setConvertingToDataType(boolean isConvertingToDataType) {
		this.isConvertingToDataType = isConvertingToDataType;
	}

	public Object getObject() {
		return value;
	}

	/**
	 * null when there is no value. A date is written in the text form of the type.
	 */
	public String getString() {
		return TypeConverter.toString(value, type, null);
	}

	public int getInt() {
		return TypeConverter.toInt(value);
	}

	public boolean getBoolean() {
		return TypeConverter.toBoolean(value);
	}

	public long getLong() {
		return TypeConverter.toLong(value);
	}

	public float getFloat() {
		return TypeConverter.toFloat(value);
	}

	public double getDouble() {
		return TypeConverter.toDouble(value);
	}

	public BigDecimal getBigDecimal() {
		return TypeConverter.toBigDecimal(value);
	}

	public Date getDateTime() {
		return TypeConverter.toDateTime(value);
	}

	public byte[] getBlob() {
		return TypeConverter.toBlob(value);
	}

	/**
	 * Text given to a blob (12) is its wire form, Base64, as the text readers hand it on.
	 */
	public void set(Object value) {
		if (isConvertingToDataType && type == 12 && value instanceof String) {
			value = Base64.decode((String) value);
		}
		this.value = isConvertingToDataType ? TypeConverter.convert(value, type) : value;
	}

	public void set(String value) {
		set((Object) value);
	}

	public void set(int value) {
		set(Integer.valueOf(value));
	}

	public void set(boolean value) {
		set(Boolean.valueOf(value));
	}

	public void set(long value) {
		set(Long.valueOf(value));
	}

	public void set(float value) {
		set(Float.valueOf(value));
	}

	public void set(double value) {
		set(Double.valueOf(value));
	}

	public void set(BigDecimal value) {
		set((Object) value);
	}

	public void set(Date value) {
		set((Object) value);
	}

	public void set(byte[] value) {
		set((Object) value);
	}
}
