package com.talrifen.java.xapi.tx;

/**
 * Constants only. The Platform* and Mi* values are content type names used by this library. The
 * HTTP_* values are what getHttpContentType maps them to, for example PlatformSsv to text/plain.
 * The defaults, PlatformXml and UTF-8, apply whenever a client leaves these settings empty.
 */
public interface PlatformType {

	/** Default PlatformData XML ContentType*/
	public static final String CONTENT_TYPE_XML = "PlatformXml";

	/** Default PlatformData Binary ContentType*/
	public static final String CONTENT_TYPE_BINARY = "PlatformBinary";

	/** Default PlatformData HTML ContentType*/
	public static final String CONTENT_TYPE_HTML = "PlatformHtml";

	/** Default PlatformData SSV ContentType*/
	public static final String CONTENT_TYPE_SSV = "PlatformSsv";

	/** Default PlatformData SSV Extension ContentType*/
	public static final String CONTENT_TYPE_SSV_EXT = "PlatformSsvExt";

	/** Default PlatformData JSON ContentType*/
	public static final String CONTENT_TYPE_JSON = "PlatformJson";

	/** Default Service Message Stream XML ContentType*/
	public static final String CONTENT_TYPE_MI_XML = "MiXml";

	/** Default Service Message Stream Binary ContentType*/
	public static final String CONTENT_TYPE_MI_BINARY = "MiBinary";

	/** Default ZLIB Protocol Type */
	public static final String PROTOCOL_TYPE_ZLIB = "PlatformZlib";

	/** Default HTTP Header ContentType(XML)*/
	public static final String HTTP_CONTENT_TYPE_XML = "text/xml";

	/** Default HTTP Header ContentType(JSON)*/
	public static final String HTTP_CONTENT_TYPE_JSON = "application/json";

	/** Default HTTP Header ContentType(Binary)*/
	public static final String HTTP_CONTENT_TYPE_BINARY = "application/octet-stream";

	/** Default HTTP Header ContentType(HTML)*/
	public static final String HTTP_CONTENT_TYPE_HTML = "text/html";

	/** Default HTTP Header ContentType(Plain)*/
	public static final String HTTP_CONTENT_TYPE_PLAIN = "text/plain";

	/** Default ContentType to send PlatformData */
	public static final String DEFAULT_CONTENT_TYPE = CONTENT_TYPE_XML;

	/** Default HTTP Header ContentType to send PlatformData */
	public static final String DEFAULT_HTTP_CONTENT_TYPE = HTTP_CONTENT_TYPE_XML;

	/** Default Character-Set */
	public static final String DEFAULT_CHAR_SET = "UTF-8";
}
