/*
 * Configures the library once and then drives it in the order an embedding program would. The RSA
 * key comes from a DER file, and the preferences node comes from the user root. setInstance must
 * run before anything reaches LicenseManagerProperties.getInstance or LicenseManager.getInstance,
 * or those throw IllegalStateException. The program prints the product key, optionally installs a
 * license, attempts a callback, and prints the checker message and the stored state. Install and
 * callback failures are printed instead of thrown, so the report always runs.
 */
package com.prisafen.example;

import com.prisafen.licensing.LicenseManager;
import com.prisafen.licensing.LicenseManagerProperties;
import com.prisafen.licensing.ToroLicenseProvider;
import com.prisafen.licensing.provider.Product;
import com.prisafen.licensing.provider.ProductKeyProvider;
import com.prisafen.licensing.util.LicenseChecker;
import com.prisafen.licensing.util.LicenseMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.prefs.Preferences;

/**
 * The embedding program's part: configures the library, shows the product key, installs the
 * license file named as the argument, calls back to the licensing server and shows the state.
 */
public final class LicenseExample {

    public static void main(String[] args) throws Exception {
        // X509EncodedKeySpec takes the DER SubjectPublicKeyInfo form; a file in another form makes
        // generatePublic throw and ends main.
        PublicKey vendorKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/vendor-public-key.der"))));
        // Must come before the next line, which reads the properties back through getInstance.
        LicenseManagerProperties.setInstance(new LicenseManagerProperties(new Product("Example", "1.0"),
                Preferences.userRoot().node("com/prisafen/example"), vendorKey, "placeholder".toCharArray()));

        System.out.println("Product key: " + new ProductKeyProvider(
                LicenseManagerProperties.getInstance().getLicenseRepository()).getProductKey());
        if (args.length > 0) {
            try {
                // The whole file is read as UTF-8 text; InvalidLicenseException is a
                // RuntimeException, so a refused license lands in the catch below.
                ToroLicenseProvider.storeLicense(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
                System.out.println("License installed");
            } catch (RuntimeException e) {
                System.out.println("License refused: " + e);
            }
        }
        try {
            // CallbackFailure is checked, so catching Exception covers both it and runtime
            // failures; the cause is printed because connection errors arrive wrapped.
            LicenseManager.getInstance().callback();
            System.out.println("Callback done");
        } catch (Exception e) {
            System.out.println("Callback refused: " + e + (e.getCause() == null ? "" : ", caused by " + e.getCause()));
        }
        LicenseMessage message = new LicenseChecker().validateLicense();
        // The checker may return null, shown as "none".
        System.out.println("Message: " + (message == null ? "none" : message.getKey() + " " + Arrays.toString(message.getArgs())));
        System.out.println("Status and reason: " + Arrays.toString(ToroLicenseProvider.getLicenseStatusAndReason()));
        System.out.println("License: " + ToroLicenseProvider.getLicenseString());
        System.out.println("Errors: " + ToroLicenseProvider.getLicenseErrors());
        LicenseManagerProperties.getInstance().getLicenseRepository().flush();
    }
}
