/*
 * Stand-in for Plan's com.djrapitops.plan.capability.CapabilityService, compile-time and
 * example-host use only: the members Connection Guard looks up by name. This stand-in offers the
 * QUERY_API capability.
 */
package com.djrapitops.plan.capability;

import java.util.Set;

public interface CapabilityService {

    static CapabilityService getInstance() {
        return new CapabilityService() {
        };
    }

    default boolean hasCapability(String name) {
        return Set.of("QUERY_API").contains(name);
    }
}
