package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.tx.impl.PlatformBinaryJavaTypeDataSerializer;
import com.talrifen.java.xapi.tx.impl.PlatformXmlJavaTypeDataSerializer;

import java.io.Closeable;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Streams plain Java values part by part, as PartPlatformResponse streams data objects: start
 * (license check first), variables, then for each DataSet its name, headers and rows, then end.
 * The serializer is picked by content type (PlatformXml or PlatformBinary) and converts the
 * values with the data converter, DefaultJavaTypeDataConverter unless one is set.
 */
public class JavaTypePlatformResponse extends PlatformTransaction {

	private static final int INDEX_INIT = 0;
	private static final int INDEX_STARTED = 1;
	private static final int INDEX_HEAD = 2;
	private static final int INDEX_VARIABLE = 3;
	private static final int INDEX_DATASET = 4;
	private static final int INDEX_HEADER = 5;
	private static final int INDEX_ROW = 6;
	private static final int INDEX_TAIL = 7;
	private static final int INDEX_ENDED = 8;
	private static final String[] INDEX_NAMES = new String[] {
			"INIT", "STARTED", "HEAD", "VARIABLE", "DATASET", "HEADER", "ROW", "TAIL", "ENDED", "UNKNOWN"
	};
	private OutputStream out;
	private Writer writer;
	private JavaTypeDataConverter dataConverter;
	private int index;
	private long startTime;
	private JavaTypeDataSerializer serializer;
	private Closeable[] encoders;

	public JavaTypePlatformResponse(String contentType, String charset) {
		super(contentType, charset);
	}

	public JavaTypePlatformResponse(PlatformRequest request) {
		this(request.getContentType(), request.getCharset());
		setCheckLicense(request.isCheckLicense());
	}

	public JavaTypePlatformResponse(OutputStream out, String contentType) {
		super(contentType, null);
		this.out = out;
	}

	public JavaTypePlatformResponse(Writer writer, String contentType, String charset) {
		super(contentType, charset);
		this.writer = writer;
	}

	public JavaTypePlatformResponse(Writer writer, PlatformRequest request) {
		this(writer, request.getContentType(), request.getCharset());
		setCheckLicense(request.isCheckLicense());
	}

	/**
	 * DefaultJavaTypeDataConverter unless one was set.
	 */
	public JavaTypeDataConverter getDataConverter() {
		if (dataConverter == null) {
			dataConverter = new DefaultJavaTypeDataConverter();
		}
		return dataConverter;
	}

	public void setDataConverter(JavaTypeDataConverter dataConverter) {
		this.dataConverter = dataConverter;
	}

	/**
	 * Only a fresh response may start; any later state throws.
	 */
	public void start() throws PlatformException {
		if (getIndex() > INDEX_INIT) {
			throw new PlatformException("Sending data failed. command=start, index=" + getIndexName(getIndex()));
		}

		// The license is checked before the stream check and before anything is written, so an
		// unlicensed call produces no output.
		checkLicense();

		startTime = System.currentTimeMillis();

		logStep("Sending data: " + this.toSimpleString() + ", contentType=" + getContentType() + ", charset=" + getCharset(), ", startTime=" + startTime);

		if (out == null && writer == null) {
			throw new PlatformException("OutputStream and Writer are null");
		}

		initSerializer();
		initEncoders();
		setIndex(INDEX_STARTED);

		serializer.writeHead();
		setIndex(INDEX_HEAD);
	}

	/**
	 * Writes the tail and ends the encoders. After it returns, every further call throws.
	 */
	public void end() throws PlatformException {
		if (getIndex() < INDEX_HEAD) {
			start();
		} else if (getIndex() > INDEX_ROW) {
			throw new PlatformException("Sending data failed. command=end, index=" + getIndexName(getIndex()));
		}

		serializer.writeTail();
		setIndex(INDEX_TAIL);

		endEncoders(encoders);
		setIndex(INDEX_ENDED);

		long elapsedTime = System.currentTimeMillis() - startTime;
		logStep("Sent data: " + this.toSimpleString() + ", elapsedTime=" + elapsedTime, "");
	}

