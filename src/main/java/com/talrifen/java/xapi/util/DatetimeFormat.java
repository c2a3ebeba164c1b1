/*
 * Converts between Date values and fixed-width, separator-free digit strings in one of five
 * layouts, chosen by an integer format code from 0 to 4. The code indexes SIZES_FORMAT both for
 * the output buffer capacity and for the exact input length that parse demands. A switch then
 * picks the append or parse helpers for that layout. Formatting reads fields from a Calendar in
 * the default time zone and zero-pads each one; parsing slices fixed digit positions and writes
 * them into a fresh Calendar. The format code is the only instance state.
 */
package com.talrifen.java.xapi.util;

import java.util.Calendar;
import java.util.Date;

public class DatetimeFormat
{
    public static final int FORMAT_FULL_DATE_TIME = 0;
    public static final int FORMAT_DATE_TIME = 1;
    public static final int FORMAT_DATE = 2;
    public static final int FORMAT_FULL_TIME = 3;
    public static final int FORMAT_TIME = 4;
    /**
     * Character counts of each layout, indexed by the FORMAT_ constants: 17, 14, 8, 9 and 6. The
     * pattern strings are only measured, never used for matching.
     */
    private static final int[] SIZES_FORMAT;
    
    static {
        SIZES_FORMAT = new int[] { "yyyyMMddHHmmssSSS".length(), "yyyyMMddHHmmss".length(), "yyyyMMdd".length(), "HHmmssSSS".length(), "HHmmss".length() };
    }
    
    /**
     * Defaults to 0, FORMAT_FULL_DATE_TIME, when the no-argument constructor is used. format and
     * parse index SIZES_FORMAT with it, so a value outside 0..4 makes them throw
     * ArrayIndexOutOfBoundsException.
     */
    private int format;
    
    public DatetimeFormat() {
    }
    
    /**
     * Stores the code as given; unlike setFormat, it does not pass through checkFormat.
     */
    public DatetimeFormat(final int format) {
        this.format = format;
    }
    
    public int getFormat() {
        return this.format;
    }
    
    /**
     * Rejects codes outside 0..4 with IllegalArgumentException before storing, which leaves the
     * previous format in place.
     */
    public void setFormat(final int format) {
        this.checkFormat(format);
        this.format = format;
    }
    
