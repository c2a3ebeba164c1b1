/*
 * Holds process-wide settings in one static map, filled once during class initialization from the
 * x-api.properties resource found through the context class loader. Callers read and overwrite
 * entries at any time through the static accessors. The typed getters accept either a string, as
 * loaded from the file, or the matching boxed value set in code. For anything else they fall back
 * to a default.
 */
package com.talrifen.java.xapi.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformGlobals
{
    private static final String PROPERTIES_NAME;
    private static final String DEFAULT_VALUE_STRING;
    private static final char DEFAULT_VALUE_CHAR;
    private static final int DEFAULT_VALUE_INT;
    private static final boolean DEFAULT_VALUE_BOOLEAN = false;
    /**
     * Keys are strings; values are strings from the properties file or whatever objects
     * setProperty stored.
     */
    private static Map map;
    
    static {
        PROPERTIES_NAME = "x-api.properties";
        DEFAULT_VALUE_STRING = null;
        DEFAULT_VALUE_CHAR = ' ';
        DEFAULT_VALUE_INT = 0;
        PlatformGlobals.map = new HashMap();
        // A missing resource leaves the map empty rather than failing class initialization.
        load(getResource(PlatformGlobals.PROPERTIES_NAME));
    }
    
    private PlatformGlobals() {
    }
    
    public static Object getProperty(final String key) {
        return PlatformGlobals.map.get(key);
    }
    
    public static void setProperty(final String key, final Object value) {
        PlatformGlobals.map.put(key, value);
    }
    
    public static void removeProperty(final String key) {
        PlatformGlobals.map.remove(key);
    }
    
    public static String getStringProperty(final String key) {
        return getStringProperty(key, PlatformGlobals.DEFAULT_VALUE_STRING);
    }
    
    public static String getStringProperty(final String key, final String defVal) {
        final Object obj = getProperty(key);
        // Any stored object is returned through toString, not only a string.
        return (obj != null) ? obj.toString() : defVal;
    }
    
    public static char getCharProperty(final String key) {
        return getCharProperty(key, PlatformGlobals.DEFAULT_VALUE_CHAR);
    }
    
    public static char getCharProperty(final String key, final char defVal) {
        final Object obj = getProperty(key);
        if (obj instanceof String) {
            String val = obj.toString();
            // Strings longer than one character are trimmed first, so " x " yields 'x'. "ab" falls
            // back to defVal, and a single space is returned as is.
            if (val.length() > 1) {
                val = val.trim();
            }
            if (val.length() == 1) {
                return val.charAt(0);
            }
        }
        else if (obj instanceof Character) {
            return (char)obj;
        }
        return defVal;
    }
    
    public static int getIntProperty(final String key) {
        return getIntProperty(key, PlatformGlobals.DEFAULT_VALUE_INT);
    }
    
    public static int getIntProperty(final String key, final int defVal) {
        final Object obj = getProperty(key);
        if (obj instanceof String) {
            try {
                // An unparsable string such as "12a" prints the parser's message to standard
                // output and returns defVal; other types, such as Long, also give defVal.
                return Integer.parseInt(obj.toString());
            }
            catch (final NumberFormatException e) {
                System.out.println(e.getMessage());
                return defVal;
            }
        }
        if (obj instanceof Integer) {
            return (int)obj;
        }
        return defVal;
    }
    
    public static void setProperty(final String key, final int value) {
        setProperty(key, new Integer(value));
    }
    
    public static boolean getBooleanProperty(final String key) {
        return getBooleanProperty(key, false);
    }
    
    public static boolean getBooleanProperty(final String key, final boolean defVal) {
        final Object obj = getProperty(key);
        if (obj instanceof String) {
            // Matching is case-insensitive, so "YES" is true. Any other string, such as "1",
            // returns false rather than defVal.
            final String val = obj.toString().toLowerCase();
            return "true".equals(val) || "on".equals(val) || "yes".equals(val);
        }
        if (obj instanceof Boolean) {
            return (boolean)obj;
        }
        return defVal;
    }
    
    public static void setProperty(final String key, final boolean value) {
        setProperty(key, value ? Boolean.TRUE : Boolean.FALSE);
    }
    
    private static void load(final URL url) {
        if (url == null) {
            return;
        }
        InputStream is = null;
        try {
            is = url.openStream();
            final Properties p = new Properties();
            p.load(is);
            // Properties keys and values are strings, so loaded entries go through the string
            // branches of the typed getters.
            PlatformGlobals.map.putAll(p);
        }
        catch (final IOException e) {
            // Read failures are logged only at trace level and otherwise ignored; a partly read
            // file adds nothing, because putAll runs only after load succeeds.
            final Log log = LogFactory.getLog(PlatformGlobals.class);
            if (log.isTraceEnabled()) {
                log.trace("Could not load properties file", e);
            }
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (final IOException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }
    
    private static URL getResource(final String name) {
        // Catching Throwable also covers a null context class loader, in which case no file is
        // loaded.
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            return classLoader.getResource(name);
        }
        catch (final Throwable t) {
            final Log log = LogFactory.getLog(PlatformGlobals.class);
            if (log.isTraceEnabled()) {
                log.trace("Could not find properties file", t);
            }
            return null;
        }
    }
}
