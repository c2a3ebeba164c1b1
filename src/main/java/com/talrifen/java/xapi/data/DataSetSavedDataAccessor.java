package com.talrifen.java.xapi.data;

/**
 * Implemented by a bean that DataSet.getRowToObject fills. When the row has saved (original)
 * data, a second bean of the same class is filled with it and handed to setData.
 */
public interface DataSetSavedDataAccessor {

	void setData(Object savedBean);
}
