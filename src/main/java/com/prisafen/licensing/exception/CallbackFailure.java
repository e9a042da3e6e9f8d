package com.prisafen.licensing.exception;

/**
 * Thrown when a callback to the licensing server does not complete.
 */
public class CallbackFailure extends Exception {

    /**
     * This is a checked exception. ServerCallbackFailure and ExcessiveCallbackException extend it,
     * so catching it covers both.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public CallbackFailure(String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public CallbackFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
