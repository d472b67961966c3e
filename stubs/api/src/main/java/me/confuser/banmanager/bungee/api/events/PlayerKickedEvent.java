/*
 * Stand-in for BanManager's me.confuser.banmanager.bungee.api.events.PlayerKickedEvent,
 * compile-time and example-host use only: the BungeeCord event Connection Guard listens to.
 */
package me.confuser.banmanager.bungee.api.events;

import me.confuser.banmanager.common.data.PlayerKickData;
import net.md_5.bungee.api.plugin.Event;

public class PlayerKickedEvent extends Event {

    private final PlayerKickData kick;

    public PlayerKickedEvent(PlayerKickData kick) {
        this.kick = kick;
    }

    public PlayerKickData getKick() {
        return kick;
    }
}
