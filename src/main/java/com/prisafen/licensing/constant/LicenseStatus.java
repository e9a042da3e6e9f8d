/*
 * Names the license states kept by the repository; each has a text description that toString
 * returns and from parses without regard to case.
 */
package com.prisafen.licensing.constant;

public enum LicenseStatus
{
    OK("OK"),
    WARN("WARN"),
    REVOKED("REVOKED"),
    EXPIRED("EXPIRED");

    private final String description;

    LicenseStatus(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return this.description;
    }

    @Override
    public String toString()
    {
        return this.description;
    }

    public boolean equalsIgnoreCase(String key)
    {
        // A null key compares as false instead of throwing.
        return key != null ? this.description.equalsIgnoreCase(key) : false;
    }

    /**
     * Accepts any letter case, so "expired" gives EXPIRED. Null or empty input throws "Status is
     * empty" and any other text throws "Status is not supported"; unlike LicenseError.of, it never
     * returns null.
     */
    public final static LicenseStatus from(String status)
    {
        if (status != null && status.length() > 0) {
            if (LicenseStatus.OK.equalsIgnoreCase(status)) return LicenseStatus.OK;
            if (LicenseStatus.EXPIRED.equalsIgnoreCase(status)) return LicenseStatus.EXPIRED;
            if (LicenseStatus.REVOKED.equalsIgnoreCase(status)) return LicenseStatus.REVOKED;
            if (LicenseStatus.WARN.equalsIgnoreCase(status)) return LicenseStatus.WARN;

            throw new IllegalArgumentException("Status is not supported");
        }else {
            throw new IllegalArgumentException("Status is empty");
        }
    }
}
