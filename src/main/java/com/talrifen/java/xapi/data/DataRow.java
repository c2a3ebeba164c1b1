package com.talrifen.java.xapi.data;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One row of a DataSet: a slot per column and the row type (0 normal, 1 inserted, 2 updated,
 * 3 deleted). clone() copies the slots, so a saved original keeps its values when the row
 * changes. Two rows are equal when their types and values are equal.
 */
class DataRow implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private Object[] values;
	private int type;

	/**
	 * size slots, all null, type normal.
	 */
	DataRow(int size) {
		this.values = new Object[size];
	}

	int size() {
		return values.length;
	}

	Object get(int index) {
		return values[index];
	}

	void set(int index, Object value) {
		values[index] = value;
	}

	/**
	 * Adds a null slot at the end.
	 */
	void increase() {
		increase(values.length);
	}

	/**
	 * Inserts a null slot at index; later slots move up by one.
	 */
	void increase(int index) {
		Object[] newValues = new Object[values.length + 1];
		System.arraycopy(values, 0, newValues, 0, index);
		System.arraycopy(values, index, newValues, index + 1, values.length - index);
		values = newValues;
	}

	/**
	 * Drops the last slot.
	 */
	void decrease() {
		decrease(values.length - 1);
	}

	/**
	 * Removes the slot at index; later slots move down by one.
	 */
	void decrease(int index) {
		Object[] newValues = new Object[values.length - 1];
		System.arraycopy(values, 0, newValues, 0, index);
		System.arraycopy(values, index + 1, newValues, index, values.length - index - 1);
		values = newValues;
	}

	int getType() {
		return type;
	}

	void setType(int type) {
		this.type = type;
	}

	/**
	 * Copies the source's values into this row, as many as both rows have. The type is kept.
	 */
	void copyFrom(DataRow source) {
		System.arraycopy(source.values, 0, values, 0, Math.min(values.length, source.values.length));
	}

	void copyTo(DataRow target) {
		target.copyFrom(this);
	}

	public Object clone() throws CloneNotSupportedException {
		DataRow row = (DataRow) super.clone();
		row.values = values.clone();
		return row;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof DataRow)) {
			return false;
		}
		DataRow another = (DataRow) obj;
		return type == another.type && Arrays.deepEquals(values, another.values);
	}

	public int hashCode() {
		return Arrays.deepHashCode(values);
	}
}
