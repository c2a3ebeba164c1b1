package com.talrifen.java.xapi.tx;

/**
 * Checked exception for failures while reading, writing or sending platform data. It keeps the
 * message and the cause.
 */
public class PlatformException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlatformException(String message) {
		super(message);
	}

	public PlatformException(String message, Throwable cause) {
		super(message, cause);
	}
}
