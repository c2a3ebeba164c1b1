/*
 * Builds a timestamped log file path of the form dir/prefix_date_time.suffix and wraps it in a
 * File without creating anything on disk. createLogFile passes the prefix and suffix to
 * getLogPath, which substitutes defaults for blank values, takes the directory from getPath and
 * stamps the current time through the shared DatetimeFormat. setPath chooses the directory; until
 * it is set, the current directory is used.
 */
package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.util.DatetimeFormat;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * <p>로그를 기록하는 파일을 생성하는 클래스</p><br>
 */
public class DefaultStreamLogFile implements StreamLog.StreamLogFile{

	/** Default path of log */
	private static final String  DEFAULT_LOG_DIR    = ".";
	/** Default prefix of log file */
	private static final String  DEFAULT_LOG_PREFIX = "xapi";
	/** Default suffix of log file */
	private static final String  DEFAULT_LOG_SUFFIX = "req";	
	
	/**
	 * Reused for both the date part and the time part; getDateString switches its format before
	 * each use.
	 */
	private DatetimeFormat	dateFormat	= new DatetimeFormat();
	
	private String path = null;
	
	private String getLogPath(String prefix, String suffix)
	{
		String dir = getPath();
		prefix = isEmpty(prefix) ? DEFAULT_LOG_PREFIX : prefix;
		suffix = isEmpty(suffix) ? DEFAULT_LOG_SUFFIX : suffix;
		
		String file = prefix + "_" + getCurrentDateString() + "." + suffix;
		return dir + File.separator + file;
	}

	public String getPath()
	{
		if (isEmpty(path))
		{
			return DEFAULT_LOG_DIR;
		}
		
		int len = path.length();
		char lastch = path.charAt(len-1);
		// Drops one trailing slash or backslash, so "logs/" becomes "logs" and no separator is
		// doubled.
		String ret = (lastch == '/' || lastch == '\\') ? path.substring(0, len-1) : path;
		// Converts each separator to the platform's, e.g. "a\b" becomes "a/b" where '/' is the
		// separator.
		ret = (File.separatorChar == '/')? ret.replace('\\', '/') : ret.replace('/', '\\');
		return ret;
	}
	
	public void setPath(final String path) 
	{
		this.path = path;
	}



	public File createLogFile(String prefix, String suffix) throws IOException {
		
		return new File(getLogPath(prefix, suffix));
	}

	
	private String getCurrentDateString()
	{
		return getDateString(System.currentTimeMillis());
	}
	
	
	private String getDateString(long time)
	{
		Date date = new Date(time);
		
		StringBuffer ret = new StringBuffer();
		
		// date part, then time part, joined by '_'
		dateFormat.setFormat(DatetimeFormat.FORMAT_DATE);
		ret.append(dateFormat.format(date));
		ret.append('_');
		dateFormat.setFormat(DatetimeFormat.FORMAT_FULL_TIME);
		ret.append(dateFormat.format(date));

		return ret.toString();
	}
	
	private boolean isEmpty(String v)
	{
		return v==null || v.trim().length()==0;
	}
}
