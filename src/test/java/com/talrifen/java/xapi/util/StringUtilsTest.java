/*
 * Checks three StringUtils helpers: toInt falling back to a default, split keeping empty items,
 * and loadDataSeparators appending separator characters from a list of codes.
 */
package com.talrifen.java.xapi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import com.talrifen.java.xapi.tx.PlatformException;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

	@Test
	void toIntFallsBackOnBadNumbers() {
		assertEquals(42, StringUtils.toInt("42", 7));
		assertEquals(7, StringUtils.toInt("4x2", 7));
		// Blank text counts as a bad number, and the single-argument toInt falls back to 0.
		assertEquals(7, StringUtils.toInt("  ", 7));
		assertEquals(0, StringUtils.toInt("x"));
	}

	@Test
	void splitKeepsEmptyItems() {
		assertEquals(Arrays.asList("a", "", "b", ""), StringUtils.split("a,,b,", ','));
		// Empty input gives an empty list, but null gives null.
		assertEquals(Arrays.asList(), StringUtils.split("", ','));
		assertNull(StringUtils.split(null, ','));
		// A separator may be longer than one character. The trailing :: still yields one empty
		// item.
		assertEquals(Arrays.asList("a", "b", ""), StringUtils.split("a::b::", "::"));
	}

	@Test
	void separatorCodesAreCheckedWhenLoaded() throws PlatformException {
		StringBuffer buf = new StringBuffer();
		// Codes can be hexadecimal or decimal, and spaces after commas are ignored. Here 0x1f and
		// 30 become the characters U+001F and U+001E.
		StringUtils.loadDataSeparators(buf, "0x1f, 30");
		assertEquals("\u001f\u001e", buf.toString());
		assertThrows(PlatformException.class, () -> StringUtils.loadDataSeparators(new StringBuffer(), "58"));
		// A single bad code fails the whole list, even though 30 on its own was accepted above.
		assertThrows(PlatformException.class, () -> StringUtils.loadDataSeparators(new StringBuffer(), "200,30"));
	}
}
