package com.talrifen.java.xapi.tx.impl;

import java.io.IOException;

/**
 * The rewriting shared by EmptyElementInputStream and EmptyElementReader. It passes XML through
 * unit by unit (bytes or chars) and gives every self-closing element the attribute empty="true",
 * so {@code <Col id="a"/>} comes out as {@code <Col id="a" empty="true"/>}. End tags, comments,
 * CDATA sections, processing instructions and quoted attribute values are passed on unchanged.
 */
abstract class EmptyElementFilter {

	private static final String EMPTY_ATTRIBUTE = " empty=\"true\"/>";

	private static final int TEXT = 0;
	private static final int OPEN = 1;
	private static final int TAG = 2;
	private static final int QUOTE = 3;
	private static final int MARKUP = 4;

	private int state = TEXT;
	private int quote;

	/**
	 * Start of a markup that is not an element ("!--", "![CDATA[", "?", end tag "/"), up to 8 units.
	 */
	private StringBuffer markup = new StringBuffer();
	private int last1;
	private int last2;

	/**
	 * The unit read ahead after a '/' inside a tag, or NONE.
	 */
	private static final int NONE = -2;
	private int pushback = NONE;

	private String pending;
	private int pendingIndex;

	/**
	 * Reads the next unit of the source, or -1 at its end.
	 */
	protected abstract int next() throws IOException;

	/**
	 * Returns the next unit of the rewritten XML, or -1 at its end.
	 */
	int read() throws IOException {
		if (pending != null) {
			char c = pending.charAt(pendingIndex++);
			if (pendingIndex == pending.length()) {
				pending = null;
			}
			return c;
		}

		int c = pushback;
		if (c == NONE) {
			c = next();
		} else {
			pushback = NONE;
		}
		if (c == -1) {
			return -1;
		}

		switch (state) {
		case TEXT:
			if (c == '<') {
				state = OPEN;
			}
			break;
		case OPEN:
			if (c == '!' || c == '?' || c == '/') {
				state = MARKUP;
				markup.setLength(0);
				markup.append((char) c);
				last1 = last2 = 0;
			} else {
				state = TAG;
			}
			break;
		case TAG:
			if (c == '"' || c == '\'') {
				quote = c;
				state = QUOTE;
			} else if (c == '>') {
				state = TEXT;
			} else if (c == '/') {
				int d = next();
				if (d == '>') {
					// "/>" closes an empty element: " empty="true"/>" is given instead
					state = TEXT;
					pending = EMPTY_ATTRIBUTE;
					pendingIndex = 1;
					return EMPTY_ATTRIBUTE.charAt(0);
				}
				pushback = d;
			}
			break;
		case QUOTE:
			if (c == quote) {
				state = TAG;
			}
			break;
		case MARKUP:
			if (c == '>' && isMarkupEnd()) {
				state = TEXT;
			} else {
				if (markup.length() < 8) {
					markup.append((char) c);
				}
				last2 = last1;
				last1 = c;
			}
			break;
		}

		return c;
	}

	/**
	 * A comment ends only with "--&gt;" and a CDATA section only with "]]&gt;"; any other markup
	 * ends with its first '&gt;'.
	 */
	private boolean isMarkupEnd() {
		String start = markup.toString();
		if (start.startsWith("![CDATA[")) {
			return last2 == ']' && last1 == ']';
		} else if (start.startsWith("!--")) {
			return last2 == '-' && last1 == '-';
		}
		return true;
	}
}
