package com.prisafen.licensing.exception;

/**
 * Thrown when a license is past its good-before date.
 */
public class ExpiredLicenseException extends InvalidLicenseException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public ExpiredLicenseException(String message) {
        // Built through the message constructor, so its error set is always empty.
        super(message);
    }
}
