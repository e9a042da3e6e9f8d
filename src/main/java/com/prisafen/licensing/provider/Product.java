package com.prisafen.licensing.provider;

/**
 * Product information contained in this POJO. 
 *
 */
public final class Product {
    
    /* Name of the product */
    private final String productName;
    
    /* Version of the product */
    private final String version;
    
    /**
     * Constructs a new instance
     * @param productName
     */
    public Product(final String productName) {
        // Delegates with a null version, so an instance made from a name alone reports
        // getVersion() as null.
        this(productName, null);
    }
    
    /**
     * Constructs a new instance
     * 
     * @param productName
     * @param version
     */
    public Product(final String productName, final String version) {
        // Rejects both null and empty names; the message mentions null only, but "" is refused
        // too. Version is not checked and may be null.
        if(productName == null || productName.length() <= 0) {
            throw new IllegalArgumentException("Product name must not be null");
        }
        this.productName = productName;
        this.version = version;
    }

    /**
     * Gets the name of the product
     * @return
     */
    public String getName() {
        return this.productName;
    }

    /**
     * Gets the version of the product
     * 
     * @return
     */
    public String getVersion() {
        return this.version;
    }
}