	/**
	 * Variables must all come before the first DataSet.
	 */
	public void sendVariable(String name, int type, Object value) throws PlatformException {
		if (getIndex() < INDEX_HEAD) {
			start();
		} else if (getIndex() > INDEX_VARIABLE) {
			throw new PlatformException("Sending data failed. command=variable, index=" + getIndexName(getIndex()));
		}

		serializer.writeVariable(name, type, value);
		setIndex(INDEX_VARIABLE);
	}

	/**
	 * Starts a DataSet; the one before it, if any, is closed.
	 */
	public void sendDataSet(String name) throws PlatformException {
		if (getIndex() < INDEX_HEAD) {
			start();
		} else if (getIndex() > INDEX_ROW) {
			throw new PlatformException("Sending data failed. command=dataset, index=" + getIndexName(getIndex()));
		}

		serializer.writeDataSet(name);
		setIndex(INDEX_DATASET);
	}

	/**
	 * Headers follow sendDataSet and come before the first row of that DataSet.
	 */
	public void sendDataSetHeader(String name, int type, int size) throws PlatformException {
		checkHeader("header");
		serializer.writeDataSetHeader(name, type, size);
		setIndex(INDEX_HEADER);
	}

	public void sendDataSetConstantHeader(String name, int type, int size, Object value) throws PlatformException {
		checkHeader("constantheader");
		serializer.writeDataSetConstantHeader(name, type, size, value);
		setIndex(INDEX_HEADER);
	}

	/**
	 * The values are in the order of the headers; rows follow at least one header.
	 */
	public void sendDataSetRow(Object[] values) throws PlatformException {
		if (getIndex() != INDEX_HEADER && getIndex() != INDEX_ROW) {
			throw new PlatformException("Sending data failed. command=row, index=" + getIndexName(getIndex()));
		}
		if (values == null) {
			throw new PlatformException("Row is null");
		}

		serializer.writeDataSetRow(values);
		setIndex(INDEX_ROW);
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
	 * The writer takes priority: if both a stream and a writer were supplied, only the writer is
	 * used.
	 */
	boolean useOutputStream() {
		return (writer == null);
	}

	private void checkHeader(String command) throws PlatformException {
		if (getIndex() != INDEX_DATASET && getIndex() != INDEX_HEADER) {
			throw new PlatformException("Sending data failed. command=" + command + ", index=" + getIndexName(getIndex()));
		}
	}

	/**
	 * No factory entry exists for these serializers, so the content type is mapped here.
	 */
	private void initSerializer() throws PlatformException {
		String contentType = getCurrentContentType();
		if (PlatformType.CONTENT_TYPE_XML.equals(contentType)) {
			serializer = new PlatformXmlJavaTypeDataSerializer();
		} else if (PlatformType.CONTENT_TYPE_BINARY.equals(contentType)) {
			serializer = new PlatformBinaryJavaTypeDataSerializer();
		} else {
			throw new PlatformException("Could not create JavaTypeDataSerializer: " + contentType);
		}
	}

	/**
	 * Sets the serializer up to write through the protocol encoders over the stream, or the
	 * writer when one was given.
	 */
	private void initEncoders() throws PlatformException {
		serializer.setCharset(getCurrentCharset());
		serializer.setDataConverter(getDataConverter());
		if (useOutputStream()) {
			OutputStream[] chain = createEncoders(getOutputStream());
			serializer.setOutputStream(chain[chain.length - 1]);
			encoders = chain;
		} else {
			Writer[] chain = createEncoders(getWriter());
			serializer.setWriter(chain[chain.length - 1]);
			encoders = chain;
		}
	}

	private int getIndex() {
		return index;
	}

	private void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Maps a state index to its label for error messages.
	 */
	private String getIndexName(int index) {
		if (index >= 0 && index < INDEX_NAMES.length) {
			return INDEX_NAMES[index];
		}
		return INDEX_NAMES[INDEX_NAMES.length - 1];
	}
}
