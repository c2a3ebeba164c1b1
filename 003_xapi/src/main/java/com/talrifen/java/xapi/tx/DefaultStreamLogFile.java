package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.util.DatetimeFormat;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class DefaultStreamLogFile implements StreamLog.StreamLogFile {

	private static final String DEFAULT_LOG_DIR     = ".";
	private static final String DEFAULT_LOG_PREFIX  = "xapi";
	private static final String DEFAULT_LOG_SUFFIX  = "req";

	private DatetimeFormat dateFormat = new DatetimeFormat();

	// StreamLog 경로
	private String path = null;

	private String getLogPath(String prefix, String suffix) {
		String path = getPath();

		String fileName;
		if(isEmpty(prefix)) prefix = DEFAULT_LOG_PREFIX;
		if(isEmpty(suffix)) suffix = DEFAULT_LOG_SUFFIX;
		// A blank prefix or suffix takes its default, giving a name such as
		// "xapi_<date>_<time>.req".
		fileName = new StringBuffer().append(prefix).append("_").append(getCurrentDateString()).append(".").append(suffix).toString();

		return new StringBuffer().append(path).append(File.separator).append(fileName).toString();
	}

	// StreamLog로 지정되었을 때 해당 폴더의 경로를 fix함
	public String getPath() {

		// A null or blank path falls back to the current directory. Only one trailing slash or
		// backslash is removed, so getLogPath adds exactly one separator. For example, "logs\" on
		// a '/' system gives "logs".
		if(isEmpty(path)) {
			return DEFAULT_LOG_DIR;
		}
		else {
			int length = path.length();
			String p;
			char lastChar = path.charAt(length - 1);

			if(lastChar == '/' || lastChar == '\\') {
				p = path.substring(0, length - 1);
			}
			else {
				p = path;
			}

			if(File.separatorChar == '/') return p.replace('\\', '/');
			else return p.replace('/', '\\');
		}
	}

	public void setPath(String path) {
		this.path = path;

	}

	public File createLogFile(String prefix, String suffix) throws IOException {
		// This only builds the File object, and nothing is created on disk here.
		File logFile = new File(getLogPath(prefix, suffix));
		return logFile;
	}

	private String getCurrentDateString()
    {
        return getDateString(System.currentTimeMillis());
    }

	private String getDateString(long timeMillis)
    {
        // One clock reading feeds both formatted parts, so they describe the same instant.
        Date d = new Date(timeMillis);
        StringBuffer sb = new StringBuffer();
        dateFormat.setFormat(2);
        sb.append(dateFormat.format(d));
        sb.append('_');
        dateFormat.setFormat(3);
        sb.append(dateFormat.format(d));
        return sb.toString();
    }

	private boolean isEmpty(String str)
	{
		return (str == null || str.trim().length() == 0);
	}
}
