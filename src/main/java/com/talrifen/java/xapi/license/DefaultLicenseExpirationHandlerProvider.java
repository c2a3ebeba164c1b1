package com.talrifen.java.xapi.license;

import com.talrifen.java.xapi.util.PlatformGlobals;
import com.talrifen.java.xapi.util.StringUtils;

/**
 * <p>
 * Serves the LicenseExpirationHandler whose class name is set in the
 * platform.license.expiration.defaulthandler property, or null if none
 * could be created.
 * </p>
 * 
 */
public class DefaultLicenseExpirationHandlerProvider implements LicenseExpirationHandlerProvider {

	private static final String LICESE_EXPIRATION_HANDLER_KEY = "platform.license.expiration.defaulthandler";
	private static LicenseExpirationHandler handler = null;

	static {
		// The property is read once, at class initialization. Changing it later has no effect.
		String name = PlatformGlobals.getStringProperty(LICESE_EXPIRATION_HANDLER_KEY);

		// Any failure, such as a missing class, no usable no-argument constructor, or a class that
		// is not a LicenseExpirationHandler, leaves the handler null without any report.
		try {
			if(!StringUtils.isEmpty(name)){
				Class clazz = Class.forName(name);
				handler = (LicenseExpirationHandler) clazz.newInstance();
			}
		} catch (Throwable e) {
			// the handler stays null if it cannot be created
		}
	}

	/**
	 * Every provider instance returns the same shared handler, which may be null.
	 */
	public LicenseExpirationHandler getLicenseExpirationHandler() {
		return handler;
	}

}
