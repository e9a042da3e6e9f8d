package com.prisafen.licensing;

import com.prisafen.licensing.exception.CallbackFailure;
import com.prisafen.licensing.exception.InvalidLicenseException;
import com.prisafen.licensing.exception.ObjectDeserializationException;
import com.prisafen.licensing.provider.Product;
import com.prisafen.licensing.provider.ProductKeyProvider;
import com.prisafen.licensing.repo.LicenseRepository;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Joins the licensing classes over the configured LicenseManagerProperties: it reads, verifies and
 * validates the installed license and calls back to the licensing server.
 */
public final class LicenseManager {

    /**
     * Guarded by the class lock that getInstance takes.
     */
    private static LicenseManager instance;

    private final Product product;
    private final PublicKey publicKey;
    private final char[] password;
    private final ToroLicenseValidator licenseValidator;
    private final ToroLicenseProvider licenseProvider;
    private final LicenseCallbackHandler callbackHandler;

    // Not guarded by a lock: the repository calls clearLicenseCache while it holds its own lock,
    // and getLicense reads the repository.
    private volatile License license;

    /**
     * The validator, provider and callback handler share one repository and one
     * ProductKeyProvider, so they all see the same product key and state.
     */
    private LicenseManager(LicenseManagerProperties properties) {
        this.product = properties.getProduct();
        this.publicKey = properties.getPublicKey();
        this.password = properties.getPassword();
        LicenseRepository repository = properties.getLicenseRepository();
        ProductKeyProvider productKeyProvider = new ProductKeyProvider(repository);
        this.licenseValidator = new ToroLicenseValidator(repository, productKeyProvider, product);
        this.licenseProvider = new ToroLicenseProvider(repository);
        this.callbackHandler = new ToroLicenseCallbackHandler(repository, licenseValidator, licenseProvider,
                productKeyProvider, product);
    }

    /**
     * @return the one LicenseManager, built on first use from LicenseManagerProperties
     * @throws IllegalStateException if no LicenseManagerProperties are set
     */
    public static synchronized LicenseManager getInstance() {
        // The properties are read only on this first call. A later setInstance does not change the
        // instance built here.
        if (instance == null) {
            instance = new LicenseManager(LicenseManagerProperties.getInstance());
        }
        return instance;
    }

    /**
     * Returns the installed license, decrypted and verified but not validated.
     *
     * @return the installed license, or null when none is stored
     * @throws InvalidLicenseException if the stored license cannot be decrypted or verified
     * @throws ObjectDeserializationException if the stored data is not a license
     */
    public License getLicense() {
        // Two threads can both see null and both decrypt, and the last write wins. A failure or an
        // empty store leaves the cache null, so the next call reads the store again.
        if (license == null) {
            SignedLicense signedLicense = licenseProvider.getLicense(product);
            if (signedLicense != null) {
                license = decryptAndVerifyLicense(signedLicense);
            }
        }
        return license;
    }

    /**
     * Drops the cached license, so the next getLicense reads the stored one again.
     */
    public void clearLicenseCache() {
        license = null;
    }

    /**
     * @param license the license to check against this product
     * @throws InvalidLicenseException If the license does not meet the requirements.
     */
    public void validateLicense(License license) throws InvalidLicenseException {
        licenseValidator.validateLicense(license);
    }

    /**
     * Verifies the signature of the signed data with the vendor's key, then decrypts it.
     *
     * @param signedLicense the signed, encrypted data
     * @return the decrypted data
     * @throws InvalidLicenseException with no errors, if the signature does not verify or the data
     *                                 cannot be decrypted
     */
    public byte[] decryptAndVerifyData(SignedLicense signedLicense) throws InvalidLicenseException {
        Objects.requireNonNull(signedLicense, "signedLicense must not be null");
        byte[] content = signedLicense.getLicenseContent();
        try {
            // The signature covers the encrypted content, IV included, and is checked before any
            // decryption. Data that does not verify never reaches the cipher.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(content);
            if (!signature.verify(signedLicense.getSignatureContent())) {
                throw new InvalidLicenseException("License signature is not valid");
            }
            // The AES key is the 32-byte SHA-256 digest of the password, so this is AES with a
            // 256-bit key. Changing the digest or the encoding makes every issued license
            // undecryptable.
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(new String(password).getBytes(LicensingCharsets.UTF_8));
            // The first 16 bytes of the content are the IV, the rest the ciphertext.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // With 48 bytes of content, bytes 0 to 15 are the IV and bytes 16 to 47 are 32 bytes
            // of ciphertext, which is two AES blocks.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(content, 0, 16));
            // A wrong password most often fails the padding check here. When it does not, the
            // garbled bytes fail later, in deserialize.
            return cipher.doFinal(content, 16, content.length - 16);
        } catch (GeneralSecurityException e) {
            // This uses the message constructor, so the error set is empty, which marks a license
            // that was not decoded, decrypted or verified.
            throw new InvalidLicenseException("License could not be verified or decrypted", e);
        }
    }

    /**
     * @param signedLicense the signed, encrypted license
     * @return the license it holds
     * @throws InvalidLicenseException if the signature does not verify or it cannot be decrypted
     * @throws ObjectDeserializationException if the decrypted data is not a license
     */
    public License decryptAndVerifyLicense(SignedLicense signedLicense) throws InvalidLicenseException {
        // Only decrypted and verified here. The terms are checked by validateLicense.
        return DeserializingLicenseProvider.deserialize(decryptAndVerifyData(signedLicense), License.class);
    }

    /**
     * Calls back to the licensing server.
     *
     * @throws CallbackFailure If the callback could not be made or its answer not verified.
     */
    public void callback() throws CallbackFailure {
        // ServerCallbackFailure extends CallbackFailure, so it passes through under this throws
        // clause.
        callbackHandler.callback();
    }

    /**
     * @return the time of the last callback, -1 when there was none
     */
    public long getLastCallback() {
        return callbackHandler.getLastCallback();
    }
}
