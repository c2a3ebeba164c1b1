/*
 * Normalizes a path by splitting on runs of forward or back slashes, dropping "." and ".."
 * segments, and rejoining with the platform separator; null stays null.
 */
package com.talrifen.java.xapi.util;

import java.io.File;

public class PathSanitizer
{
    private PathSanitizer() {
    }
    
    public static String getSanitizerPath(final String originFilePath) {
        if (originFilePath == null) {
            return null;
        }
        // This is computed before splitting because split discards trailing empty strings, so
        // "a/b/" would otherwise lose its trailing separator.
        final boolean isDirectory = originFilePath.endsWith("/") || originFilePath.endsWith("\\");
        final String[] seq = originFilePath.split("[/\\\\]+");
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < seq.length; ++i) {
            if (!seq[i].equals("..") && !seq[i].equals(".")) {
                sb.append(seq[i]);
                if (i == seq.length - 1) {
                    if (isDirectory) {
                        sb.append(File.separator);
                    }
                }
                else {
                    sb.append(File.separator);
                }
            }
        }
        return sb.toString();
    }
}
