package com.talrifen.java.xapi.tx;

/**
 * ProtocolFilterFactory returns a decoder only when it also extends InputStream or Reader.
 */
public interface ProtocolDecoder {

	/**
	 * Decoding End
	 * 
	 * @throws PlatformException If some I/O exception occurs
	 */
	public void end() throws PlatformException;
}
