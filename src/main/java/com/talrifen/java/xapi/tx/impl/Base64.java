package com.talrifen.java.xapi.tx.impl;

/**
 * The Base64 calls of tx.impl and data, over java.util.Base64. Option 8 (the only one used) means
 * one line with no breaks, which is what the basic encoder gives.
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] data, int options) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
