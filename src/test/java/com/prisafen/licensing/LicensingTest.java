/*
 * Exercises the library through one user preferences node that is configured once per class and
 * wiped before each test. configure first sets the callback URL system property to a loopback port
 * that was free when probed, then installs LicenseManagerProperties. clearState empties the node
 * and drops the cached license, because the LicenseManager singleton outlives each test. The tests
 * cover product key generation, refusal of licenses that fail verification, checker messages and
 * per-term validation errors. They also cover callback failure bookkeeping, status reporting,
 * repository clearing and enum parsing.
 */
package com.prisafen.licensing;

import com.prisafen.licensing.constant.LicenseError;
import com.prisafen.licensing.constant.LicenseStatus;
import com.prisafen.licensing.exception.CallbackFailure;
import com.prisafen.licensing.exception.ExpiredLicenseException;
import com.prisafen.licensing.exception.InvalidLicenseException;
import com.prisafen.licensing.provider.Product;
import com.prisafen.licensing.provider.ProductKeyProvider;
import com.prisafen.licensing.repo.LicenseRepository;
import com.prisafen.licensing.util.LicenseChecker;
import com.prisafen.licensing.util.LicenseMessage;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.prefs.Preferences;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The library's jobs, configured as an embedding program does it, with the stand-in vendor key.
 * No license verifies against that key, so every license here is refused at that check.
 */
public class LicensingTest {

    private static final Preferences NODE = Preferences.userRoot().node("com/prisafen/licensing/test");
    private static LicenseRepository repository;

