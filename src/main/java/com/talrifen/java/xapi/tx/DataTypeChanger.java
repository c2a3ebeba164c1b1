/*
 * Callback that, given a service id and method name, may replace the current data type.
 */
package com.talrifen.java.xapi.tx;

public interface DataTypeChanger {
	public int getDataType(String serviceId, String methodName, int curDataType);
}
