package com.prisafen.licensing.exception;

/**
 * Thrown when a callback is asked for too soon after the last attempt.
 */
public class ExcessiveCallbackException extends CallbackFailure {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public ExcessiveCallbackException(String message) {
        // Being a CallbackFailure, this is caught wherever CallbackFailure is.
        super(message);
    }
}
