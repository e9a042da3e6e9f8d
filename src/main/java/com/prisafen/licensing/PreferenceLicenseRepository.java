/*
 * Keeps license state as string entries in one java.util.prefs.Preferences node: status, reason,
 * error text, license text, product key and a last-callback-failure timestamp, each under its own
 * key. Getters take the read lock and setters take the write lock of one ReentrantReadWriteLock.
 * While this instance runs a compound update, other readers of this instance wait for it to
 * finish. revokeLicense, expireLicense and warnLicense bundle several updates under one write
 * lock. flush pushes pending changes to the backing store and turns a BackingStoreException into
 * LicensePersistException.
 */
package com.prisafen.licensing;

import com.prisafen.licensing.constant.LicenseStatus;
import com.prisafen.licensing.exception.LicensePersistException;
import com.prisafen.licensing.repo.LicenseRepository;

import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

final class PreferenceLicenseRepository implements LicenseRepository {

    /**
     * Guards every access to preference made through this class. It is reentrant, so the compound
     * methods below can call the single-key setters while already holding the write lock.
     */
    private final ReentrantReadWriteLock lock;
    static final String STATUS_KEY = "status";
    static final String LICENSE_KEY = "license";
    static final String REASON_KEY = "reason";
    static final String ERROR_KEY = "errors";
    static final String PRODUCT_KEY_KEY = "product-key";
    /**
     * Stored as the decimal text of a millisecond timestamp, which getLastCallbackFailureDate
     * reads back with getLong.
     */
    static final String LAST_CALLBACK_FAILURE_DATE_KEY = "lcbf";

    /**
     * Package-private node holding all the keys above; code elsewhere in the package that uses
     * this field directly does not take the lock.
     */
    final Preferences preference;

    PreferenceLicenseRepository(Preferences preference) {
        this.preference = Objects.requireNonNull(preference, "preference must not be null");
        this.lock = new ReentrantReadWriteLock();
    }

    @Override
    public LicenseStatus getStatus() {
        lock.readLock().lock();
        try {
            // A missing key yields null rather than a default status, so callers can tell "never
            // set" apart from any stored status.
            String status = preference.get(STATUS_KEY, null);
            if (status == null) {
                return null;
            }
            // updateStatus stores value.getDescription(), so that text is what LicenseStatus.from
            // receives here.
            return LicenseStatus.from(status);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public String getReason() {
        lock.readLock().lock();
        try {
            return preference.get(REASON_KEY, null);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public String getError() {
        lock.readLock().lock();
        try {
            return preference.get(ERROR_KEY, null);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void updateError(String value) {
        lock.writeLock().lock();
        try {
            // Preferences.put rejects a null value with NullPointerException, which applies to
            // every put in this class; use the matching remove method to clear a key.
            preference.put(ERROR_KEY, value);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void updateReason(String value) {
        lock.writeLock().lock();
        try {
            preference.put(REASON_KEY, value);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void updateStatus(LicenseStatus value) {
        lock.writeLock().lock();
        try {
            // value must not be null, since getDescription is called on it.
            preference.put(STATUS_KEY, value.getDescription());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void removeError() {
        lock.writeLock().lock();
        try {
            preference.remove(ERROR_KEY);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void removeReason() {
        lock.writeLock().lock();
        try {
            preference.remove(REASON_KEY);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void removeStatus() {
        lock.writeLock().lock();
        try {
            preference.remove(STATUS_KEY);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public String getLicense() {
        lock.readLock().lock();
        try {
            return preference.get(LICENSE_KEY, null);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void updateLicense(String value) {
        lock.writeLock().lock();
        try {
            preference.put(LICENSE_KEY, value);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void removeLicense() {
        lock.writeLock().lock();
        try {
            preference.remove(LICENSE_KEY);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void clear() {
        lock.writeLock().lock();
        try {
            try {
                // Removes every key in the node; a failure such as BackingStoreException is
                // printed to standard error and the method returns normally.
                preference.clear();
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void flush() throws LicensePersistException {
        lock.writeLock().lock();
        try {
            // The write lock keeps this class's setters from running while pending changes are
            // written to the backing store.
            preference.flush();
        } catch (BackingStoreException e) {
            throw new LicensePersistException("Unable to flush preference changes", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public String getProductKey() {
        lock.readLock().lock();
        try {
            return preference.get(PRODUCT_KEY_KEY, null);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void updateProductKey(String productKey) {
        lock.writeLock().lock();
        try {
            preference.put(PRODUCT_KEY_KEY, productKey);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void removeProductKey() {
        lock.writeLock().lock();
        try {
            preference.remove(PRODUCT_KEY_KEY);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public long getLastCallbackFailureDate() {
        lock.readLock().lock();
        try {
            // Returns -1 when no failure date is stored or the stored text is not a valid long;
            // ToroLicenseCallbackHandler treats -1 as no recorded failure.
            return preference.getLong(LAST_CALLBACK_FAILURE_DATE_KEY, -1L);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void updateLastCallbackFailureDate(long lastCallbackFailure) {
        lock.writeLock().lock();
        try {
            preference.put(LAST_CALLBACK_FAILURE_DATE_KEY, String.valueOf(lastCallbackFailure));
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void removeLastCallbackFailureDate() {
        lock.writeLock().lock();
        try {
            preference.remove(LAST_CALLBACK_FAILURE_DATE_KEY);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void revokeLicense(String reason) {
        // The write lock is held across all steps and each nested setter re-acquires it, which the
        // reentrant lock allows. Status becomes REVOKED, the failure date is dropped, the reason
        // is replaced and error text removed; nothing is flushed here.
        lock.writeLock().lock();
        try {
            updateStatus(LicenseStatus.REVOKED);
            // Called while this repository's write lock is held.
            ToroLicenseProvider.clearLicense();
            removeLastCallbackFailureDate();
            updateReason(reason);
            removeError();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void expireLicense(String reason) {
        // Same steps as revokeLicense except that the stored last callback failure date is kept.
        lock.writeLock().lock();
        try {
            updateStatus(LicenseStatus.EXPIRED);
            ToroLicenseProvider.clearLicense();
            updateReason(reason);
            removeError();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void warnLicense(String reason) {
        // Only status and reason change; license text, error text and failure date stay as they
        // are.
        lock.writeLock().lock();
        try {
            updateStatus(LicenseStatus.WARN);
            updateReason(reason);
        } finally {
            lock.writeLock().unlock();
        }
    }
}
