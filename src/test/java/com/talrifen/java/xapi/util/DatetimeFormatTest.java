/*
 * Formats one fixed date with each of the five DatetimeFormat codes, parses the strings back and
 * checks that the fields survive. The last test covers input that is too short, null values, and a
 * rejected code that leaves the format unchanged.
 */
package com.talrifen.java.xapi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DatetimeFormatTest {

	/**
	 * Year 987 checks zero padding: the year is written as the four digits 0987.
	 */
	private static final Date DATE = date(987, Calendar.MARCH, 4, 5, 6, 7, 8);

	private static Date date(int y, int m, int d, int h, int n, int s, int ms) {
		// Months start at 0, so Calendar.MARCH is written as 03. The date is built in the default
		// time zone.
		Calendar cal = new GregorianCalendar(y, m, d, h, n, s);
		cal.set(Calendar.MILLISECOND, ms);
		return cal.getTime();
	}

	@Test
	void eachFormatWritesAndParsesItsFields() {
		// Format 0 writes 0987 03 04 05 06 07 008. Format 1 drops the milliseconds, format 2 keeps
		// only the date, format 3 keeps only the time with milliseconds, and format 4 keeps the
		// time without them.
		String[] expected = {"09870304050607008", "09870304050607", "09870304", "050607008", "050607"};
		for (int format = 0; format <= 4; format++) {
			DatetimeFormat df = new DatetimeFormat(format);
			assertEquals(expected[format], df.format(DATE));
			assertEquals(expected[format], df.format(df.parse(expected[format])), "format " + format);
		}
		assertEquals(DATE, new DatetimeFormat(0).parse("09870304050607008"));
		// Parsing a date-only string sets the time fields to midnight.
		assertEquals(date(987, Calendar.MARCH, 4, 0, 0, 0, 0), new DatetimeFormat(2).parse("09870304"));
	}

	@Test
	void badValuesAreRefused() {
		DatetimeFormat df = new DatetimeFormat(DatetimeFormat.FORMAT_DATE);
		// Seven digits is one short of the date form's eight, so parse returns null instead of
		// throwing.
		assertNull(df.parse("2026121"));
		assertNull(df.parse(null));
		assertNull(df.format(null));
		assertThrows(IllegalArgumentException.class, () -> df.setFormat(5));
		// A rejected code leaves the previous format in place.
		assertEquals(DatetimeFormat.FORMAT_DATE, df.getFormat());
	}
}
