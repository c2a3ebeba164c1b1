/*
 * Callback for license expiry: warned with days remaining, then told when expired.
 */
package com.talrifen.java.xapi.license;

public interface LicenseExpirationHandler
{
    void warn(int remainDays);
    void expired();
}
