/*
 * Stand-in for the Velocity API's com.velocitypowered.api.event.connection.DisconnectEvent,
 * compile-time and example-host use only: the members Connection Guard calls.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public final class DisconnectEvent {

    private final Player player;

    public DisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
