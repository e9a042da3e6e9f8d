/*
 * Posts the locally stored license status, any stored error details, an instance UUID, a timestamp
 * and the product version to a server URL ending in the product key, then reads back a signed
 * reply. The reply is deserialized, decrypted and verified, parsed as properties, and used to
 * update the LicenseRepository: status, reason, a replacement license, or revocation. callback is
 * synchronized and throttled to one try per ten minutes once a reply has been awaited. The first
 * failure in a row is recorded in the repository. In-memory fields expose the last callback time,
 * the attempt count and the last failure date.
 */
package com.prisafen.licensing;

import com.prisafen.licensing.constant.LicenseStatus;
import com.prisafen.licensing.exception.CallbackFailure;
import com.prisafen.licensing.exception.ExcessiveCallbackException;
import com.prisafen.licensing.exception.ExpiredLicenseException;
import com.prisafen.licensing.exception.ServerCallbackFailure;
import com.prisafen.licensing.provider.Product;
import com.prisafen.licensing.provider.ProductKeyProvider;
import com.prisafen.licensing.repo.LicenseRepository;
import com.prisafen.licensing.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

final class ToroLicenseCallbackHandler implements LicenseCallbackHandler {

    /**
     * Generated once at class initialisation, so every callback from this class in the running JVM
     * sends the same callbackUUID.
     */
    private static final String INSTANCE_UUID = UUID.randomUUID().toString();
    /**
     * Largest allowed gap, in whole hours, between the local clock and the server's currentTime
     * before the license is revoked.
     */
    private static final int MAX_TIME_DIFFERENCE = 48; // hours

    private final LicenseRepository licenseRepository;
    private final LicenseValidator licenseValidator;
    private final ProductKeyProvider productKeyProvider;
    private final DeserializingLicenseProvider licenseProvider;
    private final String callbackUrl;
    private final Product product;

    /**
     * Timestamps here are epoch milliseconds and -1 means unset; lastCallbackFailure starts from
     * the stored failure date, so it carries over between handler instances.
     */
    private final AtomicLong lastCallback;
    private final AtomicLong lastCallbackAttempt;
    private final AtomicLong lastCallbackFailure;
    private final AtomicLong attempts;

    ToroLicenseCallbackHandler(LicenseRepository licenseRepository, LicenseValidator licenseValidator,
            DeserializingLicenseProvider licenseProvider, ProductKeyProvider productKeyProvider,
            Product product) {
        this.product = Objects.requireNonNull(product, "Product must not be null");
        this.licenseRepository = Objects.requireNonNull(licenseRepository, "licenseRepository must not be null");
        this.licenseValidator = Objects.requireNonNull(licenseValidator, "licenseValidator must not be null");
        this.productKeyProvider = Objects.requireNonNull(productKeyProvider, "productKeyProvider must not be null");
        this.licenseProvider = Objects.requireNonNull(licenseProvider, "licenseProvider must not be null");
        // The base URL comes from a system property when it is set; the product key is appended as
        // a path segment at call time.
        this.callbackUrl = System.getProperty("prisafen.licensing.callbackUrl", "https://my.acme.example");
        this.lastCallback = new AtomicLong(-1);
        this.attempts = new AtomicLong(0);
        this.lastCallbackFailure = new AtomicLong(licenseRepository.getLastCallbackFailureDate());
        this.lastCallbackAttempt = new AtomicLong(-1);
    }

    @Override
    public long getLastCallback() {
        return this.lastCallback.get();
    }

