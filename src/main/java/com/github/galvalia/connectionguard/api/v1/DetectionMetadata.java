/*
 * Structured facts one detection source reported about an address: the network types it flagged,
 * the network's AS number and country where the source knows them.
 */
package com.github.galvalia.connectionguard.api.v1;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class DetectionMetadata {

    public enum Type { VPN, PROXY, TOR, HOSTING, RELAY }

    private final Map<Type, Boolean> types;
    private final Long asn;
    private final String country;

    public DetectionMetadata(Map<Type, Boolean> types, Long asn, String country) {
        Map<Type, Boolean> copy = new EnumMap<>(Type.class);
        copy.putAll(types);
        this.types = Collections.unmodifiableMap(copy);
        this.asn = asn;
        this.country = country;
    }

    public Map<Type, Boolean> getTypes() { return types; }
    public Long getAsn() { return asn; }
    public String getCountry() { return country; }
}
