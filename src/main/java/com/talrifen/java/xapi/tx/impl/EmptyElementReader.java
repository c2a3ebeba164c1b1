package com.talrifen.java.xapi.tx.impl;

import java.io.IOException;
import java.io.Reader;

/**
 * XML text with every self-closing element marked empty="true" (see EmptyElementFilter), for
 * PlatformXmlDataDeserializer's empty-to-null mode: {@code <x/>} then reads as null and
 * {@code <x></x>} as an empty value.
 */
class EmptyElementReader extends Reader {

	private final Reader in;

	private final EmptyElementFilter filter;

	public EmptyElementReader(Reader in) {
		this.in = in;
		this.filter = new EmptyElementFilter() {
			protected int next() throws IOException {
				return EmptyElementReader.this.in.read();
			}
		};
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		int count = 0;
		while (count < len) {
			int c = filter.read();
			if (c == -1) {
				break;
			}
			cbuf[off + count++] = (char) c;
		}
		return (count == 0 && len > 0) ? -1 : count;
	}

	public void close() throws IOException {
		in.close();
	}
}