    @Override
    public synchronized void callback() throws CallbackFailure, ServerCallbackFailure {
        boolean useCallback = false;

        long lastAttempt = lastCallbackAttempt.get();
        // -1 means no reply has been awaited since construction, so the first call always
        // proceeds.
        if (lastAttempt == -1L) {
            useCallback = true;
        } else {
            LocalDateTime lastAttemptTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastAttempt), ZoneId.systemDefault());
            // Throttle example: with the last attempt at 12:00, a call at 12:05 fails this check
            // and throws ExcessiveCallbackException, while one at 12:11 proceeds; both times are
            // compared in the system default zone.
            if (LocalDateTime.now().isAfter(lastAttemptTime.plusMinutes(10L))) {
                useCallback = true;
            } else {
                useCallback = false;
            }
        }

        if (useCallback) {
            // Counts every call that passes the throttle, including ones that later fail.
            this.attempts.incrementAndGet();
            try {
                // Validation runs before the repository is read below; any exception it throws,
                // including InvalidLicenseException, is discarded and the callback continues.
                License license = LicenseManager.getInstance().getLicense();
                if (license != null) {
                    this.licenseValidator.validateLicense(license);
                }
            } catch (Exception ignore) {
            }
            long currentTime = System.currentTimeMillis();
            // Stored error text is treated as properties-file content (key=value lines) and merged
            // into the payload below.
            String body = licenseRepository.getError();
            if (body == null) {
                body = "";
            }
            Properties props = new Properties();
            LicenseStatus licenseStatus = licenseRepository.getStatus();
            // A missing stored status is reported as OK.
            if (licenseStatus == null) {
                licenseStatus = LicenseStatus.OK;
            }
            String status = licenseStatus.toString();
            props.setProperty("status", status);
            // An EXPIRED status is sent unchanged and the error text is not sent. Otherwise blank
            // error text keeps the status, and non-blank text forces WARN and adds its keys.
            if (!LicenseStatus.EXPIRED.equalsIgnoreCase(status)) {
                if (status != null && body.trim().length() <= 0) {
                    props.setProperty("status", status);
                } else if (body != null && body.trim().length() > 0) {
                    props.setProperty("status", LicenseStatus.WARN.toString());
                    try (InputStream bais = new ByteArrayInputStream(body.getBytes())) {
                        // Keys loaded from the error text go into the same Properties, so a status
                        // key in that text replaces WARN. callbackUUID and callbackTimestamp are
                        // set afterwards, so that text cannot replace them.
                        props.load(bais);
                    } catch (IOException exception) {
                        throw new CallbackFailure("Unable to prepare callback request payload", exception);
                    }
                } else {
                    props.setProperty("status", LicenseStatus.OK.toString());
                }
            }
            props.setProperty("callbackUUID", INSTANCE_UUID);
            props.setProperty("callbackTimestamp", String.valueOf(currentTime));

            if (product.getVersion() != null) {
                props.setProperty("version", product.getVersion());
            }

            Properties p = new Properties();
            try {
                // The request is a POST of the properties in store format, with a 15 s connect
                // timeout and a 30 s read timeout.
                String url = callbackUrl + "/licensing/" + productKeyProvider.getProductKey();
                URL obj = new URL(url);
                HttpURLConnection con;
                con = (HttpURLConnection) obj.openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(30000);
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", "acme");
                con.setRequestProperty("Accept", "application/octet-stream");
                con.setDoOutput(true);
                props.store(con.getOutputStream(), "");
                // lastCallbackAttempt is set only once the request body has been written. Failures
                // before that point, such as a refused connection, do not start the ten-minute
                // wait.
                long beforeCallbackAttempt = Instant.now().toEpochMilli();
                try (InputStream is = con.getInputStream()) {
                    byte[] response = IOUtils.toByteArray(is);
                    // The reply bytes must form a SignedLicense that LicenseManager can decrypt
                    // and verify; the resulting text is parsed as properties.
                    SignedLicense sl = licenseProvider.deserializeLicense(response);
                    byte[] unenc = LicenseManager.getInstance().decryptAndVerifyData(sl);
                    p.load(new StringReader(new String(unenc)));
                } finally {
                    lastCallbackAttempt.set(beforeCallbackAttempt);
                }
                // A reply that parsed clears both the stored failure date and the in-memory one.
                licenseRepository.removeLastCallbackFailureDate();
                this.lastCallbackFailure.set(-1L);
            } catch (Throwable e) {
                // Only the first failure in a row is stored, and none while the stored status is
                // REVOKED; later failures keep the earlier date. Every Throwable, Errors included,
                // is rethrown as CallbackFailure.
                if (licenseRepository.getLastCallbackFailureDate() == -1L && licenseRepository.getStatus() != LicenseStatus.REVOKED) {
                    licenseRepository.updateLastCallbackFailureDate(currentTime);
                    lastCallback.set(currentTime);
                }
                throw new CallbackFailure("Unable to callback to Acme Server", e);
            }
            try {
                // The reply must carry currentTime; if it is absent or not a number, parseLong
                // throws and the finally block still records lastCallback and flushes. A mismatch
                // revokes the license and skips the rest of the reply.
                if (isServerTimeMismatched(currentTime, Long.parseLong(p.getProperty("currentTime")))) {
                    return;
                }
                LicenseStatus responseLicenseStatus = null;
                if (p.containsKey("status")) {
                    responseLicenseStatus = LicenseStatus.from(p.getProperty("status"));
                }
                String responseReason = p.getProperty("reason");

                String newLicense = p.getProperty("newLicense");
                // A reply without a reason clears the stored one; a reason that is present is
                // stored only through revokeLicense below.
                if (responseReason == null) {
                    licenseRepository.removeReason();
                }
                licenseRepository.updateStatus(responseLicenseStatus);
                String oldLicense = licenseRepository.getLicense();
                // There are three cases. A new license that differs from the stored one is stored,
                // and the license is expired on ExpiredLicenseException. With no stored license, a
                // REVOKED reply whose reason mentions product key not found is reset to OK.
                // Otherwise a REVOKED reply revokes the stored license.
                if (newLicense != null && !newLicense.equals(oldLicense)) {
                    try {
                        ToroLicenseProvider.storeLicense(p.getProperty("newLicense"));
                    } catch (ExpiredLicenseException e) {
                        licenseRepository.expireLicense(e.getMessage());
                    }
                } else if (oldLicense == null || oldLicense.trim().isEmpty()) {
                    if (LicenseStatus.REVOKED == responseLicenseStatus && responseReason != null && responseReason.toLowerCase().contains("product key not found")) {
                        licenseRepository.updateStatus(LicenseStatus.OK);
                        licenseRepository.removeReason();
                    }
                } else if (responseLicenseStatus != null && LicenseStatus.REVOKED == responseLicenseStatus) {
                    licenseRepository.revokeLicense(responseReason);
                }
            } finally {
                // Runs even when reply handling returns early or throws, so every reply that
                // parsed updates lastCallback and is flushed.
                this.lastCallback.set(currentTime);
                licenseRepository.flush();
            }
        } else {
            throw new ExcessiveCallbackException("Unable to execute callback. Wait 10 minutes before calling back");
        }
    }

    private boolean isServerTimeMismatched(long currentTime, long serverTime) {
        // difference is local time minus server time, truncated to whole hours. A server 50 hours
        // behind gives 50, which is over 48, so the license is revoked with "System clock is
        // ahead". A gap of 48 h 59 min truncates to 48 and passes.
        LocalDateTime eccTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(serverTime), ZoneId.systemDefault());
        LocalDateTime now = LocalDateTime.ofInstant(Instant.ofEpochMilli(currentTime), ZoneId.systemDefault());
        long difference = Duration.between(eccTime, now).toHours();
        if (difference < -MAX_TIME_DIFFERENCE || difference > MAX_TIME_DIFFERENCE) {
            licenseRepository.revokeLicense("System clock is " + (difference > MAX_TIME_DIFFERENCE ? "ahead" : "behind"));
            return true;
        }
        return false;
    }

    @Override
    public long getCallbackAttempts() {
        // Counted since this handler was constructed and not persisted.
        return attempts.get();
    }

    @Override
    public long getLastCallbackFailure() {
        // Reset to -1 after a successful reply. The failure branch of callback stores the date
        // only in the repository, and this field reads the repository only at construction.
        return this.lastCallbackFailure.get();
    }
}
