package com.talrifen.java.xapi.data;

/**
 * The converter type a DataConvertProvider gives for Variables, named by the property
 * platform.data.Variable.defaultdataconverter. Nothing calls a member of it, so it declares none.
 */
public interface VariableDataConverter {
}
