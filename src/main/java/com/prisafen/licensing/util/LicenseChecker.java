/*
 * Turns the license held by LicenseManager into one LicenseMessage, a message key with string
 * arguments. Checks run in a fixed order and the first that matches wins: no license, a failed
 * validation, expiry, a free license, 30 days or less left, then how long ago the last callback
 * was. A validation failure builds its key from the error's own key, with arguments chosen by the
 * error type. Returns null when no check matches.
 */
package com.prisafen.licensing.util;

import com.prisafen.licensing.License;
import com.prisafen.licensing.LicenseManager;
import com.prisafen.licensing.error.LicenseErrorMeta;
import com.prisafen.licensing.exception.InvalidLicenseException;
import com.prisafen.licensing.exception.ObjectDeserializationException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class LicenseChecker {

    public  LicenseMessage validateLicense() {
        License license = null;
        String licenseUrl = "//licensing.example/marketplace/";

        try {
            license = LicenseManager.getInstance().getLicense();

            if (null == license) {
                return new LicenseMessage("license.requestTrial", licenseUrl + "applications");
            }

            // Extended only once a license exists, so messages returned after this point,
            // including those from the catch blocks, carry the product-specific path.
            licenseUrl = licenseUrl + "application/product-" + license.getProductName();

            LicenseManager.getInstance().validateLicense(license);

            int daysLeft = license.getDaysLeft();
            if (license.isExpired())
                return new LicenseMessage("license.expired", licenseUrl);

            if (license.isFree())
                return new LicenseMessage("license.using.free.message");

            // Breaks the remaining time into whole days, hours, minutes and seconds, each step
            // subtracting what the previous unit took; for example 90,061,000 ms gives 1, 1, 1 and
            // 1.
            if (daysLeft <= 30) {
                long millisecondsLeft = license.getMilliSecondsLeft();

                long days = TimeUnit.MILLISECONDS.toDays(millisecondsLeft);
                millisecondsLeft -= TimeUnit.DAYS.toMillis(days);

                long hours = TimeUnit.MILLISECONDS.toHours(millisecondsLeft);
                millisecondsLeft -= TimeUnit.HOURS.toMillis(hours);

                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisecondsLeft);
                millisecondsLeft -= TimeUnit.MINUTES.toMillis(minutes);

                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisecondsLeft);

                return new LicenseMessage("license.timeRunningOut", "" + days, "" + hours, "" + minutes, "" + seconds, licenseUrl);
            }

            long lastCallback = LicenseManager.getInstance().getLastCallback();
            long now = System.currentTimeMillis();
            long day = 1000 * 60 * 60 * 24;
            // Reached only for a license that is not expired, not free and has more than 30 days
            // left; this case covers callbacks older than seven days.
            if (now - 7 * day > lastCallback) {
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTimeInMillis(now - 7 * day - lastCallback);
                return new LicenseMessage("license.callback7", "" + gc.get(Calendar.DAY_OF_YEAR));
            }
            // Tries 3, then 2, then 1 days and reports the largest threshold passed; a callback
            // 2.5 days ago fails the 3-day test and returns "2".
            for (int i = 3; i > 0; i--) {
                if (now - i * day > lastCallback) {
                    return new LicenseMessage("license.callback", "" + i);
                }
            }

        } catch (InvalidLicenseException ex) {
            // A null or empty error collection falls back to the generic invalid-license message.
            if (ex.getError() == null || ex.getError().isEmpty())
                return new LicenseMessage("license.invalidLicense", licenseUrl);

            // Only the first error the collection's iterator yields is reported.
            LicenseErrorMeta error = ex.getError().iterator().next();
            String[] args = new String[0];
            switch (error.getError()) {
                case EXCEED_CPU_COUNT:
                    args = new String[]{ Integer.toString(Runtime.getRuntime().availableProcessors()), licenseUrl };
                    break;
                case LICENSE_EXPIRED:
                    args = new String[]{ new Date(license.getGoodBeforeDate()).toString(), licenseUrl };
                    break;
                case LICENSE_DATE_NOT_READY:
                    args = new String[]{ new Date(license.getGoodAfterDate()).toString(), licenseUrl };
                    break;
                default:
                    args = new String[]{ licenseUrl };
            }
            return new LicenseMessage("license." + error.getError().getKey(), args);
        } catch (ObjectDeserializationException ex) {
            return new LicenseMessage("license.invalidLicense", licenseUrl);
        } catch (Exception ex) {
            return new LicenseMessage("license.invalidLicense", licenseUrl);
        }

        // Also reached when the last callback was less than one day ago.
        return null;
    }

}
