/*
 * Checks a decoded License against the configured product key, a fixed issuer name, the product
 * name, its validity dates, the machine's CPU count and its network addresses. Failures are
 * collected and thrown together as one InvalidLicenseException, except expiry, which throws
 * ExpiredLicenseException at once. When the license equals the one LicenseManager currently holds,
 * each passing check removes its key from the repository's stored error properties, and failures
 * are written back with an expire or warn update. Any other license, such as one being trialled
 * before install, leaves the repository untouched. logError and clearError read and write the same
 * properties text.
 */
package com.prisafen.licensing;

import com.prisafen.licensing.constant.LicenseError;
import com.prisafen.licensing.error.LicenseErrorMeta;
import com.prisafen.licensing.exception.ExpiredLicenseException;
import com.prisafen.licensing.exception.InvalidLicenseException;
import com.prisafen.licensing.provider.Product;
import com.prisafen.licensing.provider.ProductKeyProvider;
import com.prisafen.licensing.repo.LicenseRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public final class ToroLicenseValidator
    implements LicenseValidator
{
    private final LicenseRepository licenseRepository;
    private final ProductKeyProvider productKeyProvider;
    private final Product product;

    /**
     * Constructs the standard license validator for use with
     * licensing API
     *
     * @param licenseRepository
     * @param productKeyProvider
     * @param product
     */
    ToroLicenseValidator(LicenseRepository licenseRepository, ProductKeyProvider productKeyProvider, Product product)
    {
        // The null checks fail at construction rather than at the first validation.
        Objects.requireNonNull(product, "Product must not be null");
        Objects.requireNonNull(productKeyProvider, "Product key provider must not be null");
        Objects.requireNonNull(licenseRepository, "licenseRepository must not be null");

        this.productKeyProvider = productKeyProvider;
        this.licenseRepository = licenseRepository;
        this.product = product;
    }

    @Override
    public final void validateLicense(License license)
        throws InvalidLicenseException
    {
        // This equality alone decides whether the repository may be changed during this run.
        boolean isInstalledLicense = license.equals(LicenseManager.getInstance().getLicense()); // checks further if the supplied argument is actual a installed license

        try {
            // License metadata errors
            Set<LicenseErrorMeta> errors = new LinkedHashSet<LicenseErrorMeta>();

            // Check product key
            if (!license.getProductKey().equals(this.productKeyProvider.getProductKey())) {
                errors.add(new LicenseErrorMeta(LicenseError.INVALID_PRODUCT_KEY, "Product Key is not valid"));
            }else {
                if (isInstalledLicense) clearError(LicenseError.INVALID_PRODUCT_KEY);
            }

            // Check product issuer
            if (!license.getIssuer().equals("TORO Limited")) {
                errors.add(new LicenseErrorMeta(LicenseError.INVALID_ISSUER, "Issuer is not valid [" + license.getIssuer() + "]"));
            }else {
                if (isInstalledLicense) clearError(LicenseError.INVALID_ISSUER);
            }

            // Check product
            if (!license.getProductName().equals(this.product.getName())) {
                errors.add(new LicenseErrorMeta(LicenseError.INVALID_PRODUCT, "Product is not valid [" + license.getProductName() + "]"));
            }else {
                if (isInstalledLicense) clearError(LicenseError.INVALID_PRODUCT);
            }

            // Check expiry
            if (System.currentTimeMillis() > license.getGoodBeforeDate() && license.getGoodBeforeDate() > 0) {
                // A good-before date of zero or less means no expiry. A past positive date throws
                // at once, which skips the CPU and IP checks and drops the errors already
                // collected.
                throw new ExpiredLicenseException("License has expired [" + new Date(license.getGoodBeforeDate()) + "]");
            }

            // Check license valid date
            if (System.currentTimeMillis() < license.getGoodAfterDate() && license.getGoodAfterDate() > 0) {
                // Zero likewise disables the not-before check; a future date is recorded as an
                // error, not thrown.
                errors.add(new LicenseErrorMeta(LicenseError.LICENSE_DATE_NOT_READY, "License isn't ready yet [" + new Date(license.getGoodAfterDate()) + "]"));
            }else {
                if (isInstalledLicense) clearError(LicenseError.LICENSE_DATE_NOT_READY);
            }

            // Number of cpu
            if (Runtime.getRuntime().availableProcessors() > license.getCpuCores() && license.getCpuCores() >= 0) {
                // A negative core count disables the limit. Example: a limit of 4 on an 8-core
                // host records "Too many CPUs [8]".
                errors.add(new LicenseErrorMeta(LicenseError.EXCEED_CPU_COUNT, "License's CPU insufficient. Too many CPUs [" + Runtime.getRuntime().availableProcessors() + "]"));
            }else {
                if (isInstalledLicense) clearError(LicenseError.EXCEED_CPU_COUNT);
            }

            // The IP error is cleared before checking, so it comes back only if this run finds a
            // mismatch; a license with no IP list always drops it.
            if (isInstalledLicense) clearError(LicenseError.UNSUPPORTED_IP_ADDRESS);

            // check acceptable ips
            if (license.getIpAddresses() != null && license.getIpAddresses().trim().length() > 0) {
                // ips from license
                List<String> ipAddrList = new LinkedList<String>(Arrays.asList(license.getIpAddresses().split(",")));

                // License entries are compared exactly as split on commas, untrimmed, so "a, b"
                // holds " b".
                try {
                    // ips for running server
                    Enumeration e = NetworkInterface.getNetworkInterfaces();
                    List<String> invalidIps = new LinkedList<String>();
                    interfaces:
                    while (e.hasMoreElements()) {
                        NetworkInterface n = (NetworkInterface) e.nextElement();
                        Enumeration ee = n.getInetAddresses();
                        while (ee.hasMoreElements())
                        {
                            InetAddress i = (InetAddress) ee.nextElement();
                            // Loopback is skipped only in these two exact text forms; a host with
                            // nothing but these addresses records no IP error.
                            if (i.getHostAddress().equals("127.0.0.1") || i.getHostAddress().equals("0:0:0:0:0:0:0:1%1")) continue;
                            // Addresses seen before the first match are collected; if nothing
                            // matches, every non-loopback address is reported.
                            if (!ipAddrList.contains(i.getHostAddress())) {
                                invalidIps.add(i.getHostAddress());
                            }else {
                                invalidIps.clear(); // server has at least one of the licensed IPs, so it is accepted
                                break interfaces;
                            }
                        }
                    }
                    if (invalidIps.size() > 0) {
                        errors.add(new LicenseErrorMeta(LicenseError.UNSUPPORTED_IP_ADDRESS, "Invalid IP addresses found " + invalidIps.toString()));
                    }
                }catch (Exception ex) {
                    // Failure to enumerate interfaces counts as an IP error instead of ending the
                    // validation.
                    errors.add(new LicenseErrorMeta(LicenseError.UNSUPPORTED_IP_ADDRESS, "Could not determine IP addresses"));
                }
            }

            if (errors.size() > 0) {
                // The LinkedHashSet keeps errors in the order found, and equal entries are kept
                // once.
                throw new InvalidLicenseException(errors);
            }
        }catch (InvalidLicenseException ex) {
            // Only the installed license updates the repository; a trial license from storeLicense
            // just passes the exception on.
            if (isInstalledLicense) {
                if (ex instanceof  ExpiredLicenseException) {
                    licenseRepository.expireLicense(ex.getMessage());
                }else {
                    logError(ex.getError().toArray(new LicenseErrorMeta[0]));
                    // The warn update runs only when the exception carries at least one error.
                    if (ex.getError().size() > 0) {
                        licenseRepository.warnLicense("Installed license encountered some error.");
                    }
                }
            }
            // The exception is rethrown in every case, so callers see it after any repository
            // updates.
            throw ex;
        }
    }

    /**
     * Log license error
     *
     * @param licenseErrorMetas
     */
    protected final void logError(LicenseErrorMeta... licenseErrorMetas)
        throws InvalidLicenseException
    {
        // Returns stored license error metadata
        String errors = this.licenseRepository.getError();
        if (errors == null) errors = "";

        Properties p = new Properties();
        try {
            // Stored text is parsed only when non-blank.
            if (errors.trim().length() > 0) {
                p.load(new ByteArrayInputStream(errors.getBytes()));
            }

            for (LicenseErrorMeta licenseErrorMeta : licenseErrorMetas) {
                // An existing key keeps its first message, so a repeated error does not overwrite
                // the text already stored.
                if (!p.containsKey(licenseErrorMeta.getError().getKey())) {
                    p.setProperty(licenseErrorMeta.getError().getKey(), licenseErrorMeta.getMessage());
                }
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            p.store(bos, "");
            // Nothing is written when no properties exist, for example when called with no errors
            // and nothing stored.
            if (p.size() > 0) {
                this.licenseRepository.updateError(bos.toString());
            }
        }catch (Exception ex) {
            // Any load or store failure is rethrown with its cause.
            throw new InvalidLicenseException("Could not store license metadata", ex);
        }
    }

    /**
     * Clear error
     *
     * @param licenseError
     *
     * @throws InvalidLicenseException If the metadata error couldn't
     *                                 be stored
     */
    protected final void clearError(LicenseError licenseError)
    {
        // Returns stored license error metadata
        String errors = this.licenseRepository.getError();
        if (errors == null) errors = "";

        Properties p = new Properties();
        try {
            if (errors.trim().length() > 0) {
                p.load(new ByteArrayInputStream(errors.getBytes()));
            }

            // Storage is rewritten only if the key was present, which avoids a write for every
            // passing check.
            if (p.containsKey(licenseError.getKey())) {
                p.remove(licenseError.getKey());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                p.store(bos, "");

                this.licenseRepository.updateError(bos.toString());
            }
        }catch (Exception ex) {
            throw new InvalidLicenseException("Could not store license metadata", ex);
        }finally {
            // This runs even when nothing changed or a failure occurred, so a passing check on
            // empty storage still calls removeError each time.
            if (p.size() == 0) {
                this.licenseRepository.removeError(); // Clear error file if empty
            }
        }
    }
}
