package com.talrifen.java.xapi.tx;

import com.talrifen.java.xapi.util.PlatformCompatibilityUtils;
import com.talrifen.java.xapi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Utility Class
 */
public class PlatformUtils {

	/**
	 * Default encoder
	 */
	private static PlatformEncoder defaultPlatformEncoder = null;

	/**
	 * Platform Encoder Factory
	 */
	private static PlatformEncoderFactory platformEncoderFactory = null;

	/**
	 * Static initialization
	 */
	static {
		// Load PlatformEncoderFactory
		platformEncoderFactory = PlatformCompatibilityUtils.loadPlatformEncoderFactory();

		// Default PlatformEncoder
		defaultPlatformEncoder = new DefaultPlatformEncoder();
	}

	/**
	 * Split key and value by delimiter
	 * 
	 * @param keyAndValue Key and value
	 * @param delim Delimiter
	 * @return array of String, contains key and value 
	 */
	public static String[] splitKeyAndValue(String keyAndValue, char delim) {
		// If keyAndValue is null or empty
		if (StringUtils.isEmpty(keyAndValue)) {
			// Also returns null when there is no delimiter, so callers must check before indexing.
			return null;
		}

		// Delimiter index
		int delimIndex = keyAndValue.indexOf(delim);

		// If there is no delimiter
		if (delimIndex == -1) {
			return null;
		}

		// Get key
		String key = keyAndValue.substring(0, delimIndex).trim();

		// Get value
		String value = keyAndValue.substring(delimIndex + 1).trim();

		// Create array
		String[] keyValue = new String[] {
		        key, value
		};

		// Splits at the first delimiter and trims both sides. For example, "a = b=c" with '='
		// gives ["a", "b=c"], and "=x" gives an empty key.
		return keyValue;
	}

	/**
	 * Get Content-Type for HTTP from Content-Type & Character-Set
	 * 
	 * @param contentType Content-Type
	 * @param charset Character-Set
	 * @return Content-Type for HTTP
	 */
	public static String getHttpContentType(final String contentType, final String charset) {
		// Content-Type
		if (PlatformType.CONTENT_TYPE_XML.equals(contentType) || PlatformType.CONTENT_TYPE_MI_XML.equals(contentType)) {
			// ("PlatformXml", "UTF-8") gives "text/xml; charset=UTF-8". A null charset gives plain
			// "text/xml".
			if (charset == null) {
				return PlatformType.HTTP_CONTENT_TYPE_XML;
			} else {
				return PlatformType.HTTP_CONTENT_TYPE_XML + "; charset=" + charset;
			}
		} else if (PlatformType.CONTENT_TYPE_HTML.equals(contentType)) {
			if (charset == null) {
				return PlatformType.HTTP_CONTENT_TYPE_HTML;
			} else {
				return PlatformType.HTTP_CONTENT_TYPE_HTML + "; charset=" + charset;
			}
		} else if (PlatformType.CONTENT_TYPE_SSV.equals(contentType) || PlatformType.CONTENT_TYPE_SSV_EXT.equals(contentType)) {
			if (charset == null) {
				return PlatformType.HTTP_CONTENT_TYPE_PLAIN;
			} else {
				return PlatformType.HTTP_CONTENT_TYPE_PLAIN + "; charset=" + charset;
			}			
		} else if (PlatformType.CONTENT_TYPE_BINARY.equals(contentType) || PlatformType.CONTENT_TYPE_MI_BINARY.equals(contentType)) {
			// Binary and JSON types never carry a charset parameter, whatever charset is passed.
			return PlatformType.HTTP_CONTENT_TYPE_BINARY;
		} else if (PlatformType.CONTENT_TYPE_JSON.equals(contentType)) {
			return PlatformType.HTTP_CONTENT_TYPE_JSON;
		}

		// Add Character-Set
		if (charset == null) {
			// Any unlisted or null content type falls back to text/xml.
			return PlatformType.HTTP_CONTENT_TYPE_XML;
		} else {
			return PlatformType.HTTP_CONTENT_TYPE_XML + "; charset=" + charset;
		}
	}

