/*
 * Where an address is: its ISO country code, the country's name as the source gave it, and the
 * network's ISP. Messages show the name through LoginNotices.country; the policy compares codes.
 */
package com.github.galvalia.connectionguard.core.geo;

public final class GeoResult {

    private final String countryCode;
    private final String countryName;
    private final String ispName;

    public GeoResult(String countryCode, String countryName, String ispName) {
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.ispName = ispName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getIspName() {
        return ispName;
    }
}
