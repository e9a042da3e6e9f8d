package com.prisafen.licensing.exception;

/**
 * Thrown when the licensing server fails a callback.
 */
public class ServerCallbackFailure extends CallbackFailure {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public ServerCallbackFailure(String message) {
        // A CallbackFailure subclass, so callers that catch CallbackFailure also catch this.
        super(message);
    }
}
