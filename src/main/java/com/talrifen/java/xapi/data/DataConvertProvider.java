package com.talrifen.java.xapi.data;

/**
 * Service that gives the default converters, looked up through ServiceLoader by
 * PlatformCompatibilityUtils.loadDataConvertProvider. Either getter may return null, and the
 * built-in converter is used then.
 */
public interface DataConvertProvider {

	DataSetDataConverter getDataSetDataConverter();

	VariableDataConverter getVariableDataConverter();
}
