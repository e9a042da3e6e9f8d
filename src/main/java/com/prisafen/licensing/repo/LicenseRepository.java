package com.prisafen.licensing.repo;

import com.prisafen.licensing.constant.LicenseStatus;
import com.prisafen.licensing.exception.LicensePersistException;

/**
 * Access to license/product manager repository. 
 * 
 *
 */
public interface LicenseRepository {
    
    /**
     * @return Get agent product key
     */
    public String getProductKey();
    
    /**
     * Update product key
     */
    public void updateProductKey(String productKey);
    
    /**
     * Remove product key
     */
    public void removeProductKey();
    
    /**
     * Get last know status
     * @return Last know status.
     */
    public LicenseStatus getStatus();
    
    /**
     * 
     * @return Reason for last license status check
     */
    public String getReason();   
    
    /**
     * @return Time when license callback last failed
     */
    public long getLastCallbackFailureDate();
    
    /**
     * Update callback failure date
     * @param failureDate
     */
    public void updateLastCallbackFailureDate(long failureDate);
    
    /**
     * Remove last callback failure date
     */
    public void removeLastCallbackFailureDate();

    
    /**
     * @return Last know license status error.
     */
    public String getError();
    
    /**
     * @return Last know license object
     */
    public String getLicense();
    
    /**
     * The update and remove methods below change the stored properties; flush() saves them.
     */
    public void updateError(String error);
    
    public void updateReason(String reason);
    
    public void updateStatus(LicenseStatus status);
    
    public void updateLicense(String license);
    
    public void removeError();
    
    public void removeReason();
    
    public void removeStatus();
    
    /**
     * Each remove clears a single property, while clear() removes all of them.
     */
    public void removeLicense();
    
    /**
     * Clear all the stored properties.
     */
    public void clear();
    
    /**
     * Save stored properties to persistent storage.
     * 
     * @throws LicensePersistException
     */
    public void flush() throws LicensePersistException;
    
    
    /**
     * Revoked a license
     * 
     * @param clientKey Client Key
     */
    public void revokeLicense(final String clientKey);
    
    
    /**
     * 
     * Expire a license 
     * 
     * @param clientKey Client Key
     */
    public void expireLicense(final String clientKey);

    
    /**
     * 
     * Display a warning to the user to the license.
     */
    public void warnLicense(final String clientKey);
}
