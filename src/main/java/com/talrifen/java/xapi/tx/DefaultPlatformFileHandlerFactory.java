/*
 * Creates a fresh DefaultPlatformFileHandler for every requested path; nothing is cached or
 * shared.
 */
package com.talrifen.java.xapi.tx;

public class DefaultPlatformFileHandlerFactory implements PlatformUtils.PlatformFileHandlerFactory {

	public PlatformUtils.PlatformFileHandler getPlatformFileHandler(String file) {
		return new DefaultPlatformFileHandler(file);
	}

}
