/*
 * Streams a platform response in parts rather than all at once. start writes the head,
 * sendVariable and sendDataSet each write one item as it arrives, and end writes the tail and then
 * flushes and ends the output. An integer index records the last step done, and each of these
 * calls checks it, so the order is head, any variables, any datasets, tail; any further start,
 * send or end after end throws PlatformException. On start a part serializer is picked by the
 * current content type and wired to the output stream or writer through one protocol encoder per
 * configured protocol type, and end unwinds that chain.
 */
package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.util.PlatformGlobals;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PartPlatformResponse extends PlatformTransaction {
	private Log log = LogFactory.getLog(PartPlatformResponse.class);

	/**
	 * Read from the global properties at each end, with a default of false; when true, the
	 * outermost encoder is closed after the flush and before the encoders are ended.
	 */
	private static final String IO_CLOSE_KEY = "platform.tx.PlatformResponse.ioclose";
	private static final String AUTO_DATA_CLEAR_KEY = "platform.tx.PartPlatformResponse.autodataclear";
	
	/**
	 * The phase values rise in call order, so a plain < or > test tells "not started yet" or
	 * "already past this phase"; INDEX_NAMES turns a value into text for error messages.
	 */
	private static final int INDEX_INIT = 0;
	private static final int INDEX_STARTED = 1;
	private static final int INDEX_HEAD = 2;
	private static final int INDEX_VARIABLE = 3;
	private static final int INDEX_DATASET = 4;
	private static final int INDEX_TAIL = 5;
	private static final int INDEX_ENDED = 6;
	private static final String[] INDEX_NAMES = new String[] {
			"INIT", "STARTED", "HEAD", "VARIABLE", "DATASET", "TAIL", "ENDED", "UNKNOWN"
	};
	private OutputStream out;
	private Writer writer;
	/**
	 * Read once per instance from a global property, with a default of true; while true, every
	 * DataSet passed to sendDataSet has its data cleared once it is written, so callers should not
	 * read that data afterwards.
	 */
	private boolean autoDataClear = PlatformGlobals.getBooleanProperty(AUTO_DATA_CLEAR_KEY, true);
	private int index;
	private long startTime;
	private PartDataSerializer serializer;
	private OutputStream[] streamEncoders;
	private OutputStream streamEncoder;
	private Writer[] writerEncoders;
	private Writer writerEncoder;

	public PartPlatformResponse() {
		super();
	}

	public PartPlatformResponse(String contentType) {
		this(contentType, null);
	}

	public PartPlatformResponse(String contentType, String charset) {
		super(contentType, charset);
	}

	/**
	 * Takes the content type, charset and license flag from the request, so the reply is built
	 * with the settings the request arrived with.
	 */
	public PartPlatformResponse(PlatformRequest request) {
		this(request.getContentType(), request.getCharset());
		setCheckLicense(request.isCheckLicense());
	}

	public PartPlatformResponse(OutputStream out) {
		this(out, (String) null);
	}

	public PartPlatformResponse(OutputStream out, String contentType) {
		this(out, contentType, null);
	}

	public PartPlatformResponse(OutputStream out, String contentType, String charset) {
		super(contentType, charset);
		this.out = out;
	}

	public PartPlatformResponse(OutputStream out, PlatformRequest request) {
		this(out, request.getContentType(), request.getCharset());
		setCheckLicense(request.isCheckLicense());
	}

	public PartPlatformResponse(Writer writer) {
		this(writer, (String) null);
	}

	public PartPlatformResponse(Writer writer, String contentType) {
		this(writer, contentType, null);
	}

	public PartPlatformResponse(Writer writer, String contentType, String charset) {
		super(contentType, charset);
		this.writer = writer;
	}

	public PartPlatformResponse(Writer writer, PlatformRequest request) {
		this(writer, request.getContentType(), request.getCharset());
		setCheckLicense(request.isCheckLicense());
	}

	public boolean isAutoDataClear() {
		return autoDataClear;
	}

	public void setAutoDataClear(boolean autoDataClear) {
		this.autoDataClear = autoDataClear;
	}

	/**
	 * Only a fresh instance (index INIT) may start. The license is checked and the destination
	 * verified before init, so no serializer or encoders are built when there is nowhere to write.
	 */
	public void start() throws PlatformException {
		if (getIndex() > INDEX_INIT) {
			throw new PlatformException("Sending data failed. command=start, index=" + getIndexName(getIndex()));
		}

		checkLicense();

		setStartTime(System.currentTimeMillis());

		if (isCurrentVerbose()) {
			if (log.isInfoEnabled()) {
				log.info(StringUtils.normalizeSpace("Sending data: " + this.toSimpleString() + ", contentType=" + getContentType() + ", charset=" + getCharset()));
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Sending data: " + this.toSimpleString() + ", contentType=" + getContentType() + ", charset=" + getCharset() + ", startTime=" + startTime));
			}
		}

		checkStream();

		init();
		// STARTED is set before the head is written: if writeHead throws, the index stays at 1, so
		// a later start, send or end fails. If init throws instead, the index is still 0 and start
		// may be tried again.
		setIndex(INDEX_STARTED);

		serializer.writeHead();
		setIndex(INDEX_HEAD);
	}

	/**
	 * end is allowed after the head, variables or datasets; called on a fresh instance it starts
	 * first, so a response with no items still gets both head and tail.
	 */
	public void end() throws PlatformException {
		if (getIndex() < INDEX_HEAD) {
			start();
		} else if (getIndex() > INDEX_DATASET) {
			throw new PlatformException("Sending data failed. command=end, index=" + getIndexName(getIndex()));
		}

		serializer.writeTail();
		setIndex(INDEX_TAIL);

		destroy();
		setIndex(INDEX_ENDED);

		long endTime = System.currentTimeMillis();
		// Measured from the time stored in start, e.g. start at 1000 ms and end at 1250 ms logs
		// elapsedTime=250.
		long elapsedTime = endTime - getStartTime();

		if (isCurrentVerbose()) {
			if (log.isInfoEnabled()) {
				log.info(StringUtils.normalizeSpace("Sent data: " + this.toSimpleString() + ", elapsedTime=" + elapsedTime));
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(StringUtils.normalizeSpace("Sent data: " + this.toSimpleString() + ", elapsedTime=" + elapsedTime + ", endTime=" + endTime));
			}
		}
	}

	/**
	 * Accepted only at HEAD or VARIABLE, so all variables must go out before the first dataset;
	 * once a dataset is sent (index 4) this throws. The null check comes after the implicit start,
	 * so a null variable on the first call still leaves the head written.
	 */
	public void sendVariable(Variable variable) throws PlatformException {
		if (getIndex() < INDEX_HEAD) {
			start();
		} else if (getIndex() > INDEX_VARIABLE) {
			throw new PlatformException("Sending data failed. command=variable, index=" + getIndexName(getIndex()));
		}

		if (variable == null) {
			throw new PlatformException("Variable is null");
		}

		serializer.writeVariable(variable);
		setIndex(INDEX_VARIABLE);
	}

	/**
	 * Accepted at any phase up to DATASET, so datasets may follow variables or each other. The
	 * data is cleared only after writeDataSet returns, so a failed write leaves it intact.
	 */
	public void sendDataSet(DataSet dataSet) throws PlatformException {
		if (getIndex() < INDEX_HEAD) {
			start();
		} else if (getIndex() > INDEX_DATASET) {
			throw new PlatformException("Sending data failed. command=dataset, index=" + getIndexName(getIndex()));
		}

		if (dataSet == null) {
			throw new PlatformException("DataSet is null");
		}

		serializer.writeDataSet(dataSet);

		if (isAutoDataClear()) {
			dataSet.clearData();
		}

		setIndex(INDEX_DATASET);
	}

	OutputStream getOutputStream() {
		return out;
	}

	void setOutputStream(OutputStream out) {
		this.out = out;
	}

	Writer getWriter() {
		return writer;
	}

	void setWriter(Writer writer) {
		this.writer = writer;
	}

	/**
	 * The writer wins when both are set; the stream is used only while no writer is present.
	 */
	boolean useOutputStream() {
		return (writer == null);
	}

	private void init() throws PlatformException {
		// The serializer is created first because the encoder setup that follows sets its charset,
		// data type changer and output on it.
		initSerializer();
		if (useOutputStream()) {
			initStreamEncoders(getOutputStream());
		} else {
			initWriterEncoders(getWriter());
		}
	}

	private void destroy() throws PlatformException {
		destroySerializer();
		if (useOutputStream()) {
			destroyStreamEncoders();
		} else {
			destroyWriterEncoders();
		}
	}

	private void initSerializer() throws PlatformException {
		String contentType = getCurrentContentType();
		// The factory picks the serializer by the current content type; a null result means that
		// type has no part serializer.
		PartDataSerializer newSerializer = DataSerializerFactory.getPartSerializer(contentType);

		if (newSerializer == null) {
			throw new PlatformException("Could not create PartDataSerializer: " + contentType);
		}

		serializer = newSerializer;
	}

	/**
	 * Builds the encoder chain from the inside out: each protocol type wraps the previous result,
	 * starting from the raw stream. With types A then B, encoders[0] is A around the stream,
	 * encoders[1] is B around A, and the serializer writes into B. With no types the array stays
	 * null and the serializer writes straight to the stream.
	 */
	private void initStreamEncoders(OutputStream outputStream) throws PlatformException {
		int protocolTypeCount = getProtocolTypeCount();
		OutputStream[] newEncoders = null;
		String protocolType = null;

		OutputStream newEncoder = outputStream;
		if (protocolTypeCount > 0) {
			newEncoders = new OutputStream[protocolTypeCount];

			for (int i = 0; i < protocolTypeCount; i++) {
				protocolType = getProtocolType(i);
				newEncoder = ProtocolFilterFactory.getEncoder(protocolType, newEncoder);
				newEncoders[i] = newEncoder;
				// The check follows the array store, and throwing here leaves the streamEncoders
				// and streamEncoder fields unchanged.
				if (newEncoder == null) {
					throw new PlatformException(StringUtils.normalizeSpace("Could not create ProtocolEncoder: " + protocolType));
				}
			}
		}

		streamEncoders = newEncoders;
		// The outermost encoder is kept on its own because destroyStreamEncoders flushes and
		// closes only that one.
		streamEncoder = newEncoder;

		serializer.setCharset(getCurrentCharset());
		serializer.setDataTypeChanger(getDataTypeChanger());
		serializer.setOutputStream(newEncoder);
	}

	/**
	 * Builds the same inside-out chain as initStreamEncoders, but from Writers; encoders[0] wraps
	 * the caller's writer and the serializer writes into the last one.
	 */
	private void initWriterEncoders(Writer writer) throws PlatformException {
		int protocolTypeCount = getProtocolTypeCount();
		Writer[] newEncoders = null;
		String protocolType = null;

		Writer newEncoder = writer;
		if (protocolTypeCount > 0) {
			newEncoders = new Writer[protocolTypeCount];

			for (int i = 0; i < protocolTypeCount; i++) {
				protocolType = getProtocolType(i);
				newEncoder = ProtocolFilterFactory.getEncoder(protocolType, newEncoder);
				newEncoders[i] = newEncoder;
				if (newEncoder == null) {
					throw new PlatformException(StringUtils.normalizeSpace("Could not create ProtocolEncoder: " + protocolType));
				}
			}
		}

		writerEncoders = newEncoders;
		writerEncoder = newEncoder;

		serializer.setCharset(getCurrentCharset());
		serializer.setDataTypeChanger(getDataTypeChanger());
		serializer.setWriter(newEncoder);
	}

	private void destroySerializer() throws PlatformException {
	}

	/**
	 * The outermost encoder is flushed so buffered bytes pass down the whole chain. Only after
	 * that are the encoders ended, from the outermost inward (index 0 is the one closest to the
	 * raw stream), so the tail of each still passes through the ones inside it. Every encoder in
	 * the array must implement ProtocolEncoder, or the cast fails.
	 */
	private void destroyStreamEncoders() throws PlatformException {
		int protocolTypeCount = getProtocolTypeCount();
		OutputStream[] endEncoders = streamEncoders;
		OutputStream endEncoder = streamEncoder;
		try {
			endEncoder.flush();
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Flushing OutputStream failed", e);
			}
			throw new PlatformException("Flushing OutputStream failed", e);
		}

		if (PlatformGlobals.getBooleanProperty(IO_CLOSE_KEY, false)) {
			try {
				endEncoder.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("Closing OutputStream failed", e);
				}
				throw new PlatformException("Closing OutputStream failed", e);
			}
		}

		// With no protocol types the array is null and this block is skipped; only the raw stream
		// was flushed.
		if (protocolTypeCount > 0) {
			for (int i = protocolTypeCount - 1; i >= 0; i--) {
				((ProtocolEncoder) endEncoders[i]).end();
				if (log.isDebugEnabled()) {
					log.debug(StringUtils.normalizeSpace("Ended ProtocolEncoder: encoders[" + i + "]=" + endEncoders[i]));
				}
			}
		}
	}

	/**
	 * Mirrors destroyStreamEncoders: flush, an optional close, then end each encoder from the
	 * outermost inward.
	 */
	private void destroyWriterEncoders() throws PlatformException {
		int protocolTypeCount = getProtocolTypeCount();
		Writer[] endEncoders = writerEncoders;
		Writer endEncoder = writerEncoder;

		try {
			endEncoder.flush();
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Flushing Writer failed", e);
			}
			throw new PlatformException("Flushing Writer failed", e);
		}

		if (PlatformGlobals.getBooleanProperty(IO_CLOSE_KEY, false)) {
			try {
				endEncoder.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("Closing Writer failed", e);
				}
				throw new PlatformException("Closing Writer failed", e);
			}
		}

		// Same reverse order as the stream version: encoders[count - 1], the one the serializer
		// wrote into, ends first.
		if (protocolTypeCount > 0) {
			for (int i = protocolTypeCount - 1; i >= 0; i--) {
				((ProtocolEncoder) endEncoders[i]).end();
				if (log.isDebugEnabled()) {
					log.debug(StringUtils.normalizeSpace("Ended ProtocolEncoder: encoders[" + i + "]=" + endEncoders[i]));
				}
			}
		}
	}

	private int getIndex() {
		return index;
	}

	private void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Turns a phase value from 0 to 6 into its name for the exception messages.
	 */
	private String getIndexName(int index) {
		int length = INDEX_NAMES.length;
		if (index >= 0 && index < length) {
			return INDEX_NAMES[index];
		}
		return INDEX_NAMES[length];
	}

	private long getStartTime() {
		return startTime;
	}

	private void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	private void checkStream() throws PlatformException {
		// Passes when either destination is set; init then chooses between them through
		// useOutputStream.
		if (out == null && writer == null) {
			throw new PlatformException("OutputStream and Writer are null");
		}
	}

}
