/*
 * Holds a column whose one value lives in the header instead of in the rows. Both constructors
 * hand name, type and size to ColumnHeader and then store the value with the inherited setValue,
 * and the overrides of getType and isConstant mark the header as constant. Each typed getter looks
 * the column up by name in the given DataSet on every call. It then passes that index, the stored
 * value and, where needed, the type and charset to that DataSet's current converter.
 */
package com.talrifen.java.xapi.data;

import com.talrifen.java.xapi.data.datatype.DataType;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A column that keeps one value for every row. The typed getters read that value through the
 * owning DataSet's current converter and charset, the way DataSet reads a cell, with row index -1.
 */
public class ConstantColumnHeader extends ColumnHeader {

	private static final long serialVersionUID = 1L;

	public ConstantColumnHeader(String name, Object value, int dataType, int dataSize) {
		super(name, dataType, dataSize);
		setValue(value);
	}

	public ConstantColumnHeader(String name, Object value, DataType dataType, int dataSize) {
		super(name, dataType, dataSize);
		setValue(value);
	}

	/**
	 * Because ColumnHeader.equals compares getType, a constant header never equals a plain one
	 * with the same name, type, size and value.
	 */
	public int getType() {
		return 1;
	}

	public boolean isConstant() {
		return true;
	}

	public String getStringValue(DataSet ds) {
		// The column's type code goes along so the converter can pick the text form for that type.
		return ds.getCurrentDataConverter().toString(ds, -1, ds.indexOfColumn(getName()), getValue(), getDataType(), ds.getCharset());
	}

	public int getIntValue(DataSet ds) {
		return ds.getCurrentDataConverter().toInt(ds, -1, ds.indexOfColumn(getName()), getValue());
	}

	public boolean getBooleanValue(DataSet ds) {
		return ds.getCurrentDataConverter().toBoolean(ds, -1, ds.indexOfColumn(getName()), getValue());
	}

	public long getLongValue(DataSet ds) {
		return ds.getCurrentDataConverter().toLong(ds, -1, ds.indexOfColumn(getName()), getValue());
	}

	public float getFloatValue(DataSet ds) {
		return ds.getCurrentDataConverter().toFloat(ds, -1, ds.indexOfColumn(getName()), getValue());
	}

	public double getDoubleValue(DataSet ds) {
		return ds.getCurrentDataConverter().toDouble(ds, -1, ds.indexOfColumn(getName()), getValue());
	}

	public BigDecimal getBigDecimalValue(DataSet ds) {
		return ds.getCurrentDataConverter().toBigDecimal(ds, -1, ds.indexOfColumn(getName()), getValue());
	}

	public Date getDateTimeValue(DataSet ds) {
		return ds.getCurrentDataConverter().toDateTime(ds, -1, ds.indexOfColumn(getName()), getValue());
	}

	public byte[] getBlobValue(DataSet ds) {
		return ds.getCurrentDataConverter().toBlob(ds, -1, ds.indexOfColumn(getName()), getValue(), ds.getCharset());
	}
}