	/**
	 * Create temporary file
	 */
	public static File createTempFile(String prefix, String suffix) throws IOException {
		return PlatformCompatibilityUtils.createTempFile(prefix, suffix);
	}

	/**
	 * Get encoder
	 * 
	 * @param charset Charset
	 * @return Platform Encoder
	 */
	public static PlatformEncoder getPlatformEncoder(final String charset) {
		// If PlatformEncoderFactory does not exist
		if (platformEncoderFactory == null) {
			// With no factory loaded, every charset shares one DefaultPlatformEncoder, which
			// writes its input unchanged.
			return getDefaultPlatformEncoder();
		}

		// Get encoder
		return platformEncoderFactory.getEncoder(charset);
	}

	/**
	 * Get PlatformFileHandler
	 * 
	 * @param contextId ContextId
	 * @return PlatformFileHandler
	 */
	public static PlatformFileHandler getPlatformFileHandler(final String contextId) {
		// If there is no PlatformFileHandlerFactory
		if (fileHandlerFactory == null) {
			// Returns null when no factory was loaded. fileHandlerFactory is assigned in a static
			// block placed before its declaration. The declaration has no initializer, so the
			// loaded value stays; adding "= null" there would reset it after the block runs.
			return null;
		}

		// Get PlatformFileHandler
		return fileHandlerFactory.getPlatformFileHandler(contextId);
	}

	/**
	 * PlatformEncoderFactory interface
	 */
	public static interface PlatformEncoderFactory {

		/**
		 * Get PlatformEncoder
		 * 
		 * @param charset Charset
		 * @return PlatformEncoder
		 */
		public PlatformEncoder getEncoder(String charset);
	}

	/**
	 * PlatformEncoder interface
	 */
	public static interface PlatformEncoder {

		/**
		 * Encode string to target
		 * 
		 * @param target Target-Writer
		 * @param string String
		 * @throws IOException If some I/O exception occurs
		 */
		public void encodeTo(Writer target, String string) throws IOException;

		/**
		 * Encode bytes to target-OutputStream 
		 * 
		 * @param target Target-OutputStream
		 * @param bytes Bytes
		 * @throws IOException If some I/O exception occurs
		 */
		public void encodeTo(OutputStream target, byte[] bytes) throws IOException;
	}

	/**
	 * DefaultPlatformEncoder
	 */
	public static class DefaultPlatformEncoder implements PlatformEncoder {

		/**
		 * Encode string to target
		 * 
		 * @param target Target-Writer
		 * @param string String
		 * @throws IOException If some I/O exception occurs
		 */
		public void encodeTo(final Writer target, final String string) throws IOException {
			// Writes the text unchanged; the target Writer's own encoding decides the bytes.
			target.write(string);
		}

		/**
		 * Encode bytes to target-OutputStream 
		 * 
		 * @param target Target-OutputStream
		 * @param bytes Bytes
		 * @throws IOException If some I/O exception occurs
		 */
		public void encodeTo(final OutputStream target, final byte[] bytes) throws IOException {
			target.write(bytes);
		}
	}

	/**
	 * Get default PlatformEncoder
	 * 
	 * @return default PlatformEncoder
	 */
	private static PlatformEncoder getDefaultPlatformEncoder() {
		return defaultPlatformEncoder;
	}

	/**
	 * Static initialization
	 */
	static {
		// Load PlatformFileHandlerFactory
		fileHandlerFactory = PlatformCompatibilityUtils.loadPlatformFileHandlerFactory();
	}

	/**
	 * PlatformFileHandlerFactory
	 */
	private static PlatformFileHandlerFactory fileHandlerFactory;

	/**
	 * PlatformFileHandlerFactory interface
	 */
	public static interface PlatformFileHandlerFactory {

		/**
		 * Get PlatformFileHandler
		 * 
		 * @param contextId ContextId
		 * @return PlatformFileHandler
		 */
		public PlatformFileHandler getPlatformFileHandler(String contextId);
	}

	/**
	 * PlatformFileHandler interface
	 */
	public static interface PlatformFileHandler {

		public File toFile() throws IOException;
	}

    /**
     * Preventing creating instance, for utility class 
     */
	private PlatformUtils() {
	}
}
