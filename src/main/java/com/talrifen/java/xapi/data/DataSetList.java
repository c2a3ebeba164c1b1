package com.talrifen.java.xapi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The DataSets of a PlatformData, in the order they were added.
 */
public class DataSetList {

	private List dataSets = new ArrayList();

	void add(DataSet dataSet) {
		dataSets.add(dataSet);
	}

	public int size() {
		return dataSets.size();
	}

	public DataSet get(int index) {
		return (DataSet) dataSets.get(index);
	}
}
