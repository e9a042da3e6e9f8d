/*
 * Supplies the stored, base64-encoded license to the deserializing provider, and offers static
 * operations that install, clear and report on the license held in the repository from
 * LicenseManagerProperties. Installing first does a trial decode, decrypt/verify and validation
 * through LicenseManager. It rejects only licenses that could not be processed, expired ones, and
 * issuer, product-key or product errors. It then writes the license, resets status, error, reason
 * and callback-failure date, rebuilds the LicenseManager cache, revalidates and fires the
 * callback. Status, reason, license string and errors are read straight from the repository, with
 * defaults when absent.
 */
package com.prisafen.licensing;

import com.prisafen.licensing.constant.LicenseStatus;
import com.prisafen.licensing.error.LicenseErrorMeta;
import com.prisafen.licensing.exception.CallbackFailure;
import com.prisafen.licensing.exception.ExpiredLicenseException;
import com.prisafen.licensing.exception.InvalidLicenseException;
import com.prisafen.licensing.repo.LicenseRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

public class ToroLicenseProvider
    extends DeserializingLicenseProvider
{
    private final LicenseRepository licenseRepository;

    public ToroLicenseProvider(LicenseRepository licenseRepository)
    {
        this.licenseRepository = licenseRepository;
    }

    @Override
    protected final byte[] getLicenseData(Object context)
    {
        // A null context yields no data, and so does a blank stored string.
        if (context == null) return null;

        // Returns encoded license string
        String licenseData = licenseRepository.getLicense();
        if (licenseData == null || licenseData.trim().length() == 0) return null;
        // Remove all line feeds before base64 decoding
        licenseData = licenseData.replace("\n", "");

        // Line feeds are stripped first so that wrapped base64 text decodes as one block.
        return Base64.decodeBase64(licenseData);
    }

    /**
     * Decodes the same way as getLicenseData, then has LicenseManager decrypt, verify and validate
     * the result; any InvalidLicenseException goes up to storeLicense, which decides which errors
     * are fatal.
     */
    private void validateLicense(String licenseData)
            throws InvalidLicenseException
    {
        try {
            licenseData = licenseData.replace("\n", "");
            SignedLicense signedLicense = deserializeLicense(Base64.decodeBase64(licenseData));
            License license = LicenseManager.getInstance().decryptAndVerifyLicense(signedLicense);
            LicenseManager.getInstance().validateLicense(license);
        }catch (InvalidLicenseException ex) {
            throw ex;
        }
    }

    /**
     * Store/Update the encoded license into the specified license repository.
     *
     * @param licenseData  Encoded license string.
     * @throws InvalidLicenseException
     */
    public static void storeLicense(String licenseData)
            throws InvalidLicenseException
    {
        try {
            // A fresh provider over the configured repository is built only to reach the
            // instance-level validateLicense and the inherited deserializeLicense.
            ToroLicenseProvider toroLicenseProvider = new ToroLicenseProvider(LicenseManagerProperties.getInstance().getLicenseRepository());

            // validate licensing
            toroLicenseProvider.validateLicense(licenseData);
        }catch (ExpiredLicenseException ex) {
            // This catch must come before the InvalidLicenseException one, because
            // ExpiredLicenseException is a subtype of it and would otherwise be handled there.
            throw ex;
        }catch (InvalidLicenseException ex) {
            if (ex.getError() == null || ex.getError().size() == 0) {
                throw ex; // reject licenses that could not be decoded, decrypted or verified
            }
            // Other errors, such as date-not-ready, CPU count or IP address, fall through the loop
            // and the license is still stored; for example, a license failing only
            // EXCEED_CPU_COUNT is installed.
            for (LicenseErrorMeta error : ex.getError()) {
                switch (error.getError()) {
                    case INVALID_ISSUER:
                    case INVALID_PRODUCT_KEY:
                    case INVALID_PRODUCT:
                        throw new InvalidLicenseException(error.getMessage()); // reject licenses with issuer/key/product errors
                }
            }
        }catch (Exception ex) {
            // Any other failure, such as a runtime error while decoding, is reported as a generic
            // invalid license.
            throw new InvalidLicenseException("License is invalid");
        }

        // else store the license
        LicenseRepository repo = LicenseManagerProperties.getInstance().getLicenseRepository();
        repo.updateLicense(licenseData);

        // reset to OK status as installed new licenses.
        repo.updateStatus(LicenseStatus.OK);
        // Error, reason and callback-failure date belong to the previous license, so they are
        // dropped before the new one is checked.
        repo.removeError();
        repo.removeReason();
        repo.removeLastCallbackFailureDate();

        // clear cached license
        LicenseManager.getInstance().clearLicenseCache();
        // build license cache
        License license = LicenseManager.getInstance().getLicense();
        // This validates the license now held by LicenseManager, so the validator treats it as
        // installed and records its tolerated errors in the repository. The exception is ignored
        // because the license is already stored.
        try {
            LicenseManager.getInstance().validateLicense(license);
        }catch (InvalidLicenseException ex) {
        }

        // send callback after installed new license
        try {
            // A callback failure is only printed to stderr and does not undo the install.
            LicenseManager.getInstance().callback();
        }catch (CallbackFailure ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Removes the stored license and clears the license cache.
     */
    public static void clearLicense()
    {
        // The cache is cleared after the repository entry is removed, the same order storeLicense
        // uses after writing.
        LicenseManagerProperties.getInstance().getLicenseRepository().removeLicense();
        LicenseManager.getInstance().clearLicenseCache();
    }

    /**
     * Return the current status, reason of the current license.
     *
     * @return  String[]
     *              status = item 1 of array
     *              reason = item 2 of array
     */
    public static String[] getLicenseStatusAndReason()
    {
        LicenseStatus licenseStatus = LicenseManagerProperties.getInstance().getLicenseRepository().getStatus();
        // A null status becomes this fixed placeholder, and a null reason becomes the OK
        // description; a repository with neither returns the placeholder and "OK".
        String status = "unkown_license_status";
        if (licenseStatus != null) {
            status = licenseStatus.getDescription();
        }
        String[] output = new String[2];
        output[0] = status;
        String reason = LicenseManagerProperties.getInstance().getLicenseRepository().getReason();
        if (reason == null) reason = LicenseStatus.OK.getDescription();
        output[1] = reason;
        return output;
    }

    /**
     * Return the current license string.
     *
     * @return  String
     */
    public static Optional<String> getLicenseString()
    {
        String licenseData = LicenseManagerProperties.getInstance().getLicenseRepository().getLicense();
        // Both null and empty stored values give an empty Optional; whitespace-only text such as "
        // " is returned as is.
        if (licenseData == null) licenseData = "";
        if (licenseData == null || licenseData.length() <= 0) licenseData = null;
        return Optional.ofNullable(licenseData);
    }

    /**
     * Return the license errors if there are
     * any
     */
    @Deprecated
    public static Map<String, String> getLicenseErrors()
    {
        String errors = LicenseManagerProperties.getInstance().getLicenseRepository().getError();
        if (errors == null) errors = "";
        Properties p = new Properties();
        try {
            // The stored error text is parsed as a Properties document keyed by the LicenseError
            // keys written by the validator's logError; null storage parses to an empty map.
            p.load(new ByteArrayInputStream(errors.getBytes()));
        }catch (IOException ex) {
            ex.printStackTrace();
        }

        // The LinkedHashMap keeps the order in which Properties.keySet yields keys, which need not
        // be the stored order.
        Map<String, String> errorMap = new LinkedHashMap<String, String>();
        for (Object key : p.keySet()) {
            String propertyKey = (String) key;
            errorMap.put(propertyKey, p.getProperty(propertyKey));
        }
        return errorMap;
    }
}
