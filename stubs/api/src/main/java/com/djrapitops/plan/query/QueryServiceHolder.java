/*
 * Part of the stand-in for Plan's com.djrapitops.plan.query.QueryService, compile-time and
 * example-host use only: holds the registered service.
 */
package com.djrapitops.plan.query;

final class QueryServiceHolder {

    static volatile QueryService service;

    private QueryServiceHolder() {
    }
}
