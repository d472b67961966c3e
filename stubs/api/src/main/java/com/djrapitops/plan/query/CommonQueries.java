/*
 * Stand-in for Plan's com.djrapitops.plan.query.CommonQueries, compile-time and example-host use
 * only: the queries Connection Guard looks up by name.
 */
package com.djrapitops.plan.query;

import java.util.Set;
import java.util.UUID;

public interface CommonQueries {

    Set<UUID> fetchServerUUIDs();

    /** Playtime in millis of the player on the server between the two epoch-millis times. */
    long fetchPlaytime(UUID playerUUID, UUID serverUUID, long after, long before);
}