    /**
     * Returns null for a null date. For example, in FORMAT_FULL_TIME a time of 9 h 7 min 2 s 45 ms
     * becomes "090702045".
     */
    public String format(final Date date) {
        if (date == null) {
            return null;
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final StringBuffer sb = this.createStringBuffer(this.format);
        // There is no default branch: a code outside 0..4 has already thrown while the buffer was
        // sized, so every code that reaches here matches one case.
        switch (this.format) {
            case FORMAT_FULL_DATE_TIME: {
                this.appendFullDateTime(sb, cal);
                break;
            }
            case FORMAT_DATE_TIME: {
                this.appendDateTime(sb, cal);
                break;
            }
            case FORMAT_DATE: {
                this.appendDate(sb, cal);
                break;
            }
            case FORMAT_FULL_TIME: {
                this.appendFullTime(sb, cal);
                break;
            }
            case FORMAT_TIME: {
                this.appendTime(sb, cal);
                break;
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns null for null input or for any string whose length differs from the format's size,
     * such as a 16-character string in FORMAT_FULL_DATE_TIME. Characters are not checked to be
     * digits, and out-of-range fields such as month 13 are passed to Calendar unchanged.
     */
    public Date parse(final String s) {
        if (s == null) {
            return null;
        }
        if (!this.isValidLength(this.format, s)) {
            return null;
        }
        switch (this.format) {
            case FORMAT_FULL_DATE_TIME: {
                return this.parseFullDateTime(s);
            }
            case FORMAT_DATE_TIME: {
                return this.parseDateTime(s);
            }
            case FORMAT_DATE: {
                return this.parseDate(s);
            }
            case FORMAT_FULL_TIME: {
                return this.parseFullTime(s);
            }
            case FORMAT_TIME: {
                return this.parseTime(s);
            }
            default: {
                return this.parseFullDateTime(s);
            }
        }
    }
    
    private StringBuffer appendFullDateTime(final StringBuffer sb, final Calendar cal) {
        this.appendDate(sb, cal);
        this.appendFullTime(sb, cal);
        return sb;
    }
    
    private StringBuffer appendDateTime(final StringBuffer sb, final Calendar cal) {
        this.appendDate(sb, cal);
        this.appendTime(sb, cal);
        return sb;
    }
    
    /**
     * MONTH is zero-based, hence the +1. The year is padded to four digits, so year
     * 987 becomes "0987".
     */
    private StringBuffer appendDate(final StringBuffer sb, final Calendar cal) {
        final int y = cal.get(Calendar.YEAR);
        final int m = cal.get(Calendar.MONTH) + 1;
        final int d = cal.get(Calendar.DAY_OF_MONTH);
        if (y < 10) {
            sb.append("000");
        }
        else if (y < 100) {
            sb.append("00");
        }
        else if (y < 1000) {
            sb.append('0');
        }
        sb.append(y);
        if (m < 10) {
            sb.append('0');
        }
        sb.append(m);
        if (d < 10) {
            sb.append('0');
        }
        sb.append(d);
        return sb;
    }
    
    /**
     * Appends the milliseconds as three digits after the six time digits, so 5 ms gives "005".
     */
    private StringBuffer appendFullTime(final StringBuffer sb, final Calendar cal) {
        this.appendTime(sb, cal);
        final int ms = cal.get(Calendar.MILLISECOND);
        if (ms < 10) {
            sb.append("00");
        }
        else if (ms < 100) {
            sb.append('0');
        }
        sb.append(ms);
        return sb;
    }
    
    private StringBuffer appendTime(final StringBuffer sb, final Calendar cal) {
        // HOUR_OF_DAY is 0..23, so the output is a 24-hour clock.
        final int h = cal.get(Calendar.HOUR_OF_DAY);
        final int n = cal.get(Calendar.MINUTE);
        final int s = cal.get(Calendar.SECOND);
        if (h < 10) {
            sb.append('0');
        }
        sb.append(h);
        if (n < 10) {
            sb.append('0');
        }
        sb.append(n);
        if (s < 10) {
            sb.append('0');
        }
        sb.append(s);
        return sb;
    }
    
    /**
     * Reads the fixed fields yyyy MM dd HH mm ss SSS at offsets 0, 4, 6, 8, 10, 12 and 14.
     */
    private Date parseFullDateTime(final String s) {
        final char[] cs = s.toCharArray();
        final int y = this.parseDigits(cs, 0, 4);
        final int m = this.parseDigits(cs, 4, 2);
        final int d = this.parseDigits(cs, 6, 2);
        final int h = this.parseDigits(cs, 8, 2);
        final int n = this.parseDigits(cs, 10, 2);
        final int sec = this.parseDigits(cs, 12, 2);
        final int ms = this.parseDigits(cs, 14, 3);
        final Calendar cal = Calendar.getInstance();
        this.applyDate(cal, y, m, d);
        this.applyFullTime(cal, h, n, sec, ms);
        return cal.getTime();
    }
    
    private Date parseDateTime(final String s) {
        final char[] cs = s.toCharArray();
        final int y = this.parseDigits(cs, 0, 4);
        final int m = this.parseDigits(cs, 4, 2);
        final int d = this.parseDigits(cs, 6, 2);
        final int h = this.parseDigits(cs, 8, 2);
        final int n = this.parseDigits(cs, 10, 2);
        final int sec = this.parseDigits(cs, 12, 2);
        // The layout matches the full form minus its last three digits; milliseconds are forced to
        // 0 rather than left at the current instant's value.
        final int ms = 0;
        final Calendar cal = Calendar.getInstance();
        this.applyDate(cal, y, m, d);
        this.applyFullTime(cal, h, n, sec, ms);
        return cal.getTime();
    }
    
    private Date parseDate(final String s) {
        final char[] cs = s.toCharArray();
        final int y = this.parseDigits(cs, 0, 4);
        final int m = this.parseDigits(cs, 4, 2);
        final int d = this.parseDigits(cs, 6, 2);
        // The time fields are zeroed, so the result is midnight of the parsed day; otherwise the
        // Calendar would keep the current time of day.
        final int h = 0;
        final int n = 0;
        final int sec = 0;
        final int ms = 0;
        final Calendar cal = Calendar.getInstance();
        this.applyDate(cal, y, m, d);
        this.applyFullTime(cal, h, n, sec, ms);
        return cal.getTime();
    }
    
    private Date parseFullTime(final String s) {
        final char[] cs = s.toCharArray();
        final int h = this.parseDigits(cs, 0, 2);
        final int n = this.parseDigits(cs, 2, 2);
        final int sec = this.parseDigits(cs, 4, 2);
        final int ms = this.parseDigits(cs, 6, 3);
        // Calendar.getInstance starts at the current instant and applyDate is not called, so the
        // result carries today's date with the parsed time.
        final Calendar cal = Calendar.getInstance();
        this.applyFullTime(cal, h, n, sec, ms);
        return cal.getTime();
    }
    
    private Date parseTime(final String s) {
        final char[] cs = s.toCharArray();
        final int h = this.parseDigits(cs, 0, 2);
        final int n = this.parseDigits(cs, 2, 2);
        final int sec = this.parseDigits(cs, 4, 2);
        final int ms = 0;
        final Calendar cal = Calendar.getInstance();
        this.applyFullTime(cal, h, n, sec, ms);
        return cal.getTime();
    }
    
    private void applyDate(final Calendar cal, final int y, final int m, final int d) {
        cal.set(Calendar.YEAR, y);
        // Calendar months are zero-based, so a parsed "01" is stored as 0.
        cal.set(Calendar.MONTH, m - 1);
        cal.set(Calendar.DAY_OF_MONTH, d);
    }
    
    /**
     * All four time fields, MILLISECOND included, are set, so nothing from the current instant
     * survives in the time of day.
     */
    private void applyFullTime(final Calendar cal, final int h, final int n, final int s, final int ms) {
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, n);
        cal.set(Calendar.SECOND, s);
        cal.set(Calendar.MILLISECOND, ms);
    }
    
    /**
     * Converts each character by subtracting '0', so "0987" gives 0*1000 + 9*100 + 8*10 + 7 = 987.
     * Widths 1 to 4 are unrolled, and any other width falls back to Integer.parseInt. The array
     * must hold at least start + digits characters.
     */
    private int parseDigits(final char[] cs, final int start, final int digits) {
        if (digits == 2) {
            return (cs[start] - '0') * 10 + (cs[start + 1] - '0');
        }
        if (digits == 4) {
            return (cs[start] - '0') * 1000 + (cs[start + 1] - '0') * 100 + (cs[start + 2] - '0') * 10 + (cs[start + 3] - '0');
        }
        if (digits == 3) {
            return (cs[start] - '0') * 100 + (cs[start + 1] - '0') * 10 + (cs[start + 2] - '0');
        }
        if (digits == 1) {
            return cs[start] - '0';
        }
        return Integer.parseInt(new String(cs, start, digits));
    }
    
    private StringBuffer createStringBuffer(final int format) {
        return new StringBuffer(DatetimeFormat.SIZES_FORMAT[format]);
    }
    
    /**
     * An exact match is required; shorter or longer input is rejected rather than padded or
     * truncated.
     */
    private boolean isValidLength(final int format, final String s) {
        return s.length() == DatetimeFormat.SIZES_FORMAT[format];
    }
    
    private void checkFormat(final int format) {
        if (format >= 0 && format <= 4) {
            return;
        }
        throw new IllegalArgumentException();
    }
}
