/*
 * Turns a path string into one File at construction and returns it unchanged.
 */
package com.talrifen.java.xapi.tx;

import java.io.File;

public class DefaultPlatformFileHandler implements PlatformUtils.PlatformFileHandler {

	private File target;
	
	public DefaultPlatformFileHandler( String file) {
		target = new File(file);
	}

	public File toFile() {
		return target;
	}
}
