/*
 * Holds one compile-time debug logging flag, set to false.
 */
package com.talrifen.java.xapi.util;

public class PlatformLog
{
    public static final boolean IS_ENABLED_DEBUG_LOG = false;
    
    private PlatformLog() {
    }
}
