package com.talrifen.java.xapi.data;

import java.util.EventListener;

/**
 * Told by a DataSet about changes to its columns, its data and its rows.
 */
public interface DataSetListener extends EventListener {

	void structureChanged(DataSetEvent e);

	void dataUpdated(DataSetEvent e);

	void rowInserted(DataSetEvent e);

	void rowRemoved(DataSetEvent e);
}
