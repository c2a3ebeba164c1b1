/*
 * Maps a protocol type plus a stream kind to a filter class, then builds a new filter around the
 * caller's stream. The static block fills one shared map once, at class load. Keys are a type name
 * plus one of four suffixes, e.g. "PlatformZlib.byteEncoder". Each getter looks up its key and
 * calls that class's one-argument constructor by reflection. It returns the result only if it is
 * both the requested stream kind and a ProtocolEncoder or ProtocolDecoder; any failure is logged
 * and yields null.
 */
package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.tx.impl.PlatformZlibByteDecoder;
import com.talrifen.java.xapi.tx.impl.PlatformZlibByteEncoder;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProtocolFilterFactory {

	/**
	 * The four suffixes let one type register separate byte and character filters for each
	 * direction.
	 */
	private static final String SUFFIX_BYTE_ENCODER = ".byteEncoder";

	private static final String SUFFIX_CHAR_ENCODER = ".charEncoder";

	private static final String SUFFIX_BYTE_DECODER = ".byteDecoder";

	private static final String SUFFIX_CHAR_DECODER = ".charDecoder";

	/** Hold ProtocolFilters(Encoders and Decoders) */
	private static Map filters;

	static {
		// Create ProtocolFilters
		filters = new HashMap();

		// Initialize Encoders
		initEncoders(filters);

		// Initialize Decoders 
		initDecoders(filters);
	}

	/**
	 * Get type's Protocol-Encoder from ProtocolFilters
	 * 
	 * @param type Type
	 * @return Protocol-Encoder
	 */
	public static OutputStream getEncoder(final String type, final OutputStream os) {
		// Get Filter-Class
		Class filterClass = (Class) filters.get(type + SUFFIX_BYTE_ENCODER);

		// Throwable covers an absent key (a null filterClass makes getConstructor throw
		// NullPointerException), a class without a public OutputStream constructor, and any
		// exception the constructor itself throws.
		try {
			// Create Filter
			Object obj = filterClass.getConstructor(OutputStream.class).newInstance(os);

			// If obj is Encoder  
			if (obj instanceof ProtocolEncoder && obj instanceof OutputStream) {
				// Return Protocol-Encoder
				return (OutputStream) obj;
			} else {
				// Log
				final Log log = LogFactory.getLog(ProtocolFilterFactory.class);
				if (log.isWarnEnabled()) {
					// normalizeSpace collapses whitespace runs, including line breaks in type or
					// in the object's toString, into single spaces, so each warning stays on one
					// log line.
					log.warn(StringUtils.normalizeSpace("Could not create ProtocolEncoder: type=" + type + ", obj=" + obj));
				}
			}
		} catch (Throwable e) {
			// Log
			final Log log = LogFactory.getLog(ProtocolFilterFactory.class);
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not create ProtocolEncoder: type=" + type), e);
			}
		}

		// Null is the single signal for every failure path, so callers must check it before
		// writing through the result.
		return null;
	}

	/**
	 * No .charEncoder key is registered, so even for PlatformZlib the lookup is null and this
	 * method logs an error and returns null.
	 */
	public static Writer getEncoder(final String type, final Writer writer) {
		// Get Filter-Class
		Class filterClass = (Class) filters.get(type + SUFFIX_CHAR_ENCODER);

		try {
			// Create Filter
			Object obj = filterClass.getConstructor(Writer.class).newInstance(writer);

			// If obj is Encoder  
			if (obj instanceof ProtocolEncoder && obj instanceof Writer) {
				// Return Protocol-Encoder
				return (Writer) obj;
			} else {
				// Log
				final Log log = LogFactory.getLog(ProtocolFilterFactory.class);
				if (log.isWarnEnabled()) {
					log.warn(StringUtils.normalizeSpace("Could not create ProtocolEncoder: type=" + type + ", obj=" + obj));
				}
			}
		} catch (Throwable e) {
			// Log
			final Log log = LogFactory.getLog(ProtocolFilterFactory.class);
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not create ProtocolEncoder: type=" + type), e);
			}
		}

		return null;
	}

	/**
	 * For PlatformZlib this resolves to PlatformZlibByteDecoder, which must have a public
	 * constructor taking an InputStream.
	 */
	public static InputStream getDecoder(final String type, final InputStream inputStream) {
		// Get Filter-Class
		Class filterClass = (Class) filters.get(type + SUFFIX_BYTE_DECODER);

		try {
			// Create Filter
			Object obj = filterClass.getConstructor(InputStream.class).newInstance(inputStream);

			// If obj is Decoder  
			if (obj instanceof ProtocolDecoder && obj instanceof InputStream) {
				// Return Protocol-Decoder
				return (InputStream) obj;
			} else {
				// Log
				final Log log = LogFactory.getLog(ProtocolFilterFactory.class);
				if (log.isWarnEnabled()) {
					log.warn(StringUtils.normalizeSpace("Could not create ProtocolDecoder: type=" + type + ", obj=" + obj));
				}
			}
		} catch (Throwable e) {
			// Log
			final Log log = LogFactory.getLog(ProtocolFilterFactory.class);
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not create ProtocolDecoder: type=" + type), e);
			}
		}

		return null;
	}

	/**
	 * No .charDecoder key is registered, so every type currently ends in the catch below and
	 * returns null.
	 */
	public static Reader getDecoder(final String type, final Reader reader) {
		// Get Filter-Class
		Class filterClass = (Class) filters.get(type + SUFFIX_CHAR_DECODER);

		try {
			// Create Filter
			Object obj = filterClass.getConstructor(Reader.class).newInstance(reader);

			// If obj is Decoder  
			if (obj instanceof ProtocolDecoder && obj instanceof Reader) {
				// Return Protocol-Decoder
				return (Reader) obj;
			} else {
				// Log
				final Log log = LogFactory.getLog(ProtocolFilterFactory.class);
				if (log.isWarnEnabled()) {
					log.warn(StringUtils.normalizeSpace("Could not create ProtocolDecoder: type=" + type + ", obj=" + obj));
				}
			}
		} catch (Throwable e) {
			// Log
			final Log log = LogFactory.getLog(ProtocolFilterFactory.class);
			if (log.isErrorEnabled()) {
				log.error(StringUtils.normalizeSpace("Could not create ProtocolDecoder: type=" + type), e);
			}
		}

		return null;
	}

	/**
	 * Initialize Encoders
	 * 
	 * @param filters ProtocolFilters
	 */
	private static void initEncoders(final Map filters) {
		// Registers key "PlatformZlib.byteEncoder". A class added here needs a public OutputStream
		// constructor and must implement ProtocolEncoder, or getEncoder returns null.
		filters.put(PlatformType.PROTOCOL_TYPE_ZLIB + SUFFIX_BYTE_ENCODER, PlatformZlibByteEncoder.class);
	}

	/**
	 * Initialize Decoders
	 * 
	 * @param filters ProtocolFilters
	 */
	private static void initDecoders(final Map filters) {
		// Registers key "PlatformZlib.byteDecoder". The class must extend InputStream and
		// implement ProtocolDecoder to pass the check in getDecoder.
		filters.put(PlatformType.PROTOCOL_TYPE_ZLIB + SUFFIX_BYTE_DECODER, PlatformZlibByteDecoder.class);
	}

	/**
	 * Prohibit instance creation
	 */
	private ProtocolFilterFactory() {
	}
}
