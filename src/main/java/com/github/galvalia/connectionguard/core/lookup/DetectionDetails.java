/*
 * What one source said about an address beyond yes or no: the network types it flagged, the
 * operator, labels from the Intel snapshot, and when its data was current.
 */
package com.github.galvalia.connectionguard.core.lookup;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class DetectionDetails {

    /** Network types; each name matches a RecentDecision.Kind. */
    public enum Type { VPN, PROXY, TOR, HOSTING, RELAY }

    /** Finer classes the Intel snapshot gives a network. */
    public enum Label { CONSUMER_VPN, HOSTING_PROVIDER, RESIDENTIAL_PROXY, MOBILE_NETWORK, ANYCAST }

    public static final DetectionDetails NONE = new DetectionDetails(Map.of(), null, List.of(), null);

    private final Map<Type, Boolean> classifications;
    private final String operator;
    private final List<Label> labels;
    private final Long dataAsOf;

    public DetectionDetails(Map<Type, Boolean> classifications, String operator, List<Label> labels, Long dataAsOf) {
        Map<Type, Boolean> copy = new EnumMap<>(Type.class);
        copy.putAll(classifications);
        this.classifications = Collections.unmodifiableMap(copy);
        this.operator = operator;
        this.labels = List.copyOf(labels);
        this.dataAsOf = dataAsOf;
    }

    public Map<Type, Boolean> getClassifications() {
        return classifications;
    }

    public String getOperator() {
        return operator;
    }

    public List<Label> getLabels() {
        return labels;
    }

    /** Epoch milliseconds the source's data was current, or null for a live answer. */
    public Long getDataAsOf() {
        return dataAsOf;
    }

    public boolean flags(Type type) {
        return Boolean.TRUE.equals(classifications.get(type));
    }

    public String describe() {
        return "types=" + classifications + " operator=" + operator + " labels=" + labels;
    }
}
