/*
 * Checks how PathSanitizer cleans user paths: it drops . and .. segments, treats / and \ alike,
 * folds repeated separators, and returns null for null input.
 */
package com.talrifen.java.xapi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class PathSanitizerTest {

	@Test
	void dropsDotSegmentsAndFoldsSeparators() {
		String s = File.separator;
		// A .. segment is removed rather than resolved, so a stays in the result. The doubled
		// slash folds to one separator, and the trailing separator is kept.
		assertEquals("a" + s + "b" + s + "c" + s, PathSanitizer.getSanitizerPath("a/../b//c/"));
		assertEquals(s + "etc" + s + "passwd", PathSanitizer.getSanitizerPath("/../../etc\\passwd"));
		assertEquals("x.txt", PathSanitizer.getSanitizerPath("./x.txt"));
		assertNull(PathSanitizer.getSanitizerPath(null));
	}
}
