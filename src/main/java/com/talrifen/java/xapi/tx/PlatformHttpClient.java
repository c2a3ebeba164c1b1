package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Posts or fetches PlatformData over one lazily opened HttpURLConnection. Request headers,
 * Content-Type and the HTTP method are fixed when the connection opens, so set them before the
 * first sendData or receiveData.
 */
public class PlatformHttpClient {

	private Log log = LogFactory.getLog(PlatformHttpClient.class);

	/** Default stream log file name prefix */
	private static final String STREAM_LOG_PREFIX = "xapi_http";

	/** Default stream log file name suffix */
	private static final String STREAM_LOG_SUFFIX = "req";

	/** HTTP URL specification */
	private String spec;

	/**
	 * Parsed from spec on first use and then reused by every later connection.
	 */
	private URL url;

	/**
	 * Opened by init and cleared only by close(). sendData leaves it open so that receiveData
	 * reads the reply on the same POST connection.
	 */
	private URLConnection connection;

	/** Content-Type of data */
	private String contentType;

	/** Character-Set */
	private String charset;

	/** Protocol Types */
	private List protocolTypes;

	/** Verbose */
	private boolean verbose;

	/** StreamLog */
	private StreamLog streamLog;

	/** Request-Headers */
	private List requestHeaderKeyList;

	/** Request-Headers */
	private Map requestHeaderMap;

	/** Response-Headers */
	private List responseHeaderKeyList;

	/** Response-Headers */
	private Map responseHeaderMap;

	/**
	 * Constructor
	 * 
	 * @param spec HTTP URL Specification to specify URL
	 */
	public PlatformHttpClient(final String spec) {
		this(spec, null);
	}

	/**
	 * Constructor
	 * 
	 * @param spec HTTP URL Specification to specify URL
	 * @param contentType Content-Type
	 */
	public PlatformHttpClient(final String spec, final String contentType) {
		this(spec, contentType, null);
	}

	/**
	 * Constructor
	 * 
	 * @param spec HTTP URL Specification to specify URL
	 * @param contentType Content-Type
	 * @param charset Character-Set
	 */
	public PlatformHttpClient(final String spec, final String contentType, final String charset) {
		// Hold parameter
		this.spec = spec;
		// A null or empty content type or charset is resolved to the defaults at send or receive
		// time, not here.
		this.contentType = contentType;
		this.charset = charset;
	}

	/**
	 * Get Content-Type of data
	 * 
	 * @return Content-Type
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Set Content-Type of data
	 * 
	 * @param contentType Content-Type
	 */
	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Get Character-Set
	 * 
	 * @return Character-Set
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * Set Character-Set
	 * 
	 * @param charset Character-Set
	 */
	public void setCharset(final String charset) {
		this.charset = charset;
	}

	/**
	 * Get Protocol Type
	 * 
	 * @param index Index of Protocol Type
	 * @return Protocol Type
	 */
	public String getProtocolType(final int index) {
		// Returns null when no type was ever added. An index outside the list throws
		// IndexOutOfBoundsException.
		return protocolTypes == null ? null : (String) protocolTypes.get(index);
	}

	/**
	 * Add Protocol Type
	 * 
	 * @param protocolType Protocol Type
	 */
	public void addProtocolType(final String protocolType) {
		// If Protocol-Type list doesn't exist
		if (protocolTypes == null) {
			protocolTypes = new ArrayList();
		}

		// If already contains same Protocol-Type
		if (protocolTypes.contains(protocolType)) {
			throw new IllegalArgumentException("Duplicate protocol type: " + protocolType);
		}

		// Insertion order is kept, and the types are handed to the request or response in this
		// order.
		protocolTypes.add(protocolType);
	}

	/**
	 * Remove Protocol Type
	 * 
	 * @param index Index
	 */
	public void removeProtocolType(final int index) {
		protocolTypes.remove(index);
	}

	/**
	 * Remove Protocol Type
	 * 
	 * @param protocolType Protocol Type 
	 */
	public void removeProtocolType(final String protocolType) {
		if (protocolTypes != null) {
			protocolTypes.remove(protocolType);
		}
	}

	/**
	 * Whether contains Protocol Type
	 * 
	 * @param protocolType Protocol Type
	 * @return true - contains, otherwise - doesn't contain
	 */
	public boolean containsProtocolType(final String protocolType) {
		return protocolTypes == null ? false : protocolTypes.contains(protocolType);
	}

