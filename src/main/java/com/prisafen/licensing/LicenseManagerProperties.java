package com.prisafen.licensing;

import com.prisafen.licensing.provider.Product;
import com.prisafen.licensing.repo.LicenseRepository;

import java.security.PublicKey;
import java.util.Objects;
import java.util.prefs.Preferences;

/**
 * How the embedding program configures the library: set once, before the library is used.
 */
public final class LicenseManagerProperties {

    /**
     * Volatile, so a value set on one thread is seen by getInstance on another without a lock.
     */
    private static volatile LicenseManagerProperties instance;

    private final Product product;
    private final LicenseRepository licenseRepository;
    private final PublicKey publicKey;
    private final char[] password;

    /**
     * @param product the licensed product
     * @param preferences the node that holds the license state
     * @param publicKey the vendor's RSA key that verifies licenses
     * @param password the password that decrypts licenses
     */
    public LicenseManagerProperties(Product product, Preferences preferences, PublicKey publicKey,
            char[] password) {
        this.product = Objects.requireNonNull(product, "product must not be null");
        // Each properties object gets its own repository. LicenseManager uses only the repository
        // of the properties it was first built from.
        this.licenseRepository = new PreferenceLicenseRepository(preferences);
        this.publicKey = Objects.requireNonNull(publicKey, "publicKey must not be null");
        // The array is held as given, not copied. If the caller clears or changes it afterwards,
        // LicenseManager derives a different decryption key.
        this.password = Objects.requireNonNull(password, "password must not be null");
    }

    /**
     * Sets the configuration that the library uses.
     *
     * @param properties the configuration
     */
    public static void setInstance(LicenseManagerProperties properties) {
        // This replaces any earlier configuration, but a LicenseManager that already exists keeps
        // the old one.
        instance = Objects.requireNonNull(properties, "properties must not be null");
    }

    /**
     * @return the configuration that the library uses
     * @throws IllegalStateException if none was set
     */
    public static LicenseManagerProperties getInstance() {
        // The volatile field is read once, so the check and the return use the same value.
        LicenseManagerProperties properties = instance;
        if (properties == null) {
            throw new IllegalStateException("LicenseManagerProperties are not set");
        }
        return properties;
    }

    /**
     * @return the licensed product
     */
    public Product getProduct() {
        return product;
    }

    /**
     * @return the repository of the license state
     */
    public LicenseRepository getLicenseRepository() {
        return licenseRepository;
    }

    /**
     * @return the vendor's key that verifies licenses
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @return the password that decrypts licenses
     */
    public char[] getPassword() {
        // This returns the held array itself, not a copy.
        return password;
    }
}
