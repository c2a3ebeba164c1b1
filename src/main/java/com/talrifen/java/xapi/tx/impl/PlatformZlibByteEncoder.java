package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.ProtocolEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Zlib protocol encoder implementation. PlatformZlibByteEncoder compresses the
 * bytes written to it and writes them to the underlying output stream.
 * @see ProtocolEncoder
 * @see DeflaterOutputStream
 *
 */
public class PlatformZlibByteEncoder extends DeflaterOutputStream implements ProtocolEncoder {
    private Log log = LogFactory.getLog(PlatformZlibByteEncoder.class);
    
	private static final int ZLIB_SIGNATURE = 0xFFAD; // bytes 0xFF 0xAD
	
	private Deflater deflater;

	/**
	 * Constructor.
	 * @param out			output stream to write compresed bytes
	 * @throws IOException	if the ZLIB signature could not written propery
	 */
	public PlatformZlibByteEncoder(OutputStream out)
		throws IOException
	{
		this(out, createDeflater());
	}
	
	private PlatformZlibByteEncoder(OutputStream out, Deflater def)
		throws IOException
	{
		super(out, def);
		this.deflater = def;
		
		// The marker goes to the raw stream ahead of any compressed bytes.
		this.writeSignature(out);
	}
	
	/**
	 * Called to close the output stream. 
	 * <p>This closes output stream used by encoder. Streams used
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
	 * Called to notify end of encoding session.
	 * <p>This method should be called when the data has been written.
	 * Otherwise some unfinished bytes of compressed data may be missing
	 * from the underlying output stream, which causes trouble when
	 * decompressing.</p>
	 */
    public void end() throws PlatformException {
        if(log.isDebugEnabled()) {
            log.debug("Ending: " + this);
        }
        try {
            // finish() still needs the Deflater, so it must run before deflater.end().
            this.finish();
        }
        catch(IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Finishing PlatformZlibByteEncoder failed", e);
            }
            throw new PlatformException("Finishing PlatformZlibByteEncoder failed", e);
        }
        // The Deflater is passed in, so close() does not end it; this call releases it.
        this.deflater.end();
    }

	private void writeSignature(OutputStream out)
		throws IOException
	{
		writeShort(out, ZLIB_SIGNATURE);
	}
	
	private void writeShort(OutputStream out, int n)
		throws IOException
	{
		// High byte first: 0xFFAD becomes 0xFF then 0xAD, as the decoder's readShort expects.
		out.write((n >>> 8) & 0xFF);
		out.write((n >>> 0) & 0xFF);
	}

	private static Deflater createDeflater()
	{
		// fastest compression level
		return new Deflater(Deflater.BEST_SPEED);
	}
}
