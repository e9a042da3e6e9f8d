package com.prisafen.licensing.util;

import java.util.Objects;

/**
 * A message key for the embedding program's UI, with the arguments that fill it in.
 */
public final class LicenseMessage {

    private final String key;
    private final String[] args;

    /**
     * @param key the message key, such as license.requestTrial
     * @param args the arguments of the message, in order
     */
    public LicenseMessage(String key, String... args) {
        this.key = Objects.requireNonNull(key, "key must not be null");
        // The args may be empty, and are empty when none are passed. The array is held as given.
        this.args = args;
    }

    /**
     * @return the message key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the arguments of the message, in order
     */
    public String[] getArgs() {
        return args;
    }
}
