package com.prisafen.licensing.provider;

import com.prisafen.licensing.repo.LicenseRepository;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Objects;

/**
 * Product key provider for Agent. This class will read & store product key.
 * 
 * 
 */

public final class ProductKeyProvider {
    
    private SecureRandom random = new SecureRandom();
    private final LicenseRepository repository;
    
    /**
     * Constructs a new instance of ProductKeyProvider 
     * 
     * @param repository
     */
    public ProductKeyProvider(final LicenseRepository repository) {
        this.repository = Objects.requireNonNull(repository, "Repository must not be null");
    }
    
    protected String generateProductKey() {
        // 128 random bits in base 36 give at most 25 characters, but a small value can give fewer
        // than 16, so the text is padded with leading zeros to at least 16 for the substring calls.
        final String key = String.format("%16s", new BigInteger(128, random).toString(36).toUpperCase()).replace(' ', '0');
        // Only the first 16 characters are used, in four groups of four, giving a 19-character key
        // such as ABCD-EFGH-IJKL-MNOP.
        StringBuffer output = new StringBuffer(key.substring(0, 4)).append("-");
        output.append(key.substring(4, 8)).append("-");
        output.append(key.substring(8, 12)).append("-");
        output.append(key.substring(12, 16));
        return output.toString();
    }
    
    /**
     * Returns product key of this agent. First, it will read the product key from repository.
     * Product key is not found then generate new product key and return it.
     * 
     * @return Product Key
     */
    public String getProductKey() {
        String key = repository.getProductKey();
        // A blank stored key counts as missing, so whitespace is replaced by a new key.
        if( key == null || key.trim().length() == 0 ) {
            key = generateProductKey();
            // The new key is only put in the repository here; it reaches persistent storage only
            // when flush() is called.
            repository.updateProductKey(key);
        }
        return key; 
    }
}
