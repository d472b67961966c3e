/*
 * Stand-in for the Velocity API's
 * com.velocitypowered.api.event.connection.ConnectionHandshakeEvent, compile-time and example-host
 * use only: the members Connection Guard calls.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.InboundConnection;

public final class ConnectionHandshakeEvent {

    private final InboundConnection connection;

    public ConnectionHandshakeEvent(InboundConnection connection) {
        this.connection = connection;
    }

    public InboundConnection getConnection() {
        return connection;
    }
}
