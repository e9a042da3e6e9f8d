/*
 * Shares one UTF-8 Charset constant; the private constructor throws, so instances cannot exist.
 */
package com.prisafen.licensing;

import java.nio.charset.Charset;

public final class LicensingCharsets {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private LicensingCharsets() {
        throw new RuntimeException("This class cannot be instantiated.");
    }

}
