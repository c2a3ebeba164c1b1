package com.talrifen.java.xapi.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the first Reader to its end, then the second, as SequenceInputStream does for streams.
 * close() closes both.
 */
public class SequenceReader extends Reader {

	private Reader first;

	private final Reader second;

	public SequenceReader(Reader first, Reader second) {
		this.first = first;
		this.second = second;
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (first != null) {
			int n = first.read(cbuf, off, len);
			if (n != -1) {
				return n;
			}
			first.close();
			first = null;
		}
		return second.read(cbuf, off, len);
	}

	public void close() throws IOException {
		try {
			if (first != null) {
				first.close();
			}
		} finally {
			second.close();
		}
	}
}
