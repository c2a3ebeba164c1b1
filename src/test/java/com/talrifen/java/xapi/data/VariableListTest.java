/*
 * Builds one VariableList with add and reads each value through a typed getter. It then checks
 * set, which converts text to the variable's existing type, and add on an existing name.
 */
package com.talrifen.java.xapi.data;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * VariableList as a user fills and reads it.
 */
class VariableListTest {

	@Test
	void addsReadsSetsAndReplacesByName() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// Calendar months start at 0, so this is 31 January 2024 12:30:05, and clear() leaves the
		// milliseconds at 0. The text form read below is "20240131123005000".
		cal.set(2024, 0, 31, 12, 30, 5);
		Date when = cal.getTime();

		VariableList list = new VariableList();
		list.add("s", "text");
		list.add("i", 3);
		list.add("m", new BigDecimal("2.50"));
		list.add("when", when);
		list.add("ok", true);
		list.add("bl", new byte[] { 7 });

		assertEquals("text", list.getString("s"));
		assertEquals(3, list.getInt("i"));
		assertEquals(3L, list.getLong("i"));
		assertEquals(new BigDecimal("2.50"), list.getDecimal("m"));
		assertEquals(when, list.getDateTime("when"));
		assertEquals("20240131123005000", list.getString("when"));
		assertTrue(list.getBoolean("ok"));
		assertArrayEquals(new byte[] { 7 }, list.getBlob("bl"));
		// A missing name gives null for a string and 0 for an int.
		assertNull(list.getString("none"));
		assertEquals(0, list.getInt("none"));

		// A set keeps the variable's type, so text is converted to it.
		list.set("i", "41");
		assertEquals(Integer.valueOf(41), list.getObject("i"));
		// The text becomes midnight of 1 February. The calendar stays cleared, so its milliseconds
		// still match.
		list.set("when", "20240201");
		cal.set(2024, 1, 1, 0, 0, 0);
		assertEquals(cal.getTime(), list.getDateTime("when"));

		// Adding an existing name replaces the variable in its place.
		list.add("s", 9);
		// The count stays 6, and s, still at index 0, now has type 3 and holds Integer 9.
		assertEquals(6, list.size());
		assertEquals(3, list.get(0).getType());
		assertEquals(Arrays.asList("s", "i", "m", "when", "ok", "bl"), list.keyList());
		assertEquals(Integer.valueOf(9), list.valueList().get(0));
	}
}
