/*
 * Stand-in for BanManager's me.confuser.banmanager.bukkit.api.events.PlayerKickedEvent,
 * compile-time and example-host use only: a Bukkit event Connection Guard loads by name and reads
 * by reflection.
 */
package me.confuser.banmanager.bukkit.api.events;

import me.confuser.banmanager.common.data.PlayerKickData;
import org.bukkit.event.Event;

public class PlayerKickedEvent extends Event {

    private final PlayerKickData kick;

    public PlayerKickedEvent(PlayerKickData kick) {
        this.kick = kick;
    }

    public PlayerKickData getKick() {
        return kick;
    }
}
