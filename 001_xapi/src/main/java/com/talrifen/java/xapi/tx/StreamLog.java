package com.talrifen.java.xapi.tx;

import java.io.File;
import java.io.IOException;

/**
 * Settings for logging a received stream to a file: whether it is on, the directory and the
 * maximum number of bytes. Off, no directory and size 0 until set.
 */
public class StreamLog {

	/**
	 * Names the file that a stream log is written to.
	 */
	public static interface StreamLogFile {

		String getPath();

		void setPath(String path);

		File createLogFile(String prefix, String suffix) throws IOException;
	}

	/**
	 * Hands out StreamLogFiles; looked up as a service.
	 */
	public static interface StreamLogFileFactory {

		StreamLogFile getStreamLogFile();
	}

	private boolean logEnabled = false;

	private String logDir = null;

	private int logMaxSize = 0;

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public int getLogMaxSize() {
		return logMaxSize;
	}

	public void setLogMaxSize(int logMaxSize) {
		this.logMaxSize = logMaxSize;
	}
}
