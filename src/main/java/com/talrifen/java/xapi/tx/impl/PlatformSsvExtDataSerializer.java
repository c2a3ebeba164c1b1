package com.talrifen.java.xapi.tx.impl;

/**
 * The serializer of the content type PlatformSsvExt (PlatformType.CONTENT_TYPE_SSV_EXT, "SSV
 * Extension"). It writes the SSV records of PlatformSsvDataSerializer, whose separators already
 * come from the platform properties (StringUtils.getDataSeperator); like PlatformSsv it goes out
 * as text/plain with the charset. No deserializer is registered for this type.
 */
public class PlatformSsvExtDataSerializer extends PlatformSsvDataSerializer {

	public PlatformSsvExtDataSerializer() {
		super();
	}
}
