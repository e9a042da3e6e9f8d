package com.prisafen.licensing.error;

import com.prisafen.licensing.constant.LicenseError;

import java.util.Objects;

/**
 * One validation error found in a license, with its message.
 */
public final class LicenseErrorMeta {

    /**
     * There is no equals or hashCode override, so a Set keeps every instance, even two with the
     * same error and message.
     */
    private final LicenseError error;
    private final String message;

    /**
     * @param error the kind of error
     * @param message what was found
     */
    public LicenseErrorMeta(LicenseError error, String message) {
        this.error = Objects.requireNonNull(error, "error must not be null");
        // The message is not checked and may be null.
        this.message = message;
    }

    /**
     * @return the kind of error
     */
    public LicenseError getError() {
        return error;
    }

    /**
     * @return what was found
     */
    public String getMessage() {
        return message;
    }
}
