package com.talrifen.java.xapi.tx;

/**
 * ProtocolFilterFactory returns an encoder only when it also extends OutputStream or Writer.
 */
public interface ProtocolEncoder {

	/**
	 * Encoding End
	 * 
	 * @throws PlatformException If some I/O exception occurs
	 */
	public void end() throws PlatformException;
}
