/*
 * Supplies the LicenseExpirationHandler that receives expiry warnings and notices.
 */
package com.talrifen.java.xapi.license;

public interface LicenseExpirationHandlerProvider
{
    LicenseExpirationHandler getLicenseExpirationHandler();
}
