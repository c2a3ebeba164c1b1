package com.talrifen.java.xapi.tx.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * XML bytes with every self-closing element marked empty="true" (see EmptyElementFilter), for
 * PlatformXmlDataDeserializer's empty-to-null mode: {@code <x/>} then reads as null and
 * {@code <x></x>} as an empty value. The bytes must be in an ASCII-compatible charset.
 */
class EmptyElementInputStream extends InputStream {

	private final InputStream in;

	private final EmptyElementFilter filter;

	public EmptyElementInputStream(InputStream in) {
		this.in = in;
		this.filter = new EmptyElementFilter() {
			protected int next() throws IOException {
				return EmptyElementInputStream.this.in.read();
			}
		};
	}

	public int read() throws IOException {
		return filter.read();
	}

	public void close() throws IOException {
		in.close();
	}
}
