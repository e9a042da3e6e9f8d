package com.prisafen.licensing;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * The terms of a license. Dates are epoch milliseconds, where 0 or less means no such date.
 */
public final class License implements Serializable {

    /**
     * Stored licenses are read back under this UID. Changing it, or changing the fields
     * incompatibly, makes existing serialized licenses fail to read.
     */
    private static final long serialVersionUID = 1L;

    private final String productKey;
    private final String issuer;
    private final String productName;
    private final long goodAfterDate;
    private final long goodBeforeDate;
    private final int cpuCores;
    private final String ipAddresses;
    private final boolean free;

    /**
     * @param productKey the product key the license is bound to
     * @param issuer the issuer of the license
     * @param productName the name of the licensed product
     * @param goodAfterDate when the license starts, 0 or less for no start
     * @param goodBeforeDate when the license ends, 0 or less for no end
     * @param cpuCores the most CPUs allowed, negative for any
     * @param ipAddresses the licensed IP addresses, comma-separated, blank for any
     * @param free whether it is a free license
     */
    public License(String productKey, String issuer, String productName, long goodAfterDate,
            long goodBeforeDate, int cpuCores, String ipAddresses, boolean free) {
        // All fields are final, so a License does not change once it is built or read.
        this.productKey = productKey;
        this.issuer = issuer;
        this.productName = productName;
        this.goodAfterDate = goodAfterDate;
        this.goodBeforeDate = goodBeforeDate;
        this.cpuCores = cpuCores;
        this.ipAddresses = ipAddresses;
        this.free = free;
    }

    /**
     * @return the product key the license is bound to
     */
    public String getProductKey() {
        return productKey;
    }

    /**
     * @return the issuer of the license
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * @return the name of the licensed product
     */
    public String getProductName() {
        return productName;
    }

    /**
     * @return when the license starts, 0 or less for no start
     */
    public long getGoodAfterDate() {
        return goodAfterDate;
    }

    /**
     * @return when the license ends, 0 or less for no end
     */
    public long getGoodBeforeDate() {
        return goodBeforeDate;
    }

    /**
     * @return the most CPUs allowed, negative for any
     */
    public int getCpuCores() {
        return cpuCores;
    }

    /**
     * @return the licensed IP addresses, comma-separated, blank for any
     */
    public String getIpAddresses() {
        return ipAddresses;
    }

    /**
     * @return whether it is a free license
     */
    public boolean isFree() {
        return free;
    }

    /**
     * @return whether the license has an end and it is past
     */
    public boolean isExpired() {
        // The comparison is strict, so a license whose end is the current millisecond is not yet
        // expired.
        return goodBeforeDate > 0 && System.currentTimeMillis() > goodBeforeDate;
    }

    /**
     * @return the milliseconds until the license ends, Long.MAX_VALUE when it has no end
     */
    public long getMilliSecondsLeft() {
        // With no end date the license never reads as running out.
        return goodBeforeDate > 0 ? goodBeforeDate - System.currentTimeMillis() : Long.MAX_VALUE;
    }

    /**
     * @return the whole days until the license ends, Integer.MAX_VALUE when it has no end
     */
    public int getDaysLeft() {
        // Both toDays and the cast truncate toward zero. For example, 36 hours left gives 1, 12
        // hours past the end gives 0, and 50 hours past gives -2.
        return goodBeforeDate > 0 ? (int) TimeUnit.MILLISECONDS.toDays(getMilliSecondsLeft()) : Integer.MAX_VALUE;
    }
}
