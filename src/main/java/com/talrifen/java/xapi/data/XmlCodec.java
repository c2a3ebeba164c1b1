package com.talrifen.java.xapi.data;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A stateless wrapper over StringEscapeUtils, so one instance can be shared by many callers.
 */
class XmlCodec {

	public XmlCodec() {
		
	}
	
	
	/**
	 * Returns the given string with XML special characters escaped,
	 * using Commons Lang's StringEscapeUtils.
	 * 
	 * @param xml the input string
	 * @return the escaped string
	 */
	public String encode(String xml) {
		return StringEscapeUtils.escapeXml(xml);
	}


	/**
	 * Returns the given string with XML entities unescaped,
	 * using Commons Lang's StringEscapeUtils.
	 * 
	 * @param xml the input string
	 * @return the unescaped string
	 */
	public String decode(String xml) {
		return StringEscapeUtils.unescapeXml(xml);
	}
	

}
