package com.talrifen.java.xapi.license.check;

import java.io.IOException;

/**
 * Stand-in for the decryptor of the encrypted license file form. Encrypted license files are not
 * supported by this build: that form is a hidden resource, and no decoder of it is written, so
 * decrypt decodes nothing and always throws. The loader turns the IOException into an
 * InvalidLicenseException, so an encrypted license file is refused; plain XML license files still
 * go through the full check.
 */
class TextDecryptor {

	static byte[] decrypt(String text) throws IOException {
		throw new IOException("Encrypted license files are not supported by this build");
	}
}
