package com.talrifen.java.xapi.util;

/**
 * Facts about the running Java environment.
 */
public class JavaEnvUtils {

	private JavaEnvUtils() {
	}

	/**
	 * Compares the running JVM's specification version ("1.8", "17", ...) with the given one,
	 * number by number.
	 */
	public static boolean isAtLeastJavaVersion(String version) {
		String[] running = System.getProperty("java.specification.version").split("\\.");
		String[] wanted = version.split("\\.");
		for (int i = 0; i < Math.max(running.length, wanted.length); i++) {
			int r = i < running.length ? Integer.parseInt(running[i]) : 0;
			int w = i < wanted.length ? Integer.parseInt(wanted[i]) : 0;
			if (r != w) {
				return r > w;
			}
		}
		return true;
	}
}
