package com.talrifen.java.xapi.data;

/**
 * Implemented by a bean that DataSet fills from a row. setRowType gets the row type: the current
 * type of the row, 0 for a bean of saved (original) data, and 3 for removed data.
 */
public interface DataSetRowTypeAccessor {

	void setRowType(int rowType);
}
