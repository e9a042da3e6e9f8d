package com.prisafen.licensing.exception;

/**
 * Thrown when the license state cannot be saved to persistent storage.
 */
public class LicensePersistException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public LicensePersistException(String message, Throwable cause) {
        // Unchecked, so a storage failure propagates through repository calls without throws
        // clauses.
        super(message, cause);
    }
}
