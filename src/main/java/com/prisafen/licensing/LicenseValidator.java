package com.prisafen.licensing;

import com.prisafen.licensing.exception.InvalidLicenseException;

/**
 * LicenseValidator is for adding an extra validation step against the
 * license details of a {@link License}.
 * 
 * @see License 
 */
public interface LicenseValidator {
    
    /**
     * Attempts to validate the license and its used. If the license is 
     * unavailable for usage, a {@link InvalidLicenseException} should be 
     * thrown.
     * @param license is the {@link License} to validate
     * @throws InvalidLicenseException If the license does not meet the
     * desired requirements.
     */
    public void validateLicense(License license)
            throws InvalidLicenseException;
}
