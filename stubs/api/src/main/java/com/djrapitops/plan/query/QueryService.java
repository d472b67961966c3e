/*
 * Stand-in for Plan's com.djrapitops.plan.query.QueryService, compile-time and example-host use
 * only: the members Connection Guard looks up by name, plus register(...) for example hosts.
 */
package com.djrapitops.plan.query;

import java.util.Optional;
import java.util.UUID;

public interface QueryService {

    /** The registered service; throws IllegalStateException while none is, as before Plan has enabled. */
    static QueryService getInstance() {
        QueryService service = QueryServiceHolder.service;
        if (service == null) {
            throw new IllegalStateException("QueryService has not been initialised");
        }
        return service;
    }

    /** Example-host hook: installs the service that getInstance returns (null removes it). */
    static void register(QueryService service) {
        QueryServiceHolder.service = service;
    }

    CommonQueries getCommonQueries();

    Optional<UUID> getServerUUID();
}