	/**
	 * Clear Protocols
	 */
	public void clearProtocolTypes() {
		// The guard skips clearing when the list was never created.
		if (getProtocolTypeCount() > 0) {
			protocolTypes.clear();
		}
	}

	/**
	 * Get count of Protocol Type
	 * 
	 * @return Count of Protocol Type
	 */
	public int getProtocolTypeCount() {
		return protocolTypes == null ? 0 : protocolTypes.size();
	}

	/**
	 * Add Request-Header
	 * 
	 * @param key Key
	 * @param value Value
	 */
	public void addRequestHeader(final String key, final String value) {
		// Check
		checkRequestHeader(key, value);

		// If Key-List or List doesn't exist
		if (requestHeaderKeyList == null || requestHeaderMap == null) {
			// Both collections are created together, so one null check covers both.
			requestHeaderKeyList = new ArrayList();
			requestHeaderMap = new HashMap();
		}

		// Add Request-Header
		requestHeaderKeyList.add(key);
		// A repeated key is listed twice but the map keeps only the last value, so open() sets
		// that value twice.
		requestHeaderMap.put(key, value);
	}

	/**
	 * Get Request-Header Key
	 * 
	 * @param index Index
	 * @return Request-Header Key
	 */
	String getRequestHeaderKey(final int index) {
		return requestHeaderKeyList == null ? null : (String) requestHeaderKeyList.get(index);
	}

	/**
	 * Get Request-Header Value
	 * 
	 * @param key Key
	 * @return Request-Header Value
	 */
	String getRequestHeaderValue(final String key) {
		return requestHeaderMap == null ? null : (String) requestHeaderMap.get(key);
	}

	/**
	 * Get count of Request-Header
	 * 
	 * @return Count of Request-Header
	 */
	int getRequestHeaderCount() {
		return requestHeaderKeyList == null ? 0 : requestHeaderKeyList.size();
	}

	/**
	 * Add Response-Header
	 * 
	 * @param key Key
	 * @param value Value
	 */
	void addResponseHeader(final String key, final String value) {
		// If Key is null
		if (key == null) {
			// Do nothing
			return;
		}

		// If Key-List or List doesn't exist
		if (responseHeaderKeyList == null || responseHeaderMap == null) {
			// Entries are never cleared, so headers from earlier connections stay and keys can
			// repeat.
			responseHeaderKeyList = new ArrayList();
			responseHeaderMap = new HashMap();
		}

		// Add Response-Header
		responseHeaderKeyList.add(key);
		responseHeaderMap.put(key, value);
	}

	/**
	 * Get Response-Header Key
	 * 
	 * @param index Index
	 * @return Response-Header Key
	 */
	String getResponseHeaderKey(final int index) {
		return responseHeaderKeyList == null ? null : (String) responseHeaderKeyList.get(index);
	}

	/**
	 * Get Response-Header Value
	 * 
	 * @param key Key
	 * @return Response-Header Value
	 */
	String getResponseHeaderValue(final String key) {
		return responseHeaderMap == null ? null : (String) responseHeaderMap.get(key);
	}

	/**
	 * Get count of Response-Header
	 * 
	 * @return Count of Response-Header
	 */
	int getResponseHeaderCount() {
		return responseHeaderKeyList == null ? 0 : responseHeaderKeyList.size();
	}

