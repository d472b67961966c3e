/*
 * Stand-in for the Velocity API's com.velocitypowered.api.event.connection.PostLoginEvent,
 * compile-time and example-host use only: the members Connection Guard calls.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public final class PostLoginEvent {

    private final Player player;

    public PostLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
