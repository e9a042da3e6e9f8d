/*
 * Lists the license check failures, each tied to the short key under which the validator stores
 * its message in the repository's error properties; of maps a stored key back to its constant.
 */
package com.prisafen.licensing.constant;

import java.util.EnumSet;
import java.util.Set;

public enum LicenseError
{
    INVALID_PRODUCT_KEY ("key"),
    INVALID_PRODUCT ("product"),
    INVALID_ISSUER ("issuer"),
    LICENSE_EXPIRED ("beforeDate"),
    LICENSE_DATE_NOT_READY ("afterDate"),
    EXCEED_CPU_COUNT ("cpu"),
    UNSUPPORTED_IP_ADDRESS ("ipAddress");

    private final String errorKey;

    LicenseError(String errorKey)
    {
        this.errorKey = errorKey;
    }

    public String getKey()
    {
        return errorKey;
    }

    public static LicenseError of(String errorKey)
    {
        Set<LicenseError> enums = EnumSet.allOf(LicenseError.class);
        for (LicenseError licenseError : enums) {
            // Matching ignores case; an unknown or null key returns null.
            if (licenseError.getKey().equalsIgnoreCase(errorKey)) return licenseError;
        }
        return null;
    }
}
