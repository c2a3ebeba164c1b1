package com.talrifen.java.xapi.tx.impl;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * XML codec helper class.
 * <p>This provides XML encoding and decoding mechanism. If the input string
 * has XML specific character, like '<', '>', '&', '"', etc., they will be
 * encoded to corresponding entity references and vice versa.</p>
 *
 */
class XmlCodec {

	/**
	 * Constructor.
	 */
	public XmlCodec()
	{
	}
	
	/**
	 * Encodes specified XML string.
	 */
	public String encode(String str)
	{
		// Null input gives null. Quotes and apostrophes are escaped too, so the result can go
		// inside attribute values.
		return StringEscapeUtils.escapeXml(str);
	}
	
	/**
	 * Decodes specified XML string.
	 */
	public String decode(String str)
	{
		return StringEscapeUtils.unescapeXml(str);
	}
}
