package com.talrifen.java.xapi.data;

import java.util.EventObject;

/**
 * What a DataSetListener is told: the DataSet (getSource), the first and last row and the column
 * of a change. -1 stands for none: a structure change has no rows, and a column of -1 means the
 * event covers whole rows.
 */
public class DataSetEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int firstRow;
	private int lastRow;
	private int column;

	/**
	 * The structure changed.
	 */
	public DataSetEvent(DataSet source) {
		this(source, -1, -1, -1);
	}

	/**
	 * Rows were inserted or removed.
	 */
	public DataSetEvent(DataSet source, int firstRow, int lastRow) {
		this(source, firstRow, lastRow, -1);
	}

	/**
	 * Data was updated in the rows, in one column or (-1) in whole rows.
	 */
	public DataSetEvent(DataSet source, int firstRow, int lastRow, int column) {
		super(source);
		this.firstRow = firstRow;
		this.lastRow = lastRow;
		this.column = column;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getColumn() {
		return column;
	}
}
