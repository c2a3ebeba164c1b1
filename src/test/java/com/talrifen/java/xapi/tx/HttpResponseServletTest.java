/*
 * Starts one Jetty server on a loopback port with a javax context and a jakarta context, each
 * mapping every path to one servlet. The servlet picks a response class and constructor from the
 * path info, sends TxSample data, and stores any PlatformException in CAUGHT. The key is the same
 * context path, path info and query string that the test puts in its URL. Each test then checks
 * what the client received against what CAUGHT holds for that path. The server is started once
 * before all tests and stopped after them.
 */
package com.talrifen.java.xapi.tx;

import static com.talrifen.java.xapi.tx.TxSample.NAME;
import static com.talrifen.java.xapi.tx.TxSample.assertNoLicense;
import static com.talrifen.java.xapi.tx.TxSample.assertSample;
import static com.talrifen.java.xapi.tx.TxSample.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrifen.java.xapi.data.PlatformData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The three servlet responses in a real container on 127.0.0.1: HttpPlatformResponse in a
 * javax.servlet context, HttpPartPlatformResponse and HttpJavaTypePlatformResponse in a
 * jakarta.servlet context, read back by PlatformHttpClient. The servlets build them with their
 * request, so a local call goes behind the license check by the constructors' own rule.
 */
class HttpResponseServletTest {

	/** What each servlet path caught from the response, for the test to look at. */
	static final Map<String, Throwable> CAUGHT = new ConcurrentHashMap<>();

	/**
	 * Shared by every test. The connector is given no port, so base is only known after start,
	 * from the port the connector actually bound.
	 */
	static Server server;
	static String base;

	@BeforeAll
	static void startServer() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		org.eclipse.jetty.ee8.servlet.ServletContextHandler javax = new org.eclipse.jetty.ee8.servlet.ServletContextHandler();
		javax.setContextPath("/javax");
		javax.addServlet(new org.eclipse.jetty.ee8.servlet.ServletHolder(new JavaxServlet()), "/*");
		org.eclipse.jetty.ee10.servlet.ServletContextHandler jakarta = new org.eclipse.jetty.ee10.servlet.ServletContextHandler();
		jakarta.setContextPath("/jakarta");
		jakarta.addServlet(new org.eclipse.jetty.ee10.servlet.ServletHolder(new JakartaServlet()), "/*");
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		// The ee8 context is added through get(), while the ee10 context is added as it is.
		contexts.addHandler(javax.get());
		contexts.addHandler(jakarta);
		server.setHandler(contexts);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	@ParameterizedTest
	@CsvSource({ "whole,PlatformXml,", "whole,PlatformBinary,PlatformZlib", "part,PlatformXml,", "part,PlatformBinary,PlatformZlib",
			"java,PlatformXml,", "java,PlatformBinary,PlatformZlib" })
	void clientReadsEachResponseWhole(String kind, String contentType, String protocolType) throws Exception {
		// Only "whole" is served by the javax context. "part" and "java" go to jakarta, where a
		// path ending in "/part" picks the part response and any other path picks the Java-type
		// response.
		String context = "whole".equals(kind) ? "/javax/" : "/jakarta/";
		// Built like the servlets' path(), so it is the CAUGHT key; for example
		// "/javax/whole?type=PlatformXml". An empty third CSV value arrives as null, so no
		// protocol is added.
		String path = context + kind + "?type=" + contentType + (protocolType == null ? "" : "&protocol=" + protocolType);
		PlatformHttpClient client = new PlatformHttpClient(base + path, contentType);
		if (protocolType != null) {
			client.addProtocolType(protocolType);
		}
		assertSample(client.receiveData());

		// Spaces are removed and the text lowercased, so "text/xml; charset=UTF-8" compares as
		// "text/xml;charset=utf-8".
		String httpContentType = client.getResponseHeaderValue("Content-Type").replace(" ", "").toLowerCase();
		assertEquals("PlatformXml".equals(contentType) ? "text/xml;charset=utf-8" : "application/octet-stream", httpContentType);
		assertEquals("java".equals(kind) ? null : "nosniff", client.getResponseHeaderValue("X-Content-Type-Options"));
		if ("whole".equals(kind)) {
			// The javax servlet calls sendData twice. The first call delivered what the client
			// just read; the second must fail with this message.
			assertEquals("sendData() has already been called", CAUGHT.get(path).getMessage());
		}
	}

