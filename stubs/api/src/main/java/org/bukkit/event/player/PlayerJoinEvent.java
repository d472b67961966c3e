/*
 * Stand-in for the Bukkit API's org.bukkit.event.player.PlayerJoinEvent, compile-time and
 * example-host use only: the members Connection Guard calls.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {

    private final Player player;

    public PlayerJoinEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
