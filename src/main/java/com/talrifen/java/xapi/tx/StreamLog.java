package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.util.PlatformCompatibilityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings for logging a received stream to a file: whether it is on, the directory and the
 * maximum number of bytes. Off, no directory and size 0 until set. When it is on, the bytes read
 * from a received stream also go, up to the maximum size (0 or less means no limit), to a file
 * named by the StreamLogFileFactory registered as a service.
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

	private OutputStream logOutputStream;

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

	/**
	 * When the log is on, opens a new log file in the log directory and returns a stream that
	 * reads from the given one and copies what it reads into that file; otherwise returns the
	 * given stream. closeLog() closes the file.
	 */
	public InputStream logInputStream(InputStream in, String prefix, String suffix) throws IOException {
		if (!isLogEnabled()) {
			return in;
		}

		StreamLogFileFactory factory = PlatformCompatibilityUtils.loadStreamLogFileFactory();
		if (factory == null) {
			factory = new DefaultStreamLogFileFactory();
		}
		StreamLogFile logFile = factory.getStreamLogFile();
		logFile.setPath(getLogDir());
		File file = logFile.createLogFile(prefix, suffix);

		Log log = LogFactory.getLog(StreamLog.class);
		if (log.isDebugEnabled()) {
			log.debug("Logging stream: file=" + file + ", maxSize=" + getLogMaxSize());
		}

		closeLog();
		logOutputStream = new FileOutputStream(file);
		return new LogInputStream(in, logOutputStream, getLogMaxSize());
	}

	/**
	 * Closes the log file opened by logInputStream, if any. The received stream stays open.
	 */
	public void closeLog() {
		if (logOutputStream == null) {
			return;
		}
		try {
			logOutputStream.close();
		} catch (IOException e) {
			Log log = LogFactory.getLog(StreamLog.class);
			if (log.isWarnEnabled()) {
				log.warn("Closing stream log failed", e);
			}
		}
		logOutputStream = null;
	}

	/**
	 * Copies every byte read into the log until the maximum size is reached.
	 */
	private static class LogInputStream extends FilterInputStream {
		private OutputStream log;
		private long remaining;

		LogInputStream(InputStream in, OutputStream log, int maxSize) {
			super(in);
			this.log = log;
			this.remaining = (maxSize > 0) ? maxSize : Long.MAX_VALUE;
		}

		public int read() throws IOException {
			int b = super.read();
			if (b >= 0 && remaining > 0) {
				log.write(b);
				remaining--;
			}
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0 && remaining > 0) {
				int logged = (int) Math.min(n, remaining);
				log.write(b, off, logged);
				remaining -= logged;
			}
			return n;
		}

		/**
		 * Skipped bytes are read, so they are logged too.
		 */
		public long skip(long n) throws IOException {
			byte[] buffer = new byte[(int) Math.min(Math.max(n, 0), 8192)];
			long skipped = 0;
			while (skipped < n) {
				int count = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
				if (count < 0) {
					break;
				}
				skipped += count;
			}
			return skipped;
		}

		public boolean markSupported() {
			return false;
		}
	}
}