	@Test
	void servletAnswersPostedData() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The echo servlet reads this body as the type in the query and sends the same data back.
		// It names no protocol type, so the reply is read as plain PlatformBinary.
		DataSerializerFactory.getSerializer("PlatformBinary").writeData(body, sample(), null, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/javax/echo?type=PlatformBinary").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toByteArray());
		}
		try (InputStream in = connection.getInputStream()) {
			PlatformRequest request = new PlatformRequest(in);
			request.setContentType("PlatformBinary");
			request.receiveData();
			assertSample(request.getData());
		}
	}

	@Test
	void javaTypeResponseRefusesCallsOutOfOrder() throws Exception {
		// Given no servlet request, this response has its license check switched off by hand.
		JavaTypePlatformResponse response = new JavaTypePlatformResponse(new ByteArrayOutputStream(), "PlatformBinary");
		response.setCheckLicense(false);
		response.sendDataSet("ds");
		// A row before any column header is refused.
		assertThrows(PlatformException.class, () -> response.sendDataSetRow(new Object[] { "a" }));
		response.sendDataSetHeader("id", 3, 4);
		// A variable after a dataset has begun is refused.
		assertThrows(PlatformException.class, () -> response.sendVariable("name", 2, NAME));
		response.end();
		// A second end() is refused.
		assertThrows(PlatformException.class, () -> response.end());
	}

	@ParameterizedTest
	@ValueSource(strings = { "/javax/nolicense", "/javax/remote", "/jakarta/nolicense/part", "/jakarta/nolicense/java" })
	void responseWithLicenseFlagOnRefusesAndWritesNothing(String path) throws Exception {
		// "nolicense" responses are built without the request, and "remote" gets a request that
		// reports a non-local server name. The test expects each one to refuse and write an empty
		// body.
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		try (InputStream in = connection.getInputStream()) {
			assertEquals(0, in.readAllBytes().length);
		}
		// These paths have no query, so the key is the context path plus path info.
		assertNoLicense(CAUGHT.get(path));
	}

	private static String path(String contextPath, String pathInfo, String query) {
		return contextPath + pathInfo + (query == null ? "" : "?" + query);
	}

	/** Answers with HttpPlatformResponse (javax.servlet). */
	static class JavaxServlet extends javax.servlet.http.HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res) throws IOException {
			String path = path(req.getContextPath(), req.getPathInfo(), req.getQueryString());
			HttpPlatformResponse response;
			if ("/whole".equals(req.getPathInfo())) {
				response = new HttpPlatformResponse(res, req);
				response.setContentType(req.getParameter("type"));
				if (req.getParameter("protocol") != null) {
					response.addProtocolType(req.getParameter("protocol"));
				}
			} else if ("/remote".equals(req.getPathInfo())) {
				// Only getServerName is overridden, so the response sees a request for a non-local
				// host.
				response = new HttpPlatformResponse(res, new javax.servlet.http.HttpServletRequestWrapper(req) {
					public String getServerName() {
						return "www.example.org";
					}
				});
			} else {
				// No request is given, so the response has nothing to judge a local call by.
				response = new HttpPlatformResponse(res);
			}
			response.setData(sample());
			try {
				response.sendData();
				// On the paths that succeed this second call always throws. On refused paths the
				// first call throws, and this one is never reached.
				response.sendData();
			} catch (PlatformException e) {
				CAUGHT.put(path, e);
			}
		}

		protected void doPost(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res) throws javax.servlet.ServletException, IOException {
			try {
				// Reads the posted body as the type named in the query, then answers with the same
				// content type and data.
				PlatformRequest request = new PlatformRequest(req.getInputStream());
				request.setContentType(req.getParameter("type"));
				request.receiveData();
				HttpPlatformResponse response = new HttpPlatformResponse(res, req);
				response.setContentType(request.getContentType());
				response.setData(request.getData());
				response.sendData();
			} catch (PlatformException e) {
				throw new javax.servlet.ServletException(e);
			}
		}
	}

	/** Answers part by part with HttpPartPlatformResponse or HttpJavaTypePlatformResponse (jakarta.servlet). */
	static class JakartaServlet extends jakarta.servlet.http.HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void doGet(jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse res) {
			String path = path(req.getContextPath(), req.getPathInfo(), req.getQueryString());
			// A path info of "/nolicense/part" is both not local and a part response.
			boolean local = !req.getPathInfo().startsWith("/nolicense");
			try {
				if (req.getPathInfo().endsWith("/part")) {
					HttpPartPlatformResponse response = local ? new HttpPartPlatformResponse(res, req) : new HttpPartPlatformResponse(res);
					setUp(response, req);
					PlatformData data = sample();
					response.sendVariable(data.getVariableList().get("name"));
					response.sendVariable(data.getVariableList().get("count"));
					response.sendDataSet(data.getDataSetList().get(0));
					response.end();
				} else {
					HttpJavaTypePlatformResponse response = local ? new HttpJavaTypePlatformResponse(res, req) : new HttpJavaTypePlatformResponse(res);
					setUp(response, req);
					response.sendVariable("name", 2, NAME);
					response.sendVariable("count", 3, Integer.valueOf(3));
					response.sendDataSet("ds");
					response.sendDataSetHeader("id", 3, 4);
					response.sendDataSetHeader("label", 2, 32);
					response.sendDataSetRow(new Object[] { Integer.valueOf(1), "a" });
					// The id comes as the string "2" in a column declared as type 3, next to a
					// non-ASCII label.
					response.sendDataSetRow(new Object[] { "2", "나" });
					response.end();
				}
			} catch (PlatformException e) {
				CAUGHT.put(path, e);
			}
		}

		/**
		 * Only parameters present in the query are applied, so the "nolicense" paths, which have
		 * no query, keep the response's defaults.
		 */
		private static void setUp(PlatformTransaction response, jakarta.servlet.http.HttpServletRequest req) {
			if (req.getParameter("type") != null) {
				response.setContentType(req.getParameter("type"));
			}
			if (req.getParameter("protocol") != null) {
				response.addProtocolType(req.getParameter("protocol"));
			}
		}
	}
}
