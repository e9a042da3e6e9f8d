package com.prisafen.licensing.exception;

import com.prisafen.licensing.error.LicenseErrorMeta;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Thrown when a license cannot be used. An empty error set means the license could not be
 * decoded, decrypted or verified; otherwise the set lists what failed validation.
 */
public class InvalidLicenseException extends RuntimeException {

    /**
     * Unchecked, so the LicenseManager methods that throw it need not declare it.
     */
    private static final long serialVersionUID = 1L;

    private final Set<LicenseErrorMeta> error;

    /**
     * Constructs an exception with an empty error set.
     *
     * @param message the detail message
     */
    public InvalidLicenseException(String message) {
        super(message);
        // Collections.emptySet is immutable, so callers cannot add errors to it.
        this.error = Collections.emptySet();
    }

    /**
     * Constructs an exception with an empty error set.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
        this.error = Collections.emptySet();
    }

    /**
     * Constructs an exception listing the validation errors found.
     *
     * @param error the errors found
     */
    public InvalidLicenseException(Set<LicenseErrorMeta> error) {
        super("License is invalid");
        // The set is kept as given, not copied. An empty set passed here reads the same as a
        // decode or verification failure.
        this.error = Objects.requireNonNull(error, "error must not be null");
    }

    /**
     * @return the validation errors, empty when the license could not be decoded, decrypted or
     *         verified
     */
    public Set<LicenseErrorMeta> getError() {
        // This returns the held set itself.
        return error;
    }
}
