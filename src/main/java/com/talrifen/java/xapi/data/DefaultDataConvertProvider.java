package com.talrifen.java.xapi.data;

import com.talrifen.java.xapi.util.PlatformGlobals;
import com.talrifen.java.xapi.util.StringUtils;

import org.apache.commons.logging.LogFactory;

public class DefaultDataConvertProvider implements DataConvertProvider {

	/*
	 * 사용자가 지정한 DataSetConverter 클래스명을 읽어올 프로퍼티 키
	 */
	private static final String DATASET_DATACONVERTER_KEY = "platform.data.DataSet.defaultdataconverter";
	/*
	 * 사용자가 지정한 VariableConverter 클래스명을 읽어올 프로퍼티 키
	 */
	private static final String VARIABLE_DATACONVERTER_KEY = "platform.data.Variable.defaultdataconverter";

	/*
	 * DataSet Converter 설정
	 */
	private static DataSetDataConverter dataSetConverter = null;
	/*
	 * Variable Converter 설정
	 */
	private static VariableDataConverter variableConverter = null;

	static {
		// Both properties are read once, when the class initializes, so later property changes are
		// not seen.
		String dataSetConverterClassName = PlatformGlobals.getStringProperty(DATASET_DATACONVERTER_KEY);
		String variableConverterClassName = PlatformGlobals.getStringProperty(VARIABLE_DATACONVERTER_KEY);

		// Each converter is loaded on its own. One whose class fails to load, instantiate or cast
		// is logged and stays null.
		try {
			if(!StringUtils.isEmpty(dataSetConverterClassName)) {
				dataSetConverter = (DataSetDataConverter) Class.forName(dataSetConverterClassName).newInstance();
			}
		} catch (Throwable t) {
			LogFactory.getLog(DefaultDataConvertProvider.class).error("Could not create DataSetDataConverter: " + dataSetConverterClassName, t);
		}
		try {
			if(!StringUtils.isEmpty(variableConverterClassName)) {
				variableConverter = (VariableDataConverter) Class.forName(variableConverterClassName).newInstance();
			}
		} catch (Throwable t) {
			LogFactory.getLog(DefaultDataConvertProvider.class).error("Could not create VariableDataConverter: " + variableConverterClassName, t);
		}
	}

	/*
	 * @see com.talrifen.java.xapi.data.DataConvertProvider#getDataSetDataConverter()
	 */
	public DataSetDataConverter getDataSetDataConverter() {
		return dataSetConverter;
	}

	/*
	 * @see com.talrifen.java.xapi.data.DataConvertProvider#getVariableDataConverter()
	 */
	public VariableDataConverter getVariableDataConverter() {
		return variableConverter;
	}

}