	/**
	 * Whether log output verbosely
	 * 
	 * @return true - log output verbosely, otherwise - log output not verbosely
	 */
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * Set verbose log 
	 * 
	 * @param verbose true - log output verbosely, otherwise - log output not verbosely
	 */
	public void setVerbose(final boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Whether Stream-Log is enabled
	 * 
	 * @return true - Stream-Log is enabled, otherwise - Stream-Log is not enabled
	 */
	public boolean isStreamLogEnabled() {
		// Reports false without creating a StreamLog. Only the setters create one.
		return streamLog == null ? false : streamLog.isLogEnabled();
	}

	/**
	 * Set Stream-Log whether Stream-Log is enabled
	 */
	public void setStreamLogEnabled(final boolean logEnabled) {
		// Hold Stream-Log
		checkStreamLog();

		streamLog.setLogEnabled(logEnabled);
	}

	/**
	 * Get Stream-Log directory
	 * 
	 * @return Stream-Log directory
	 */
	public String getStreamLogDir() {
		return streamLog == null ? null : streamLog.getLogDir();
	}

	/**
	 * Set Stream-Log directory
	 * 
	 * @param logDir Stream-Log directory
	 */
	public void setStreamLogDir(final String logDir) {
		// Hold Stream-Log
		checkStreamLog();

		streamLog.setLogDir(logDir);
	}

	/**
	 * Get the maximum size of Stream-Log file
	 * 
	 * @return the maximum size of Stream-Log file
	 */
	public int getStreamLogMaxSize() {
		return streamLog == null ? 0 : streamLog.getLogMaxSize();
	}

	/**
	 * Set the maximum size of Stream-Log file
	 * 
	 * @param logMaxSize the maximum size of Stream-Log file
	 */
	public void setStreamLogMaxSize(final int logMaxSize) {
		// Hold Stream-Log
		checkStreamLog();

		streamLog.setLogMaxSize(logMaxSize);
	}

	/**
	 * Send PlatformData
	 * 
	 * @param platformData PlatformData to send
	 * @throws PlatformException If some I/O exception occurs
	 */
	public void sendData(final PlatformData platformData) throws PlatformException {
		// Get verbose
		boolean verbose = isVerbose();

		// Suppose, start time
		long stime = System.currentTimeMillis();

		// Log
		if (verbose) {
			// If info enabled
			if (log.isInfoEnabled()) {
				// In verbose mode this logs at info level. Otherwise the same message goes to
				// debug with the start time added.
				log.info("Sending data: " + toSimpleString() + ", spec=" + spec + ", contentType=" + contentType + ", charset=" + charset);
			}
		} else {
			// If debug enabled
			if (log.isDebugEnabled()) {
				log.debug("Sending data: " + toSimpleString() + ", spec=" + spec + ", contentType=" + contentType
				        + ", charset=" + charset + ", startTime=" + stime);
			}
		}

		// HTTP-Output-Stream
		OutputStream hos = null;
		// A malformed spec raises MalformedURLException, which is an IOException, so it is
		// reported here too.
		try {
			// Initialize
			init(true);

			// Create HTTP-Output-Stream
			hos = connection.getOutputStream();
		} catch (IOException ie) {
			// Throw exception
			final String message = "Could not create OutputStream: connection=" + connection;
			if (log.isErrorEnabled()) {
				log.error(message, ie);
			}
			throw new PlatformException(message, ie);
		}

		// The resolved content type and charset are used here, so empty settings become
		// PlatformXml and UTF-8.
		try {
			// Create PlatformResponse
			PlatformResponse response = new PlatformResponse(hos);
			response.setContentType(getCurrentContentType());
			response.setCharset(getCurrentCharset());

			// Iterate Protocol-Types
			for (int i = 0, size = getProtocolTypeCount(); i < size; i++) {
				response.addProtocolType(getProtocolType(i));
			}

			// Set PlatformData
			response.setData(platformData);

			// Send PlatformData
			response.sendData();
		} catch (PlatformException pe) {
			throw new PlatformException("Sending data failed: connection=" + connection, pe);
		} finally {
			// Close HTTP-Output-Stream
			try {
				// If HTTP-Output-Stream exists
				if (hos != null) {
					// Closing the stream does not disconnect. The connection stays open for
					// receiveData.
					hos.close();
				}
			} catch (IOException ie) {
				// Log
				if (log.isWarnEnabled()) {
					log.warn("Closing OutputStream failed: connection=" + connection, ie);
				}
			}
		}

		// Suppose, end time
		long etime = System.currentTimeMillis();

		// Suppose, elapsed time
		long elapsedTime = etime - stime;

		// Log
		if (verbose) {
			// If info enabled
			if (log.isInfoEnabled()) {
				// Reached only on success. A failure above propagates before any timing is logged.
				log.info("Sent data: " + toSimpleString() + ", elapsedTime=" + elapsedTime);
			}
		} else {
			// If debug enabled
			if (log.isDebugEnabled()) {
				log.debug("Sent data: " + toSimpleString() + ", elapsedTime=" + elapsedTime + ", endTime=" + etime);
			}
		}
	}

	/**
	 * Receive PlatformData
	 * 
	 * @return PlatformData received
	 * @throws PlatformException If some I/O exception occurs
	 */
	public PlatformData receiveData() throws PlatformException {
		// Get verbose
		boolean verbose = isVerbose();

		// Suppose, start time
		long stime = System.currentTimeMillis();

		// Log
		if (verbose) {
			// If info enabled
			if (log.isInfoEnabled()) {
				log.info("Receiving data: " + toSimpleString() + ", spec=" + spec + ", contentType=" + contentType + ", charset=" + charset);
			}
		} else {
			// If debug enabled
			if (log.isDebugEnabled()) {
				log.debug("Receiving data: " + toSimpleString() + ", spec=" + spec + ", contentType=" + contentType
				        + ", charset=" + charset + ", startTime=" + stime);
			}
		}

		// HTTP Input-Stream
		InputStream his = null;
		// Without a prior sendData, init opens a fresh GET connection. After sendData it reuses
		// the POST connection and reads its response.
		try {
			// Initialize
			init(false);

			// Create HTTP Input-Stream
			his = connection.getInputStream();
		} catch (IOException ie) {
			final String message = "Could not create InputStream: connection=" + connection;
			if (log.isErrorEnabled()) {
				log.error(message, ie);
			}
			// A failed receive ends the connection too, as the finally below does.
			close();
			throw new PlatformException(message, ie);
		}

		// PlatformData
		PlatformData platformData = null;

		try {
			// Create PlatformRequest
			PlatformRequest request = new PlatformRequest(his);
			request.setContentType(getCurrentContentType());
			request.setCharset(getCurrentCharset());

			// Iterate Protocol-Types
			for (int i = 0, size = getProtocolTypeCount(); i < size; i++) {
				request.addProtocolType(getProtocolType(i));
			}

			// If Stream-Log enabled
			if (streamLog != null && streamLog.isLogEnabled()) {
				request.setStreamLogEnabled(true);
				request.setStreamLogDir(streamLog.getLogDir());
				request.setStreamLogMaxSize(streamLog.getLogMaxSize());
				request.setStreamLogPrefix(STREAM_LOG_PREFIX);
				request.setStreamLogSuffix(STREAM_LOG_SUFFIX);
			}

			// Receive PlatformData
			request.receiveData();

			// Suppose, end time
			long etime = System.currentTimeMillis();

			// Suppose, elapsed time
			long elapsedTime = etime - stime;

			// Log
			if (verbose) {
				if (log.isInfoEnabled()) {
					log.info("Received data: " + toSimpleString() + ", elapsedTime=" + elapsedTime);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Received data: " + toSimpleString() + ", elapsedTime=" + elapsedTime + ", endTime=" + etime);
				}
			}

			// Get PlatformData
			platformData = request.getData();
		} catch (PlatformException pe) {
			// Throw exception
			throw new PlatformException("Receiving data failed: connection=" + connection, pe);
		} finally {
			// Close HTTP Input-Stream
			try {
				// If HTTP Input-Stream exists
				if (his != null) {
					// The stream is closed before close() reads the response headers and
					// disconnects.
					his.close();
				}
			} catch (IOException ie) {
				// Log
				if (log.isWarnEnabled()) {
					log.warn("Closing InputStream failed: connection=" + connection, ie);
				}
			}

			// This runs on failure as well, so every receive ends the connection and the next call
			// opens a new one.
			close();
		}

		return platformData;
	}

	/**
	 * Does nothing when no connection is open. Response headers are copied before disconnecting.
	 */
	public void close() {
		// Close
		close(connection);

		connection = null;
	}

	/**
	 * A new connection is opened only when none exists, so doOutput has no effect while an earlier
	 * connection is still open.
	 */
	void init(final boolean doOutput) throws IOException {
		// If URL doesn't exist
		if (url == null) {
			url = new URL(spec);
		}

		// If connection doesn't exist
		if (connection == null) {
			// Create HTTP connection
			connection = open(url, doOutput);
		}
	}

	/**
	 * Content-Type is set first. checkRequestHeader rejects a content-type key, so user headers
	 * cannot override it. With default settings the value is "text/xml; charset=UTF-8".
	 */
	URLConnection open(final URL url, final boolean doOutput) throws IOException {
		// Create HTTP connection
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		// Set Content-Type
		connection.setRequestProperty("Content-Type", getHttpContentType());

		// Iterate Request-Headers
		for (int i = 0, size = getRequestHeaderCount(); i < size; i++) {
			// Get key
			String key = getRequestHeaderKey(i);

			// Add Request-Header
			connection.setRequestProperty(key, getRequestHeaderValue(key));
		}

		// If sending data
		if (doOutput) {
			// Set post
			connection.setRequestMethod("POST");

			// Activate output
			connection.setDoOutput(true);

			// Activate input
			connection.setDoInput(true);
		}
		// If receiving data
		else {
			// Set get
			connection.setRequestMethod("GET");
		}

		return connection;
	}

	/**
	 * Copies the response headers into this client, then disconnects.
	 */
	void close(final URLConnection connection) {
		// If connection doesn't exist
		if (connection == null) {
			return;
		}

		// Get header fields
		Map headerFields = connection.getHeaderFields();

		// If header-fields exist
		int headerFieldsSize = headerFields == null ? 0 : headerFields.size();
		if (headerFieldsSize > 0) {
			// Get iterator of Header-Fields
			Iterator fields = headerFields.entrySet().iterator();

			// Iterate Header-Fields
			Map.Entry entry;
			String key;
			// The null key that HttpURLConnection reports holds the status line, not a header, so
			// it is skipped. getHeaderField returns only the last value of a repeated header.
			while (fields.hasNext()) {
				// Get entry
				entry = (Map.Entry) fields.next();

				// Get key
				key = (String) entry.getKey();

				// If key is null
				if (key == null) {
					// Do not process
					continue;
				}

				// Add Response-Header
				addResponseHeader(key, connection.getHeaderField(key));
			}
		}

		// Close HTTP connection
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).disconnect();
		}
	}

	/**
	 * Returns the class name without its package plus the hex hash code, which tells instances
	 * apart in logs.
	 */
	String toSimpleString() {
		final String className = this.getClass().getName();
		final int index = className.lastIndexOf('.');
		if (index == -1) {
			return className + '@' + Integer.toHexString(hashCode());
		} else {
			return className.substring(index + 1) + '@' + Integer.toHexString(hashCode());
		}
	}

	/**
	 * Get HTTP(Content-Type + Character-Set) Content-Type of this time
	 * 
	 * @return HTTP(Content-Type + Character-Set) Content-Type
	 */
	private String getHttpContentType() {
		// The resolved charset is never null, so XML, HTML and SSV types always carry a charset
		// parameter.
		return PlatformUtils.getHttpContentType(getCurrentContentType(), getCurrentCharset());
	}

	/**
	 * Get Content-Type of this time
	 * 
	 * @return Content-Type
	 */
	private String getCurrentContentType() {
		final String specifiedContentType = getContentType();
		// A null or empty setting falls back to PlatformXml.
		return StringUtils.isEmpty(specifiedContentType) ? getDefaultContentType() : specifiedContentType;
	}

	/**
	 * Get Character-Set of this time
	 * 
	 * @return Character-Set
	 */
	private String getCurrentCharset() {
		final String specifiedCharset = getCharset();
		return StringUtils.isEmpty(specifiedCharset) ? getDefaultCharset() : specifiedCharset;
	}

	/**
	 * Get default Content-Type
	 * 
	 * @return default Content-Type
	 */
	private String getDefaultContentType() {
		return PlatformType.DEFAULT_CONTENT_TYPE;
	}

	/**
	 * Get default Character-Set
	 * 
	 * @return default Character-Set
	 */
	private String getDefaultCharset() {
		return PlatformType.DEFAULT_CHAR_SET;
	}

	/**
	 * Hold Stream-Log if does not exist
	 */
	private void checkStreamLog() {
		// If Stream-Log does not exist
		if (streamLog == null) {
			streamLog = new StreamLog();
		}
	}

	/**
	 * Check Request-Header
	 * 
	 * @param key Key
	 * @param value Value
	 */
	private void checkRequestHeader(final String key, final String value) {
		// If key is null
		if (key == null) {
			throw new IllegalArgumentException("No header key specified");
		}

		// If key is empty
		if ("".equals(key)) {
			throw new IllegalArgumentException("No header key specified");
		}

		// If key start with space
		if (key.charAt(0) == ' ' && "".equals(key.trim())) {
			// Rejects a blank key that begins with a space.
			throw new IllegalArgumentException("Invalid header key: \"" + key + "\"");
		}

		// If key is "content-type"
		if ("content-type".equals(key.toLowerCase())) {
			// The comparison ignores case. Content-Type is always set in open() from
			// getHttpContentType.
			throw new IllegalArgumentException("Invalid header key: \"" + key + "\"");
		}
	}
}
