/*
 * Returns a new DefaultStreamLogFile on each call, so path settings are never shared.
 */
package com.talrifen.java.xapi.tx;

public class DefaultStreamLogFileFactory implements StreamLog.StreamLogFileFactory {

	public StreamLog.StreamLogFile getStreamLogFile() {
		return new DefaultStreamLogFile();
	}

}
