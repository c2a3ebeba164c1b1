package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.license.InvalidLicenseException;
import com.talrifen.java.xapi.license.License;
import com.talrifen.java.xapi.util.PlatformGlobals;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common base of the requests and responses: the content type and charset (PlatformXml and UTF-8
 * when unset), the protocol types in the order they were added, the data type changer, the verbose
 * flag and the license check. The license is checked unless the code's own constructors turn the
 * flag off.
 */
public class PlatformTransaction {
	private Log log = LogFactory.getLog(PlatformTransaction.class);

	private String contentType;
	private String charset;
	private List protocolTypes;
	private DataTypeChanger dataTypeChanger;
	private boolean verbose;
	private boolean checkLicense = true;

	public PlatformTransaction() {
		super();
	}

	public PlatformTransaction(String contentType, String charset) {
		super();
		this.contentType = contentType;
		this.charset = charset;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * A null or empty content type falls back to PlatformXml.
	 */
	public String getCurrentContentType() {
		return StringUtils.isBlank(contentType) ? PlatformType.DEFAULT_CONTENT_TYPE : contentType;
	}

	/**
	 * A null or empty charset falls back to UTF-8.
	 */
	public String getCurrentCharset() {
		return StringUtils.isBlank(charset) ? PlatformType.DEFAULT_CHAR_SET : charset;
	}

	/**
	 * Returns null when no type was ever added. Otherwise an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public String getProtocolType(int index) {
		return (protocolTypes == null) ? null : (String) protocolTypes.get(index);
	}

	/**
	 * The types are applied in the order they were added. Adding the same type twice throws
	 * IllegalArgumentException.
	 */
	public void addProtocolType(String protocolType) {
		if (protocolTypes == null) {
			protocolTypes = new ArrayList();
		}
		if (protocolTypes.contains(protocolType)) {
			throw new IllegalArgumentException("Duplicate protocol type: " + protocolType);
		}
		protocolTypes.add(protocolType);
	}

	public int getProtocolTypeCount() {
		return (protocolTypes == null) ? 0 : protocolTypes.size();
	}

	public DataTypeChanger getDataTypeChanger() {
		return dataTypeChanger;
	}

	public void setDataTypeChanger(DataTypeChanger dataTypeChanger) {
		this.dataTypeChanger = dataTypeChanger;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Verbose logging goes to info level, otherwise to debug level.
	 */
	public boolean isCurrentVerbose() {
		return isVerbose();
	}

	public boolean isCheckLicense() {
		return checkLicense;
	}

	public void setCheckLicense(boolean checkLicense) {
		this.checkLicense = checkLicense;
	}

	/**
	 * When the flag is on, loads the server license and fails unless it is there, valid and in
	 * its time. The responses call this before they write anything.
	 */
	protected void checkLicense() throws PlatformException {
		if (!isCheckLicense()) {
			return;
		}

		License license = null;
		try {
			license = License.getInstance(License.TYPE_SERVER);
		} catch (InvalidLicenseException e) {
			if (log.isErrorEnabled()) {
				log.error("Invalid license: " + toSimpleString(), e);
			}
			throw new PlatformException("Invalid license: " + e.getMessage(), e);
		}

		if (license == null || !license.isValidTime()) {
			if (log.isErrorEnabled()) {
				log.error("License is not valid at this time: " + toSimpleString());
			}
			throw new PlatformException("License is not valid at this time");
		}
	}

	/**
	 * The stream followed by the encoders of the protocol types in the order they were added: with
	 * A then B it is { out, A(out), B(A(out)) }. The last element is the one to write into.
	 */
	OutputStream[] createEncoders(OutputStream out) throws PlatformException {
		OutputStream[] chain = new OutputStream[getProtocolTypeCount() + 1];
		chain[0] = out;
		for (int i = 1; i < chain.length; i++) {
			chain[i] = ProtocolFilterFactory.getEncoder(getProtocolType(i - 1), chain[i - 1]);
			checkEncoder(chain[i], i - 1);
		}
		return chain;
	}

	/**
	 * The same over a Writer. Only byte encoders are registered, so any protocol type fails here.
	 */
	Writer[] createEncoders(Writer writer) throws PlatformException {
		Writer[] chain = new Writer[getProtocolTypeCount() + 1];
		chain[0] = writer;
		for (int i = 1; i < chain.length; i++) {
			chain[i] = ProtocolFilterFactory.getEncoder(getProtocolType(i - 1), chain[i - 1]);
			checkEncoder(chain[i], i - 1);
		}
		return chain;
	}

	/**
	 * Flushes the outermost element of a chain from createEncoders, closes it when
	 * platform.tx.PlatformResponse.ioclose is on, then ends the encoders from the outermost inward,
	 * so the tail of each still passes through the ones inside it.
	 */
	void endEncoders(Closeable[] chain) throws PlatformException {
		Closeable outermost = chain[chain.length - 1];
		try {
			((Flushable) outermost).flush();
			if (PlatformGlobals.getBooleanProperty("platform.tx.PlatformResponse.ioclose", false)) {
				outermost.close();
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Flushing or closing the output failed: " + toSimpleString(), e);
			}
			throw new PlatformException("Flushing or closing the output failed", e);
		}
		for (int i = chain.length - 1; i > 0; i--) {
			((ProtocolEncoder) chain[i]).end();
		}
	}

	/**
	 * Logs at info level when verbose, otherwise at debug level with the detail added.
	 */
	void logStep(String message, String debugDetail) {
		if (isCurrentVerbose()) {
			if (log.isInfoEnabled()) {
				log.info(StringUtils.normalizeSpace(message));
			}
		} else if (log.isDebugEnabled()) {
			log.debug(StringUtils.normalizeSpace(message + debugDetail));
		}
	}

	private void checkEncoder(Object encoder, int index) throws PlatformException {
		if (encoder == null) {
			throw new PlatformException("Could not create ProtocolEncoder: " + getProtocolType(index));
		}
	}

	/**
	 * Returns the class name without its package plus the hex hash code, which tells instances
	 * apart in logs.
	 */
	String toSimpleString() {
		String className = this.getClass().getName();
		int index = className.lastIndexOf('.');
		return className.substring(index + 1) + '@' + Integer.toHexString(hashCode());
	}
}
