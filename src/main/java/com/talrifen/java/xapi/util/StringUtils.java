/*
 * Static string helpers: integer parsing with a fallback value, blank checks, splitting, left
 * padding, and building SSV separator characters from platform properties. getDataSeperator reads
 * two property keys and, when a key holds a non-blank value, passes it to loadDataSeparators.
 * loadDataSeparators splits that value on commas, parses each code through Integer.decode or
 * toInt, checks it, and appends it as a char. logClass is shared state that toInt fills lazily for
 * its logger.
 */
package com.talrifen.java.xapi.util;

import com.talrifen.java.xapi.tx.PlatformException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringUtils 
{

    /**
     * Keys looked up by getDataSeperator; their values are comma-separated codes that
     * loadDataSeparators parses.
     */
    private static final String SSV_DATA_UNIT_SEPERATOR = "platform.tx.platformssv.unitseperator";
    private static final String SSV_DATA_RECORD_SEPERATOR = "platform.tx.platformssv.recordseperator";

    public static int toInt(String str)
    {
        return toInt(str, 0);
    }


    /**
     * Blank or whitespace-only input returns defaultValue without parsing, and so does any parse
     * failure; because parseInt does not trim, " 5" also yields defaultValue.
     */
    public static int toInt(String str, int defaultValue)
    {
        if (!isEmpty(str))
        {
            try
            {
                return Integer.parseInt(str);
            }
            catch (NumberFormatException ex)
            {
                // logClass is resolved on the first failure and reused after that.
                Log log = LogFactory.getLog(logClass == null ? (logClass = classForName("com.talrifen.java.xapi.util.StringUtils")) : logClass);
                if (log.isDebugEnabled())
                {
                    try
                    {
                        // The input is URL-encoded before logging, so control characters show up
                        // as escapes.
                        log.debug(new StringBuffer().append("Converting to type int failed: str=").append(URLEncoder.encode(str, "UTF-8")).toString());
                    }
                    catch (UnsupportedEncodingException ignored)
                    {
                        log.debug("UnsupportedEncodingException");
                    }
                }
            }
        }

        return defaultValue;
    }

    public static boolean isEmpty(String str)
    {
        return isEmpty(str, true);
    }


    /**
     * With isTrim false, only null or zero length counts as empty, so "  " is not empty.
     */
    public static boolean isEmpty(String str, boolean isTrim)
    {
        if ((str == null) || (str.length() == 0))
        {
            return true;              
        }
        else if (isTrim)
        {
            return (str.trim().length() == 0);
        }

        return false;
    }

    /**
     * Adjacent or trailing separators produce empty entries: "a,,b" gives ["a","","b"] and "a,"
     * gives ["a",""]; null input returns null, and empty input returns an empty list.
     */
    public static List split(String str, char separator)
    {
        if (str == null)
        {
            return null;
        }

        final int len = str.length();
        final List list = new ArrayList();

        if (len == 0)
        {
            return list;
        }
        else if (str.indexOf(separator) != -1)
        {
            int start = 0;
            for (;;)
            {
                int end = str.indexOf(separator, start);
                if (end == -1)
                {
                    list.add(str.substring(start, len));
                    break;
                }

                list.add(str.substring(start, end));
                start = end + 1;
            }
        }
        else
        {
            list.add(str);
        }

        return list;
    }

    /**
     * Pads on the left up to max characters, so leftPad("7", 3, '0') gives "007"; a string already
     * at least max long comes back unchanged.
     */
    public static String leftPad(String str, int max, char ch)
    {
        int count = max - str.length();
        if (count > 0)
        {
            StringBuffer buffer = new StringBuffer(max);
            for (int i = 0; i < count; i++)
            {
                buffer.append(ch);
            }
            str = buffer.append(str).toString();
        }

        return str;
    }
    /**
     * platform 프로퍼티에서 데이터 구분자를 읽어 StringBuffer에 담는다.
     * 설정하지 않을 경우 '0x1f'와 '0x1e'가 담긴다.
     * 
     * @param uBuff 한 바구니에 담기는 데이터 구분자 (UNIT_SEPERATOR) 
     * @param rBuff 레코드의 구분자(RECORD_SEPRATOR)
     */
    public static void getDataSeperator(StringBuffer uBuff, StringBuffer rBuff) throws PlatformException
    {
        String userUnitSeparators = PlatformGlobals.getStringProperty(SSV_DATA_UNIT_SEPERATOR, null);
        // isEmpty already returns true for null, so a missing or blank property falls back to the
        // default separator.
        if (userUnitSeparators == null || StringUtils.isEmpty(userUnitSeparators))
        {
            uBuff.append('\u001f');
        }
        else
        {
            loadDataSeparators(uBuff, userUnitSeparators);
        }

        String userRecordSeparators = PlatformGlobals.getStringProperty(SSV_DATA_RECORD_SEPERATOR, null);
        if (userRecordSeparators == null || StringUtils.isEmpty(userRecordSeparators))
        {
            rBuff.append('\u001e');
        }
        else
        {
            loadDataSeparators(rBuff, userRecordSeparators);
        }
    }

    /**
     * 쉼표로 구분된 구분자 코드(10진수 또는 0x로 시작하는 16진수)를 읽어 최대 5개까지 문자로 buf에 추가한다.
     * @param buf 구분자가 문자 형태로 저장될 버퍼
     * @param str 구분자를 문자열 형태로 가지고 있는 값 
     * @throws PlatformException 구분자중 127을 넘는 값이나 0인 값이 있거나, 구분자가 하나일 때 사용할 수 없는 값일 경우
     */
    public static void loadDataSeparators(StringBuffer buf, String str) throws PlatformException
    {
        List list = split(str, ',');
        int count = list.size();
        int intval;
        // At most five entries, indices 0 to 4, are read; later entries are ignored and empty
        // entries are skipped.
        for (int index = 0; index < count && index <= 4; index++)
        {
            String codestr = list.get(index).toString().trim();
            if (codestr != null && codestr.length() > 0)
            {
                // Only a lowercase "0x" prefix goes through Integer.decode, and a malformed hex
                // code throws NumberFormatException out of this method. Other text goes through
                // toInt, whose fallback of 0 is rejected below, so "abc" or "0X1f" raises
                // PlatformException.
                if (codestr.startsWith("0x"))
                {
                	intval = Integer.decode(codestr).intValue();                    
                }
                else
                {
                    intval = toInt(codestr);
                }

                if (intval > 127 || intval == 0)
                {
                    throw new PlatformException("Could not deserialize: seperator = " + intval);
                }

                // This extra check runs only when the comma split produced a single entry; "58,"
                // splits into two entries, so 58 is accepted there.
                if (count < 2 && !isValidSperator(intval))
                {
                    throw new PlatformException(
                            "Could not deserialize: seperator = " + intval);
                }

                buf.append((char) intval);
            }
        }
    }

    /**
     * Each match of a multi-character separator is skipped by its full length, and the text after
     * the last match is always added, so "a::b::" split on "::" gives ["a","b",""].
     */
    public static List split(String str, String separator)
    {
        int start = 0;

        List list = new ArrayList();
        int slength = separator.length();
        int end;
        for (;;)
        {
            end = str.indexOf(separator, start);
            if (end == -1)
            {
                break;
            }

            list.add(str.substring(start, end));
            start = end + slength;
        }

        list.add(str.substring(start));

        return list;
    }

    /**
     * Rejects the five listed codes; loadDataSeparators consults this only when a single separator
     * is configured.
     */
    public static boolean isValidSperator(int val)
    {
        if ((val == 3)
                || (val == 40)
                || (val == 41)
                || (val == 58)
                || (val == 61))
        {
            return false;
        }

        return true;
    }

    private StringUtils() {}

    /**
     * Logger class cached by toInt on its first parse failure.
     */
    static Class logClass;
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
     * exception as its cause.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }
		
}