    @BeforeClass
    public static void configure() throws Exception {
        // A port that was free a moment ago, so the callback finds nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket closes when this block ends, so only the port number is kept.
            System.setProperty("prisafen.licensing.callbackUrl", "http://127.0.0.1:" + socket.getLocalPort());
        }
        X509EncodedKeySpec key = new X509EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/vendor-public-key.der")));
        LicenseManagerProperties.setInstance(new LicenseManagerProperties(new Product("Test", "1.0"), NODE,
                KeyFactory.getInstance("RSA").generatePublic(key), "password".toCharArray()));
        // This is the same repository the LicenseManager is built on, since both take it from
        // these properties.
        repository = LicenseManagerProperties.getInstance().getLicenseRepository();
    }

    @Before
    public void clearState() throws Exception {
        // Clearing the node alone would leave a license cached in the singleton's volatile field,
        // so both steps are needed.
        NODE.clear();
        LicenseManager.getInstance().clearLicenseCache();
    }

    @Test
    public void productKeyIsMadeOnceKeptAndPadded() throws Exception {
        ProductKeyProvider provider = new ProductKeyProvider(repository);
        String key = provider.getProductKey();
        // Four groups of four uppercase base-36 characters joined by hyphens, 19 characters in
        // all.
        assertTrue(key, key.matches("[0-9A-Z]{4}(-[0-9A-Z]{4}){3}"));
        // The key is expected to be stored on first request and returned unchanged on the second.
        assertEquals(key, repository.getProductKey());
        assertEquals(key, provider.getProductKey());

        // A random value with fewer than 16 base-36 digits still gives four groups of four, and a
        // blank stored key is replaced.
        Field random = ProductKeyProvider.class.getDeclaredField("random");
        random.setAccessible(true);
        // Only nextBytes is overridden, so the expected key below holds only if the provider draws
        // its randomness through nextBytes.
        random.set(provider, new SecureRandom() {
            @Override
            public void nextBytes(byte[] bytes) {
                Arrays.fill(bytes, (byte) 0);
            }
        });
        // Set after the swap, so the replacement key is made from the substituted source.
        repository.updateProductKey(" ");
        assertEquals("0000-0000-0000-0000", provider.getProductKey());
    }

    @Test
    public void storeLicenseRefusesWhatDoesNotVerify() throws Exception {
        // A WARN status is recorded first, so each refusal can be shown to leave it in place.
        repository.warnLicense("earlier");
        // The first input does not decode; the second is a well-formed SignedLicense that fails at
        // the signature. Both must end in InvalidLicenseException with an empty error set.
        for (String licenseData : new String[] { "not a license", unverifiedLicense() }) {
            try {
                ToroLicenseProvider.storeLicense(licenseData);
                fail("stored " + licenseData);
            } catch (InvalidLicenseException expected) {
                assertTrue(expected.getError().isEmpty());
            }
            assertFalse(ToroLicenseProvider.getLicenseString().isPresent());
            assertEquals(LicenseStatus.WARN, repository.getStatus());
        }
    }

    @Test
    public void licenseMessage() throws Exception {
        LicenseMessage message = new LicenseChecker().validateLicense();
        assertEquals("license.requestTrial", message.getKey());
        assertArrayEquals(new String[] { "//licensing.example/marketplace/applications" }, message.getArgs());

        // Writing straight to the repository skips storeLicense's checks, so the checker itself
        // meets the unverifiable license.
        repository.updateLicense(unverifiedLicense());
        assertEquals("license.invalidLicense", new LicenseChecker().validateLicense().getKey());
    }

    @Test
    public void validateLicenseReportsEachBrokenTerm() {
        // The node was cleared, so this call makes and stores a fresh key that the licenses below
        // are bound to.
        String key = new ProductKeyProvider(repository).getProductKey();
        String issuer = "TORO Limited";
        long now = System.currentTimeMillis();
        long hour = 3600000L;
        int cpus = Runtime.getRuntime().availableProcessors();
        // Baseline that should pass: valid from an hour ago to an hour ahead, CPU limit equal to
        // this machine's count, blank IPs for any.
        LicenseManager.getInstance().validateLicense(new License(key, issuer, "Test", now - hour, now + hour, cpus, "", false));

        // Dates of 0 and a CPU count of -1 mean no date and any count, so each variant breaks only
        // the named term.
        assertError(LicenseError.INVALID_PRODUCT_KEY, new License("AAAA-AAAA-AAAA-AAAA", issuer, "Test", 0, 0, -1, "", false));
        assertError(LicenseError.INVALID_ISSUER, new License(key, "Someone", "Test", 0, 0, -1, "", false));
        assertError(LicenseError.INVALID_PRODUCT, new License(key, issuer, "Other", 0, 0, -1, "", false));
        assertError(LicenseError.LICENSE_DATE_NOT_READY, new License(key, issuer, "Test", now + hour, 0, -1, "", false));
        // A limit of 0 is not negative, so it is a real limit, below any machine's processor
        // count.
        assertError(LicenseError.EXCEED_CPU_COUNT, new License(key, issuer, "Test", 0, 0, 0, "", false));
        try {
            // Expiry is tested apart from assertError: ExpiredLicenseException has only a message
            // constructor, so its error set is empty and the size check there would fail.
            LicenseManager.getInstance().validateLicense(new License(key, issuer, "Test", 0, now - hour, -1, "", false));
            fail("an expired license passed");
        } catch (ExpiredLicenseException expected) {
        }
    }

    @Test
    public void callbackWithNoServerFailsAndKeepsTheFirstFailureDate() throws Exception {
        // Nothing listens on the configured port, so the connection error is expected as the
        // cause.
        assertTrue(callbackFailure().getCause() instanceof ConnectException);
        long first = repository.getLastCallbackFailureDate();
        assertTrue(first > 0);
        // The pause makes a second failure time differ from the first if it were overwritten.
        Thread.sleep(5);
        // An exact class match rules out subclasses such as ExcessiveCallbackException.
        assertEquals(CallbackFailure.class, callbackFailure().getClass());
        assertEquals(first, repository.getLastCallbackFailureDate());
    }

    @Test
    public void licenseStateReports() {
        // The expected pair for an empty node, with the status text exactly as the library
        // produces it.
        assertArrayEquals(new String[] { "unkown_license_status", "OK" }, ToroLicenseProvider.getLicenseStatusAndReason());
        repository.updateLicense("data");
        assertEquals("data", ToroLicenseProvider.getLicenseString().get());
        // Errors are stored as key=message lines and are expected back as a map.
        repository.updateError("cpu=Too many CPUs\n");
        assertEquals(Collections.singletonMap("cpu", "Too many CPUs"), ToroLicenseProvider.getLicenseErrors());

        // Revoking goes through clearLicense, so the license is gone with the errors.
        repository.revokeLicense("refunded");
        assertArrayEquals(new String[] { "REVOKED", "refunded" }, ToroLicenseProvider.getLicenseStatusAndReason());
        assertFalse(ToroLicenseProvider.getLicenseString().isPresent());
        assertTrue(ToroLicenseProvider.getLicenseErrors().isEmpty());
    }

    @Test
    public void repositoryExpiresWarnsAndClears() {
        repository.updateLicense("data");
        // Expiring is expected to set the status and reason and to drop the stored license.
        repository.expireLicense("ended");
        assertEquals(LicenseStatus.EXPIRED, repository.getStatus());
        assertEquals("ended", repository.getReason());
        assertNull(repository.getLicense());
        repository.warnLicense("look");
        assertEquals(LicenseStatus.WARN, repository.getStatus());
        assertEquals("look", repository.getReason());

        repository.updateProductKey("KEY");
        repository.updateLicense("data");
        repository.updateError("cpu=1");
        repository.updateLastCallbackFailureDate(5L);
        // Every stored value is expected gone; the failure date reads -1 when none is stored.
        repository.clear();
        assertNull(repository.getStatus());
        assertNull(repository.getReason());
        assertNull(repository.getLicense());
        assertNull(repository.getError());
        assertNull(repository.getProductKey());
        assertEquals(-1L, repository.getLastCallbackFailureDate());
    }

    @Test
    public void statusAndErrorParsingIgnoresCase() {
        // Status parsing ignores case and throws IllegalArgumentException on unknown or empty
        // text. LicenseError.of, below, returns null for unknown text instead.
        assertEquals(LicenseStatus.REVOKED, LicenseStatus.from("revoked"));
        for (String status : new String[] { "unknown", "" }) {
            try {
                LicenseStatus.from(status);
                fail("parsed " + status);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(LicenseError.EXCEED_CPU_COUNT, LicenseError.of("CPU"));
        assertNull(LicenseError.of("unknown"));
    }

    private static void assertError(LicenseError error, License license) {
        try {
            LicenseManager.getInstance().validateLicense(license);
            fail("no " + error);
        } catch (InvalidLicenseException e) {
            // A size of one shows the license broke only the named term.
            assertEquals(1, e.getError().size());
            assertEquals(error, e.getError().iterator().next().getError());
        }
    }

    /**
     * Only CallbackFailure is caught, so any runtime exception propagates and fails the test.
     */
    private static CallbackFailure callbackFailure() {
        try {
            LicenseManager.getInstance().callback();
        } catch (CallbackFailure e) {
            return e;
        }
        throw new AssertionError("the callback succeeded");
    }

    /** A serialized SignedLicense whose signature does not verify, encoded as it is stored. */
    private static String unverifiedLicense() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The 32 content bytes are a 16-byte IV plus one 16-byte block. The object
            // deserializes cleanly, so refusal comes from the signature check.
            out.writeObject(new SignedLicense(new byte[32], new byte[256]));
        }
        // Base64 text, the same form the repository holds and storeLicense receives.
        return Base64.encodeBase64String(bytes.toByteArray());
    }
}
