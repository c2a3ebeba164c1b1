/*
 * Drives whole transactions over files, a local HttpServer and in-memory buffers. Each test writes
 * bytes with a response class and reads them back with a client or a PlatformRequest, so a test
 * passes only when writer and reader agree on content type and protocol. TxSample supplies the
 * shared data and its check. The tests also pin down call-order rules: part responses, the stream
 * log, and retries after an HTTP error.
 */
package com.talrifen.java.xapi.tx;

import static com.talrifen.java.xapi.tx.TxSample.assertNoLicense;
import static com.talrifen.java.xapi.tx.TxSample.assertSample;
import static com.talrifen.java.xapi.tx.TxSample.sample;
import static com.talrifen.java.xapi.tx.TxSample.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.data.Variable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Sending and receiving PlatformData as a user does: the clients, PlatformResponse and
 * PlatformRequest, PartPlatformResponse and the stream log. There is no license file here, so
 * everything that sends goes behind the check through the code's own setCheckLicense(false).
 */
class PlatformTransactionTest {

	/**
	 * JUnit makes a fresh directory for each test method, so the xapi_http_ log listing below sees
	 * only that test's files.
	 */
	@TempDir
	File dir;

	@Test
	void clientsRefuseWithoutLicenseBeforeWritingAByte() throws Exception {
		File target = new File(dir, "data.xml");
		// The cause chain must hold an InvalidLicenseException. A PlatformException raised for any
		// other reason fails in assertNoLicense.
		PlatformException e = assertThrows(PlatformException.class, () -> new PlatformFileClient(target).sendData(sample()));
		assertNoLicense(e);
		// length() returns 0 both for an empty file and for one that was never made, so this holds
		// either way.
		assertEquals(0, target.length());

		// Port 0 lets the system choose a free port, which getAddress().getPort() then reads back.
		// No context is registered, so any request that did get through would receive a 404 rather
		// than data.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		try {
			PlatformHttpClient client = new PlatformHttpClient("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			assertNoLicense(assertThrows(PlatformException.class, () -> client.sendData(sample())));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * An empty unquoted CSV value becomes null. So the first row runs PlatformXml with no
	 * protocol, and the second runs PlatformBinary wrapped in PlatformZlib.
	 */
	@ParameterizedTest
	@CsvSource({ "PlatformXml,", "PlatformBinary,PlatformZlib" })
	void fileClientReadsWhatPlatformResponseWrote(String contentType, String protocolType) throws Exception {
		File file = new File(dir, "data");
		// try-with-resources closes the file before the client opens it, so every written byte is
		// on disk.
		try (OutputStream out = new FileOutputStream(file)) {
			PlatformResponse response = new PlatformResponse(out, contentType);
			response.setCheckLicense(false);
			if (protocolType != null) {
				response.addProtocolType(protocolType);
			}
			response.setData(sample());
			response.sendData();
		}

		// The reader needs the same content type and the same protocol as the writer. Otherwise
		// assertSample sees garbled or missing data.
		PlatformFileClient client = new PlatformFileClient(file, contentType);
		if (protocolType != null) {
			client.addProtocolType(protocolType);
		}
		assertSample(client.receiveData());

		// A file that does not exist makes receiveData throw.
		assertThrows(PlatformException.class, () -> new PlatformFileClient(new File(dir, "missing")).receiveData());
	}

	@Test
	void httpClientReceivesWithHeadersProtocolAndStreamLog() throws Exception {
		byte[] body = write("PlatformBinary", "PlatformZlib");
		AtomicReference<String> header = new AtomicReference<>();
		AtomicReference<String> contentType = new AtomicReference<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data", exchange -> {
			header.set(exchange.getRequestHeaders().getFirst("X-Test"));
			contentType.set(exchange.getRequestHeaders().getFirst("Content-Type"));
			// The declared length equals the exact body size, so the client reads the whole body
			// and then stops.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			PlatformHttpClient client = new PlatformHttpClient("http://127.0.0.1:" + server.getAddress().getPort() + "/data", "PlatformBinary");
			client.addRequestHeader("X-Test", "yes");
			client.addProtocolType("PlatformZlib");
			client.setStreamLogEnabled(true);
			client.setStreamLogDir(dir.getPath());
			assertSample(client.receiveData());
			assertEquals("yes", header.get());
			// The server saw this value, so the client derives the Content-Type header from the
			// PlatformBinary content type.
			assertEquals("application/octet-stream", contentType.get());

			// The log holds the bytes as received; a second receive with a maximum keeps only that many.
			Thread.sleep(5);
			// The limit applies only to receives made after it is set, which leaves the first log
			// untouched.
			client.setStreamLogMaxSize(8);
			assertSample(client.receiveData());
		} finally {
			server.stop(0);
		}

		// Sorting by name must put the first receive's log first. The assertions below depend on
		// that order.
		File[] logs = dir.listFiles((d, name) -> name.startsWith("xapi_http_") && name.endsWith(".req"));
		Arrays.sort(logs);
		assertEquals(2, logs.length);
		assertArrayEquals(body, Files.readAllBytes(logs[0].toPath()));
		// With a maximum of 8, the second log keeps only the first 8 received bytes.
		assertArrayEquals(Arrays.copyOf(body, 8), Files.readAllBytes(logs[1].toPath()));
	}

	/** A receive refused with an error status ends its connection, so the next one asks again. */
	@Test
	void httpClientAsksAgainAfterAnErrorStatus() throws Exception {
		byte[] body = write("PlatformXml", null);
		AtomicInteger calls = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data", exchange -> {
			// Only the first request fails; every later one is answered with the full body.
			boolean fail = calls.incrementAndGet() == 1;
			// A length of -1 tells HttpServer there is no response body.
			exchange.sendResponseHeaders(fail ? 500 : 200, fail ? -1 : body.length);
			exchange.getResponseBody().write(fail ? new byte[0] : body);
			exchange.close();
		});
		server.start();
		try {
			PlatformHttpClient client = new PlatformHttpClient("http://127.0.0.1:" + server.getAddress().getPort() + "/data");
			assertThrows(PlatformException.class, client::receiveData);
			assertSample(client.receiveData());
			// Exactly two requests arrived, so the second receiveData opened its own request
			// instead of reusing the failed one.
			assertEquals(2, calls.get());
		} finally {
			server.stop(0);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "PlatformXml", "PlatformBinary", "PlatformSsv" })
	void partResponseStreamsVariablesAndDataSets(String contentType) throws Exception {
		PlatformData data = sample();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PartPlatformResponse response = new PartPlatformResponse(out, contentType);
		response.setCheckLicense(false);
		// Variables are sent one by one, and a DataSet follows them. The reader rebuilds all three
		// into one PlatformData.
		response.sendVariable(data.getVariableList().get("name"));
		response.sendVariable(data.getVariableList().get("count"));
		response.sendDataSet(data.getDataSetList().get(0));
		response.end();
		assertSample(read(out.toByteArray(), contentType));

		DataSet ds = data.getDataSetList().get(0);
		// Once end() has been called, the response refuses any more data.
		assertThrows(PlatformException.class, () -> response.sendDataSet(ds));
		PartPlatformResponse early = new PartPlatformResponse(new ByteArrayOutputStream(), contentType);
		early.setCheckLicense(false);
		early.sendDataSet(ds);
		// After a DataSet has gone out, a variable is refused, so all variables must come first.
		assertThrows(PlatformException.class, () -> early.sendVariable(data.getVariableList().get("name")));
	}

	/** The suite runs off UTC (see the pom), where a date written without the zone offset comes back shifted. */
	@Test
	void binaryPartAndJavaTypeResponsesSendDatesUnshifted() throws Exception {
		// The fixed instant keeps the comparisons independent of when the test runs.
		Date date = new Date(1700000000000L);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PartPlatformResponse part = new PartPlatformResponse(out, "PlatformBinary");
		part.setCheckLicense(false);
		part.sendVariable(new Variable("sentAt", 11, date));
		DataSet events = new DataSet("events");
		events.addColumn("at", 11);
		// Both rows use type code 11, like the variable, and their times are 1 ms apart. A shift
		// would show in every row.
		for (int i = 0; i < 2; i++) {
			events.set(events.newRow(), "at", new Date(date.getTime() + i));
		}
		part.sendDataSet(events);
		part.end();
		PlatformData data = read(out.toByteArray(), "PlatformBinary");
		assertEquals(date, data.getVariableList().getDateTime("sentAt"));
		assertEquals(date, data.getDataSetList().get(0).getDateTime(0, "at"));
		assertEquals(new Date(date.getTime() + 1), data.getDataSetList().get(0).getDateTime(1, "at"));

		// The buffer is emptied so the second response's bytes are read on their own.
		out.reset();
		JavaTypePlatformResponse javaType = new JavaTypePlatformResponse(out, "PlatformBinary");
		javaType.setCheckLicense(false);
		// JavaTypePlatformResponse needs start() first, then variables, then the DataSet name, its
		// header and its rows, and finally end().
		javaType.start();
		javaType.sendVariable("sentAt", 11, date);
		javaType.sendDataSet("events");
		javaType.sendDataSetHeader("at", 11, 17);
		javaType.sendDataSetRow(new Object[] { date });
		javaType.end();
		data = read(out.toByteArray(), "PlatformBinary");
		assertEquals(date, data.getVariableList().getDateTime("sentAt"));
		assertEquals(date, data.getDataSetList().get(0).getDateTime(0, "at"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "PlatformXml", "PlatformBinary", "PlatformSsv", "PlatformJson" })
	void requestReadsWhatResponseWrote(String contentType) throws Exception {
		// PlatformJson is checked only here, as a plain write followed by a read.
		assertSample(read(write(contentType, null), contentType));
	}

	private static PlatformData read(byte[] bytes, String contentType) throws PlatformException {
		PlatformRequest request = new PlatformRequest(new ByteArrayInputStream(bytes));
		// The request is given only a stream, so the content type must be set before receiveData
		// can parse it.
		request.setContentType(contentType);
		request.receiveData();
		return request.getData();
	}
}
