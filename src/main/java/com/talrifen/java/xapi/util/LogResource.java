/*
 * Static lookups of log message strings. Each Object overload swaps its source for the source's
 * runtime class and calls the Class overload of the same arity. Each Class overload gets a
 * StringResource for that class and the "log-strings" bundle, then passes the key and any
 * arguments to it. The only field is a constant.
 */
package com.talrifen.java.xapi.util;

/**
 * Looks up strings in the "log-strings" bundle through StringResource, keyed by the caller's
 * class.
 */
public class LogResource
{
    /**
     * Every overload reads this one bundle name through getResource, so changing it moves all log
     * lookups to another bundle.
     */
    private static final String BUNDLE_NAME = "log-strings";
    
    /**
     * Uses the runtime class of source. A null source throws NullPointerException.
     */
    public static String getString(final Object source, final String key) {
        return getString(source.getClass(), key);
    }
    
    /**
     * Passes the array on as it is, so a subclass instance looks up under the subclass, not the
     * class that declares the calling code.
     */
    public static String getString(final Object source, final String key, final Object[] args) {
        return getString(source.getClass(), key, args);
    }
    
    public static String getString(final Object source, final String key, final Object arg1) {
        return getString(source.getClass(), key, arg1);
    }
    
    public static String getString(final Object source, final String key, final Object arg1, final Object arg2) {
        return getString(source.getClass(), key, arg1, arg2);
    }
    
    public static String getString(final Object source, final String key, final Object arg1, final Object arg2, final Object arg3) {
        return getString(source.getClass(), key, arg1, arg2, arg3);
    }
    
    public static String getString(final Object source, final String key, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        return getString(source.getClass(), key, arg1, arg2, arg3, arg4);
    }
    
    public static String getString(final Class source, final String key) {
        // getResource runs on every call. What happens for a missing key depends on
        // StringResource.getString.
        return getResource(source).getString(key);
    }
    
    /**
     * Calls with more than four arguments must use this Object[] form.
     */
    public static String getString(final Class source, final String key, final Object[] args) {
        return getResource(source).getString(key, args);
    }
    
    public static String getString(final Class source, final String key, final Object arg1) {
        return getResource(source).getString(key, arg1);
    }
    
    public static String getString(final Class source, final String key, final Object arg1, final Object arg2) {
        return getResource(source).getString(key, arg1, arg2);
    }
    
    public static String getString(final Class source, final String key, final Object arg1, final Object arg2, final Object arg3) {
        return getResource(source).getString(key, arg1, arg2, arg3);
    }
    
    public static String getString(final Class source, final String key, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        return getResource(source).getString(key, arg1, arg2, arg3, arg4);
    }
    
    /**
     * All the Class overloads get their StringResource here.
     */
    private static StringResource getResource(final Class source) {
        return StringResource.getResource(source, BUNDLE_NAME);
    }
    
    /**
     * Only static access is possible.
     */
    private LogResource() {
    }
}
