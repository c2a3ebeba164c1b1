package com.talrifen.java.xapi.data;

import com.talrifen.java.xapi.data.datatype.DataType;
import com.talrifen.java.xapi.data.datatype.PlatformDataType;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A DataSet column: name, type code (see DataTypes) and declared size. getType() is 0 for a plain
 * column and 1 for a ConstantColumnHeader, whose single value is kept here for every row. Two
 * headers are equal when all of these are equal.
 */
public class ColumnHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private int dataType;
	private int dataSize;
	private Object value;

	/**
	 * The size is the type's default size.
	 */
	public ColumnHeader(String name, int dataType) {
		this(name, dataType, DataTypes.getDefaultSize(dataType));
	}

	public ColumnHeader(String name, int dataType, int dataSize) {
		this.name = name;
		this.dataType = dataType;
		this.dataSize = dataSize;
	}

	/**
	 * A Java or SQL type is first mapped to its platform type code.
	 */
	public ColumnHeader(String name, DataType dataType, int dataSize) {
		this(name, PlatformDataType.getType(dataType), dataSize);
	}

	public String getName() {
		return name;
	}

	public int getDataType() {
		return dataType;
	}

	/**
	 * Changes the code only. DataSet converts the stored values itself.
	 */
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getDataSize() {
		return dataSize;
	}

	/**
	 * 0 for a plain column, 1 for a constant column.
	 */
	public int getType() {
		return 0;
	}

	public boolean isConstant() {
		return false;
	}

	/**
	 * The value shared by every row of a constant column; null for a plain column.
	 */
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ColumnHeader)) {
			return false;
		}
		ColumnHeader another = (ColumnHeader) obj;
		return (name == null ? another.name == null : name.equals(another.name))
				&& dataType == another.dataType
				&& dataSize == another.dataSize
				&& getType() == another.getType()
				&& Arrays.deepEquals(new Object[] { value }, new Object[] { another.value });
	}

	public int hashCode() {
		return (name == null ? 0 : name.hashCode()) * 31 + dataType;
	}
}
