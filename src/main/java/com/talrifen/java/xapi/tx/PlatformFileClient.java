/*
 * Saves PlatformData to a file and loads it back. It keeps separate content type, charset and
 * protocol-type settings for the source file that receiveData reads and the target file that
 * sendData writes. sendData creates missing parent directories, opens the target and hands the
 * stream to a PlatformResponse set up from the target settings; receiveData does the same for the
 * source through a PlatformRequest. Each file stream is closed in a finally block, and a failed
 * close is only logged. An empty content type or charset falls back to PlatformXml or UTF-8 when
 * data is sent or received.
 */
package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformFileClient {
	private Log log = LogFactory.getLog(PlatformFileClient.class);

	private File source;
	private File target;

	private String sourceContentType;
	private String targetContentType;

	private String sourceCharset;
	private String targetCharset;

	/**
	 * Both lists stay null until the first add, and the getters treat null as empty. Their order
	 * is kept, because entries are passed to the response or request in that order.
	 */
	private List sourceProtocolTypes;
	private List targetProtocolTypes;

	private boolean verbose;

	/**
	 * One path serves as both source and target, so data is saved to and loaded from the same
	 * file.
	 */
	public PlatformFileClient(String file) {
		this(file, file);
	}

	public PlatformFileClient(String source, String target) {
		this(new File(source), new File(target));
	}

	public PlatformFileClient(File file) {
		this(file, file);
	}

	public PlatformFileClient(File file, String contentType) {
		this(file, file, contentType);
	}

	public PlatformFileClient(File file, String contentType, String charset) {
		this(file, file, contentType, charset);
	}

	public PlatformFileClient(File source, File target) {
		this(source, target, null, null);
	}

	public PlatformFileClient(File source, File target, String contentType) {
		this(source, target, contentType, null);
	}

	/**
	 * The single contentType and charset seed both the source and the target side; either side can
	 * be changed later through its own setter.
	 */
	public PlatformFileClient(File source, File target, String contentType, String charset) {
		super();
		this.source = source;
		this.target = target;
		this.sourceContentType = contentType;
		this.targetContentType = contentType;
		this.sourceCharset = charset;
		this.targetCharset = charset;
	}

	public File getSource() {
		return source;
	}

	public void setSource(File source) {
		this.source = source;
	}

	public File getTarget() {
		return target;
	}

	public void setTarget(File target) {
		this.target = target;
	}

	/**
	 * Sets both sides at once; use setSourceContentType or setTargetContentType to make them
	 * differ.
	 */
	public void setContentType(String contentType) {
		setSourceContentType(contentType);
		setTargetContentType(contentType);
	}

	public String getSourceContentType() {
		return sourceContentType;
	}

	public void setSourceContentType(String contentType) {
		sourceContentType = contentType;
	}

	public String getTargetContentType() {
		return targetContentType;
	}

	public void setTargetContentType(String contentType) {
		targetContentType = contentType;
	}

	public void setCharset(String charset) {
		setSourceCharset(charset);
		setTargetCharset(charset);
	}

	public String getSourceCharset() {
		return sourceCharset;
	}

	public void setSourceCharset(String charset) {
		this.sourceCharset = charset;
	}

	public String getTargetCharset() {
		return targetCharset;
	}

	public void setTargetCharset(String charset) {
		this.targetCharset = charset;
	}

	/**
	 * Adds to the source list and then the target list; each rejects a type it already holds with
	 * IllegalArgumentException.
	 */
	public void addProtocolType(String protocolType) {
		addSourceProtocolType(protocolType);
		addTargetProtocolType(protocolType);
	}

	public void removeProtocolType(String protocolType) {
		removeSourceProtocolType(protocolType);
		removeTargetProtocolType(protocolType);
	}

	public void clearProtocolTypes() {
		clearSourceProtocolTypes();
		clearTargetProtocolTypes();
	}

	/**
	 * A null list gives null for any index; on a non-null list an index out of range throws from
	 * List.get.
	 */
	public String getSourceProtocolType(int index) {
		return (sourceProtocolTypes == null) ? null : (String) sourceProtocolTypes.get(index);
	}

	public void addSourceProtocolType(String protocolType) {
		if (sourceProtocolTypes == null) {
			sourceProtocolTypes = new ArrayList();
		}
		if (sourceProtocolTypes.contains(protocolType)) {
			throw new IllegalArgumentException("Duplicate protocol type: " + protocolType);
		}
		sourceProtocolTypes.add(protocolType);
	}

	public void removeSourceProtocolType(int index) {
		sourceProtocolTypes.remove(index);
	}

	/**
	 * Removes by value; nothing happens when the list is null or lacks the value.
	 */
	public void removeSourceProtocolType(String protocolType) {
		if (sourceProtocolTypes != null) {
			sourceProtocolTypes.remove(protocolType);
		}
	}

	public boolean containsSourceProtocolType(String protocolType) {
		return (sourceProtocolTypes == null) ? false : sourceProtocolTypes.contains(protocolType);
	}

	public void clearSourceProtocolTypes() {
		// Clears only a list that has entries, so a list that was never created stays null.
		if (getSourceProtocolTypeCount() > 0) {
			sourceProtocolTypes.clear();
		}
	}

	public int getSourceProtocolTypeCount() {
		return (sourceProtocolTypes == null) ? 0 : sourceProtocolTypes.size();
	}

	public String getTargetProtocolType(int index) {
		return (targetProtocolTypes == null) ? null : (String) targetProtocolTypes.get(index);
	}

	public void addTargetProtocolType(String protocolType) {
		if (targetProtocolTypes == null) {
			targetProtocolTypes = new ArrayList();
		}
		if (targetProtocolTypes.contains(protocolType)) {
			throw new IllegalArgumentException("Duplicate protocol type: " + protocolType);
		}
		targetProtocolTypes.add(protocolType);
	}

	public void removeTargetProtocolType(int index) {
		targetProtocolTypes.remove(index);
	}

	public void removeTargetProtocolType(String protocolType) {
		if (targetProtocolTypes != null) {
			targetProtocolTypes.remove(protocolType);
		}
	}

	public boolean containsTargetProtocolType(String protocolType) {
		return (targetProtocolTypes == null) ? false : targetProtocolTypes.contains(protocolType);
	}

	public void clearTargetProtocolTypes() {
		if (getTargetProtocolTypeCount() > 0) {
			targetProtocolTypes.clear();
		}
	}

	public int getTargetProtocolTypeCount() {
		return (targetProtocolTypes == null) ? 0 : targetProtocolTypes.size();
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Writes data to the target with the target content type, charset and protocol types,
	 * replacing any existing file contents, since FileOutputStream opens the file for overwrite.
	 */
	public void sendData(PlatformData data) throws PlatformException {
		if (log.isDebugEnabled()) {
			log.debug("Saving data: target=" + target + ", contentType=" + targetContentType + ", charset=" + targetCharset);
		}

		// The parent directories come first because FileOutputStream cannot open a file in a
		// directory that does not exist.
		makeParentDirs(target);

		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(target);
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not create FileOutputStream: target=" + target, e);
			}
			throw new PlatformException("Could not create FileOutputStream: target=" + target, e);
		} // try (create outputStream)

		try {
			PlatformResponse response = new PlatformResponse(outputStream);
			response.setContentType(getTargetCurrentContentType());
			response.setCharset(getTargetCurrentCharset());

			int count = getTargetProtocolTypeCount();
			for (int i = 0; i < count; i++) {
				response.addProtocolType(getTargetProtocolType(i));
			} // for

			response.setData(data);
			response.sendData();
		} catch (PlatformException e) {
			// The target path is added to the message and the original exception is kept as the
			// cause.
			throw new PlatformException("Saving file failed: target=" + target, e);
		} finally {
			// Closing failures are only logged, so they never replace the exception or result of
			// the send.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ioe) {
				if (log.isWarnEnabled()) {
					log.warn("Closing OutputStream failed: target=" + target, ioe);
				}
			}
		} // try (main)
	}

	/**
	 * Reads the source file with the source content type, charset and protocol types and returns
	 * the parsed data, or throws PlatformException with the source path on any failure to open or
	 * parse.
	 */
	public PlatformData receiveData() throws PlatformException {
		if (log.isDebugEnabled()) {
			log.debug("Loading data: source=" + source + ", contentType=" + sourceContentType + ", charset=" + sourceCharset);
		}

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(source);
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not create FileInputStream: source=" + source, e);
			}
			throw new PlatformException("Could not create FileInputStream: source=" + source, e);
		} // try (create inputStream)

		try {
			PlatformRequest request = new PlatformRequest(inputStream);
			request.setContentType(getSourceCurrentContentType());
			request.setCharset(getSourceCurrentCharset());

			int count = getSourceProtocolTypeCount();
			for (int i = 0; i < count; i++) {
				request.addProtocolType(getSourceProtocolType(i));
			} // for

			request.receiveData();
			return request.getData();
		} catch (PlatformException e) {
			throw new PlatformException("Loading file failed: source=" + source, e);
		} finally {
			// The input stream is closed whether parsing succeeded or not, and a failed close is
			// only logged.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ioe) {
				if (log.isWarnEnabled()) {
					log.warn("Closing InputStream failed: source=" + source, ioe);
				}
			}
			close();
		} // try (main)
	}

	public void close() {
	}

	/**
	 * Falls back to the default whenever StringUtils.isEmpty reports the stored value empty; the
	 * target version below works the same way.
	 */
	private String getSourceCurrentContentType() {
		String contentType = getSourceContentType();
		return (StringUtils.isEmpty(contentType)) ? getDefaultContentType() : contentType;
	}

	private String getTargetCurrentContentType() {
		String contentType = getTargetContentType();
		return (StringUtils.isEmpty(contentType)) ? getDefaultContentType() : contentType;
	}

	private String getSourceCurrentCharset() {
		String charset = getSourceCharset();
		return (StringUtils.isEmpty(charset)) ? getDefaultCharset() : charset;
	}

	private String getTargetCurrentCharset() {
		String charset = getTargetCharset();
		return (StringUtils.isEmpty(charset)) ? getDefaultCharset() : charset;
	}

	private String getDefaultContentType() {
		return "PlatformXml";
	}

	private String getDefaultCharset() {
		return "UTF-8";
	}

	private void makeParentDirs(File target) {
		// getParentFile is null for a bare file name such as "data.xml", and then nothing is
		// created.
		File parent = target.getParentFile();
		if ((parent != null) && (!parent.exists())) {
			if (log.isDebugEnabled()) {
				log.debug("Creating parent dir: file=" + target);
			}
			parent.mkdirs();
		}
	}

}
