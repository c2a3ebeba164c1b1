package com.talrifen.java.xapi.data;

/**
 * The data of one request or response: a VariableList and a DataSetList, neither ever null, and
 * a save type (0 = unset, so each DataSet's own save type or the writer's default applies).
 */
public class PlatformData {

	private VariableList variableList = new VariableList();
	private DataSetList dataSetList = new DataSetList();
	private int saveType;

	public PlatformData() {
	}

	/**
	 * A variable with a name already present replaces it.
	 */
	public void addVariable(Variable variable) {
		variableList.add(variable);
	}

	public void addDataSet(DataSet dataSet) {
		dataSetList.add(dataSet);
	}

	public VariableList getVariableList() {
		return variableList;
	}

	public DataSetList getDataSetList() {
		return dataSetList;
	}

	public int getSaveType() {
		return saveType;
	}
}
