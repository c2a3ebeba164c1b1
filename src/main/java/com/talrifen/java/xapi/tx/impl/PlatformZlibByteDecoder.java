package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.ProtocolDecoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Zlib protocol decoder implementation. PlatformZlibByteDecoder reads compressed
 * bytes from input stream and decompresses them for other codec stream to
 * consume.
 * @see ProtocolDecoder
 * @see InflaterInputStream
 *
 */
public class PlatformZlibByteDecoder extends InflaterInputStream implements ProtocolDecoder {
    private Log log = LogFactory.getLog(PlatformZlibByteDecoder.class);
    
	/**
	 * Two-byte marker in front of the deflate data; it must match PlatformZlibByteEncoder's.
	 */
	private static final int ZLIB_SIGNATURE = 0xFFAD; // bytes 0xFF 0xAD
	
	private Inflater inflater;
	
	/**
	 * Constructor.
	 * @param in			input stream to read compressed bytes
	 * @throws IOException	if the ZLIB signature could not read properly
	 */
	public PlatformZlibByteDecoder(InputStream in)
		throws IOException
	{
		this(in, createInflater());
	}
	
	private PlatformZlibByteDecoder(InputStream in, Inflater inf)
		throws IOException
	{
		super(in, inf);
		this.inflater = inf;
		
		// The marker is read straight from the raw stream before any inflating, so those 2 bytes
		// never reach the Inflater. Without it the Inflater is ended here, as no end() will come.
		try {
			this.readSignature();
		} catch (IOException e) {
			inf.end();
			throw e;
		}
	}

	/**
	 * Called to close the input stream. 
	 * <p>This closes input stream consumed by decoder. Streams consumed
	 * outside of this one must be closed by their own.</p>
	 */
	public void close()
		throws IOException
	{
        if(log.isDebugEnabled()) {
            log.debug(StringUtils.normalizeSpace("Closing: " + this));
        }
		super.close();
	}
	
	/**
	 * Called to notify end of decoding session.
	 */
	public void end()
		throws PlatformException
	{
        if(log.isDebugEnabled()) {
            log.debug(StringUtils.normalizeSpace("Ending: " + this));
        }
		// The Inflater is passed in, so InflaterInputStream.close() does not end it; this call
		// releases it. The decoder cannot inflate afterwards.
		this.inflater.end();
	}
	
	private void readSignature()
		throws IOException
	{
		int signature = readShort(in);
		if(!isValidSignature(signature)) {
			String hex = "0x" + Integer.toHexString(signature);
			throw new IOException("Invalid ZLIB data format: signature=" + hex);
		}
	}
	
	private boolean isValidSignature(int signature)
	{
		return (signature == ZLIB_SIGNATURE);
	}
	
	private int readShort(InputStream in)
		throws IOException
	{
		int high = in.read();
		int low = in.read();
		// Negative only if either read returned -1, e.g. one byte and then end of stream.
		int n = high | low;
		
		if(n < 0)
			throw new EOFException("Reading short failed");
		
		// Big-endian: bytes 0xFF, 0xAD give 0xFFAD.
		return (high << 8) + (low << 0);
	}
	
	private static Inflater createInflater()
	{
		return new Inflater();
	}
}
