/*
 * Wraps a byte stream in the PlatformZlib encoder and decoder that ProtocolFilterFactory returns.
 * The round trip must restore every byte and make the data smaller. The factory returns null for a
 * protocol name it does not know, and the decoder comes back null for bytes it refuses.
 */
package com.talrifen.java.xapi.tx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ProtocolFilterFactoryTest {

	@Test
	void zlibRoundTripsThroughTheFactory() throws Exception {
		// The 24-byte phrase repeated 200 times gives 4800 bytes. Text this repetitive must shrink
		// once compressed.
		byte[] data = "PlatformZlib round trip ".repeat(200).getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		OutputStream encoder = ProtocolFilterFactory.getEncoder(PlatformType.PROTOCOL_TYPE_ZLIB, wire);
		encoder.write(data);
		((ProtocolEncoder) encoder).end();
		byte[] bytes = wire.toByteArray();
		// Java bytes are signed, so the value is masked with & 0xFF before it is compared with
		// 0xFF.
		assertEquals(0xFF, bytes[0] & 0xFF);
		assertEquals(0xAD, bytes[1] & 0xFF);
		assertTrue(bytes.length < data.length);

		InputStream decoder = ProtocolFilterFactory.getDecoder(PlatformType.PROTOCOL_TYPE_ZLIB, new ByteArrayInputStream(bytes));
		assertArrayEquals(data, decoder.readAllBytes());
		((ProtocolDecoder) decoder).end();
	}

	@Test
	void streamWithoutTheZlibMarkIsRefused() {
		byte[] plain = {0x78, 0x01, 0x03, 0x00};
		// The decoder inspects the stream's first bytes as soon as it is built and returns null
		// here instead of a stream.
		assertNull(ProtocolFilterFactory.getDecoder(PlatformType.PROTOCOL_TYPE_ZLIB, new ByteArrayInputStream(plain)));
		assertNull(ProtocolFilterFactory.getEncoder("NoSuchProtocol", new ByteArrayOutputStream()));
	}
}
