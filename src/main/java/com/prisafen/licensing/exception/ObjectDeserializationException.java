package com.prisafen.licensing.exception;

/**
 * Thrown when bytes do not hold the serialized object that was expected.
 */
public class ObjectDeserializationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public ObjectDeserializationException(String message, Throwable cause) {
        // DeserializingLicenseProvider wraps every read failure in this exception and keeps the
        // original as the cause.
        super(message, cause);
    }
}
