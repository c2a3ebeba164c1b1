package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.data.PlatformData;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Sends a whole PlatformData in one call: the serializer of the content type writes it through
 * the protocol encoders to the stream or writer. The license is checked before anything is
 * written.
 */
public class PlatformResponse extends PlatformTransaction {

	private OutputStream out;
	private Writer writer;
	private PlatformData data;

	public PlatformResponse(String contentType, String charset) {
		super(contentType, charset);
	}

	public PlatformResponse(PlatformRequest request) {
		this(request.getContentType(), request.getCharset());
		setCheckLicense(request.isCheckLicense());
	}

	public PlatformResponse(OutputStream out) {
		this(out, (String) null);
	}

	public PlatformResponse(OutputStream out, String contentType) {
		super(contentType, null);
		this.out = out;
	}

	public PlatformResponse(Writer writer, String contentType, String charset) {
		super(contentType, charset);
		this.writer = writer;
	}

	public PlatformResponse(Writer writer, PlatformRequest request) {
		this(writer, request.getContentType(), request.getCharset());
		setCheckLicense(request.isCheckLicense());
	}

	public PlatformData getData() {
		return data;
	}

	public void setData(PlatformData data) {
		this.data = data;
	}

	/**
	 * Checks the license, then writes the data with the serializer of the current content type
	 * through the protocol encoders, flushes, closes when platform.tx.PlatformResponse.ioclose is
	 * on, and ends the encoders from the outermost inward.
	 */
	public void sendData() throws PlatformException {
		// The license is checked before anything else, so an unlicensed call writes nothing.
		checkLicense();

		long startTime = System.currentTimeMillis();
		logStep("Sending data: " + toSimpleString() + ", contentType=" + getContentType() + ", charset=" + getCharset(), ", startTime=" + startTime);

		if (out == null && writer == null) {
			throw new PlatformException("OutputStream and Writer are null");
		}

		String contentType = getCurrentContentType();
		DataSerializer serializer = DataSerializerFactory.getSerializer(contentType);
		if (serializer == null) {
			throw new PlatformException("Could not create DataSerializer: " + contentType);
		}

		writeData(serializer);

		long elapsedTime = System.currentTimeMillis() - startTime;
		logStep("Sent data: " + toSimpleString() + ", elapsedTime=" + elapsedTime, "");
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

	/**
	 * Writes through the protocol encoders over the stream, or the writer when one was given.
	 */
	private void writeData(DataSerializer serializer) throws PlatformException {
		if (useOutputStream()) {
			OutputStream[] chain = createEncoders(getOutputStream());
			serializer.writeData(chain[chain.length - 1], getData(), getDataTypeChanger(), getCurrentCharset());
			endEncoders(chain);
		} else {
			Writer[] chain = createEncoders(getWriter());
			serializer.writeData(chain[chain.length - 1], getData(), getDataTypeChanger(), getCurrentCharset());
			endEncoders(chain);
		}
	}
}
