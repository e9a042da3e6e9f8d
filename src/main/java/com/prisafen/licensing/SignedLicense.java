package com.prisafen.licensing;

import java.io.Serializable;

/**
 * An encrypted license as the vendor issues it, with the signature over its content.
 */
public final class SignedLicense implements Serializable {

    /**
     * Issued licenses are stored serialized under this UID. Changing it makes them unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final byte[] licenseContent;
    private final byte[] signatureContent;

    /**
     * @param licenseContent the encrypted license: a 16-byte IV followed by the ciphertext
     * @param signatureContent the signature over licenseContent
     */
    public SignedLicense(byte[] licenseContent, byte[] signatureContent) {
        // Both arrays are held as given. The content needs at least 16 bytes for the IV that
        // LicenseManager reads.
        this.licenseContent = licenseContent;
        this.signatureContent = signatureContent;
    }

    /**
     * @return the encrypted license
     */
    public byte[] getLicenseContent() {
        return licenseContent;
    }

    /**
     * @return the signature over the license content
     */
    public byte[] getSignatureContent() {
        return signatureContent;
    }
}
