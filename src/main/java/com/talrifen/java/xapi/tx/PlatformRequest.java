package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.data.PlatformData;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receives a whole PlatformData from a stream: the protocol decoders, then the deserializer of
 * the content type. The caller sets the content type, charset and protocol types of the input;
 * nothing is detected from the bytes. When the stream log is on, the received bytes also go to a
 * log file.
 */
public class PlatformRequest extends PlatformTransaction {
	private Log log = LogFactory.getLog(PlatformRequest.class);

	private InputStream in;
	private PlatformData data;
	private StreamLog streamLog = new StreamLog();
	private String streamLogPrefix;
	private String streamLogSuffix;

	public PlatformRequest(InputStream in) {
		super();
		this.in = in;
	}

	public PlatformData getData() {
		return data;
	}

	public void setStreamLogEnabled(boolean logEnabled) {
		streamLog.setLogEnabled(logEnabled);
	}

	public void setStreamLogDir(String logDir) {
		streamLog.setLogDir(logDir);
	}

	public void setStreamLogMaxSize(int logMaxSize) {
		streamLog.setLogMaxSize(logMaxSize);
	}

	public void setStreamLogPrefix(String prefix) {
		this.streamLogPrefix = prefix;
	}

	public void setStreamLogSuffix(String suffix) {
		this.streamLogSuffix = suffix;
	}

	/**
	 * Reads the data with the decoders in protocol-type order (with types A then B the input is
	 * read as B(A(in))), then ends the decoders. The stream stays open, except with PlatformXml:
	 * its SAX parse closes what it reads, and with it the decoders and the stream under them.
	 */
	public void receiveData() throws PlatformException {
		long startTime = System.currentTimeMillis();
		logStep("Receiving data: " + toSimpleString() + ", contentType=" + getContentType() + ", charset=" + getCharset(), ", startTime=" + startTime);

		if (in == null) {
			throw new PlatformException("InputStream is null");
		}

		String contentType = getCurrentContentType();
		DataDeserializer deserializer = DataSerializerFactory.getDeserializer(contentType);
		if (deserializer == null) {
			throw new PlatformException("Could not create DataDeserializer: " + contentType);
		}

		try {
			InputStream decoder;
			try {
				decoder = streamLog.logInputStream(in, streamLogPrefix, streamLogSuffix);
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("Could not create stream log", e);
				}
				throw new PlatformException("Could not create stream log", e);
			}

			int protocolTypeCount = getProtocolTypeCount();
			InputStream[] decoders = new InputStream[protocolTypeCount];
			for (int i = 0; i < protocolTypeCount; i++) {
				String protocolType = getProtocolType(i);
				decoder = ProtocolFilterFactory.getDecoder(protocolType, decoder);
				if (decoder == null) {
					throw new PlatformException(StringUtils.normalizeSpace("Could not create ProtocolDecoder: " + protocolType));
				}
				decoders[i] = decoder;
			}

			data = deserializer.readData(decoder, getDataTypeChanger(), getCurrentCharset());

			for (int i = protocolTypeCount - 1; i >= 0; i--) {
				((ProtocolDecoder) decoders[i]).end();
			}
		} finally {
			streamLog.closeLog();
		}

		long elapsedTime = System.currentTimeMillis() - startTime;
		logStep("Received data: " + toSimpleString() + ", elapsedTime=" + elapsedTime, "");
	}
}
