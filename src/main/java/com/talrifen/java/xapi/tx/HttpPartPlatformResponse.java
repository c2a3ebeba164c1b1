/*
 * Delivers part-based platform responses through a servlet HttpServletResponse, with the same
 * constructor and start flow as HttpJavaTypePlatformResponse. It differs in three ways: log
 * messages pass through whitespace normalization, carriage returns and line feeds are removed from
 * the content type before it is set, and an X-Content-Type-Options header is added. The stream is
 * taken from the HTTP response only if no writer or stream was supplied, and the superclass start
 * runs last.
 */
package com.talrifen.java.xapi.tx;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspWriter;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpPartPlatformResponse extends PartPlatformResponse {
	private Log log = LogFactory.getLog(HttpPartPlatformResponse.class);

	/**
	 * Set once by each constructor; start sets headers on it and, when needed, takes its writer or
	 * output stream.
	 */
	private HttpServletResponse httpRes;
	
	public HttpPartPlatformResponse(HttpServletResponse httpRes) {
		this(httpRes, (String)null);
	}

	public HttpPartPlatformResponse(HttpServletResponse httpRes, String contentType) {
		this(httpRes, contentType, null);
	}

	public HttpPartPlatformResponse(HttpServletResponse httpRes, String contentType, String charset) {
		super(contentType, charset);
		this.httpRes = httpRes;
	}

	public HttpPartPlatformResponse(HttpServletResponse httpRes, HttpServletRequest request) {
		this(httpRes);

		setCheckLicense(!isLocalRequest(request));
	}
	
	/**
	 * PlatformRequest를 파라미터로 하는 생성자.
	 * 
	 * @param httpRes
	 * @param platformRequest
	 */
	public HttpPartPlatformResponse(HttpServletResponse httpRes, PlatformRequest platformRequest) {
		// Leaves the license check setting as the superclass decides; only the request-based
		// constructors change it.
		super(platformRequest);
		this.httpRes = httpRes;
	}

	public HttpPartPlatformResponse(HttpServletResponse httpRes, Writer writer) {
		this(httpRes, writer, (String)null);
	}

	public HttpPartPlatformResponse(HttpServletResponse httpRes, Writer writer, String contentType) {
		this(httpRes, writer, contentType, null);
	}

	public HttpPartPlatformResponse(HttpServletResponse httpRes, Writer writer, String contentType, String charset) {
		super(writer, contentType, charset);
		this.httpRes = httpRes;
	}

	public HttpPartPlatformResponse(HttpServletResponse httpRes, Writer writer, HttpServletRequest request) {
		this(httpRes, writer);

		setCheckLicense(!isLocalRequest(request));
	}

	/**
	 * PlatformRequest를 파라미터로 하는 생성자.
	 * 
	 * @param httpRes
	 * @param writer
	 * @param platformRequest
	 */
	public HttpPartPlatformResponse(HttpServletResponse httpRes, Writer writer, PlatformRequest platformRequest) {
		super(writer, platformRequest);
		this.httpRes = httpRes;
	}

	@Override
	public void start() throws PlatformException {
		if (isCurrentVerbose()) {
			// normalizeSpace trims and collapses runs of whitespace, including line breaks, into
			// single spaces, so each message stays on one log line.
			if (log.isInfoEnabled()) log.info(StringUtils.normalizeSpace("Sending data to HTTP: " + toSimpleString())); //$NON-NLS-1$
		} else {
			if (log.isDebugEnabled()) log.debug(StringUtils.normalizeSpace("Sending data to HTTP: " + toSimpleString())); //$NON-NLS-1$
		}
		
		// Computed before any stream is obtained, because the writer's encoding follows the
		// content type set first.
		String httpContentType = getHttpContentType();
		String charset = getCurrentCharset();
		if (log.isDebugEnabled()) {
			log.debug(StringUtils.normalizeSpace("Sending data: httpContentType=" + httpContentType + ", charset=" + charset)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Strip CR/LF to prevent HTTP response splitting
		httpRes.setContentType(httpContentType.replaceAll("[\\r\\n]", "")); //$NON-NLS-1$ //$NON-NLS-2$
		// Keep the browser from sniffing a different content type
		httpRes.setHeader("X-Content-Type-Options", "nosniff"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Obtain the HTTP stream only when none was given
		if (getOutputStream() == null && getWriter() == null) {
			// A character writer is chosen only for PlatformXml, MiXml or PlatformHtml with no
			// protocol types; every other case writes bytes through the output stream.
			if(isCharStream()) {
				try {
					setWriter(httpRes.getWriter());
				} catch (IOException ioe) {
					if(log.isErrorEnabled()) {
						log.error("Could not get HTTP Writer", ioe); //$NON-NLS-1$
					}
					throw new PlatformException("Could not get HTTP Writer", ioe); //$NON-NLS-1$
				}
			} else {
				try {
					setOutputStream(httpRes.getOutputStream());
				} catch(IOException ioe) {
					if(log.isErrorEnabled()) {
						log.error("Could not get HTTP OutputStream", ioe); //$NON-NLS-1$
					}
					throw new PlatformException("Could not get HTTP OutputStream", ioe); //$NON-NLS-1$
				}
			}
		}

		// A JspWriter may already hold page output; clearing it keeps that text out of the
		// response. This is not done when the output stream is in use.
		if (!useOutputStream() && getWriter() instanceof JspWriter) {
			try {
				((JspWriter) getWriter()).clearBuffer();
			} catch (IOException ioe) {
				if (log.isErrorEnabled()) {
					log.error("Could not clear JSP Buffer", ioe); //$NON-NLS-1$
				}
				throw new PlatformException("Could not clear JSP Buffer", ioe); //$NON-NLS-1$
			}
		}

		// Must come after the stream or writer is set, since the superclass writes through
		// whichever one is present.
		super.start();
	}

	/**
	 * Derived on each call from the current content type and charset, so changes made before start
	 * are reflected.
	 */
	String getHttpContentType() {
		return PlatformUtils.getHttpContentType(getCurrentContentType(), getCurrentCharset());
	}

	/**
	 * A null or empty remote address, or one InetAddress cannot resolve, counts as non-local.
	 */
	private boolean isLocalRequest(HttpServletRequest request) {
		String remoteAddr = request.getRemoteAddr();
		if (remoteAddr == null || remoteAddr.length() == 0) {
			return false;
		}
		try {
			return InetAddress.getByName(remoteAddr).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * Any protocol type forces the byte stream, even for the text content types.
	 */
	private boolean isCharStream() {
		if(getProtocolTypeCount() == 0) {
			String curContentType = this.getCurrentContentType();
			if("PlatformXml".equals(curContentType) //$NON-NLS-1$
					|| "MiXml".equals(curContentType) //$NON-NLS-1$
					|| "PlatformHtml".equals(curContentType)) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}
}
