/*
 * Stand-in for the Velocity API's com.velocitypowered.api.event.connection.PreLoginEvent,
 * compile-time and example-host use only: the members Connection Guard calls.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.InboundConnection;

public final class PreLoginEvent {

    private final InboundConnection connection;

    public PreLoginEvent(InboundConnection connection) {
        this.connection = connection;
    }

    public InboundConnection getConnection() {
        return connection;
    }
}
