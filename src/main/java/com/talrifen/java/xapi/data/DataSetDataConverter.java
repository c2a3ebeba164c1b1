package com.talrifen.java.xapi.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Converts the cell values of a DataSet. The convert methods turn a value being set into the
 * object stored for the column type, and run only while the DataSet converts to data types. The
 * to methods read a stored value in the asked form, and give null, 0 or false for a null cell.
 * Every method gets the DataSet and the row and column index of the cell. The row index is the
 * index within the list being read, which may be the current, saved or removed rows. A DataSet
 * keeps its converter, so a converter must be Serializable.
 */
public interface DataSetDataConverter extends Serializable {

	Object convert(DataSet ds, int rowIndex, int columnIndex, Object value, int dataType, String charset);

	Object convert(DataSet ds, int rowIndex, int columnIndex, String value, int dataType, String charset);

	Object convert(DataSet ds, int rowIndex, int columnIndex, byte[] value, int dataType, String charset);

	Object convert(DataSet ds, int rowIndex, int columnIndex, int value, int dataType);

	Object convert(DataSet ds, int rowIndex, int columnIndex, boolean value, int dataType);

	Object convert(DataSet ds, int rowIndex, int columnIndex, long value, int dataType);

	Object convert(DataSet ds, int rowIndex, int columnIndex, float value, int dataType);

	Object convert(DataSet ds, int rowIndex, int columnIndex, double value, int dataType);

	Object convert(DataSet ds, int rowIndex, int columnIndex, BigDecimal value, int dataType);

	Object convert(DataSet ds, int rowIndex, int columnIndex, Date value, int dataType);

	Object toObject(DataSet ds, int rowIndex, int columnIndex, Object value);

	String toString(DataSet ds, int rowIndex, int columnIndex, Object value, int dataType, String charset);

	int toInt(DataSet ds, int rowIndex, int columnIndex, Object value);

	boolean toBoolean(DataSet ds, int rowIndex, int columnIndex, Object value);

	long toLong(DataSet ds, int rowIndex, int columnIndex, Object value);

	float toFloat(DataSet ds, int rowIndex, int columnIndex, Object value);

	double toDouble(DataSet ds, int rowIndex, int columnIndex, Object value);

	BigDecimal toBigDecimal(DataSet ds, int rowIndex, int columnIndex, Object value);

	Date toDateTime(DataSet ds, int rowIndex, int columnIndex, Object value);

	byte[] toBlob(DataSet ds, int rowIndex, int columnIndex, Object value, String charset);

	byte[] toBlob(DataSet ds, int rowIndex, int columnIndex, Object value);
}
