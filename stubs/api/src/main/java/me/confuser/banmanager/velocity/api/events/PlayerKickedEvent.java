/*
 * Stand-in for BanManager's me.confuser.banmanager.velocity.api.events.PlayerKickedEvent,
 * compile-time and example-host use only: a Velocity event Connection Guard loads by name and reads
 * by reflection.
 */
package me.confuser.banmanager.velocity.api.events;

import me.confuser.banmanager.common.data.PlayerKickData;

public class PlayerKickedEvent {

    private final PlayerKickData kick;

    public PlayerKickedEvent(PlayerKickData kick) {
        this.kick = kick;
    }

    public PlayerKickData getKick() {
        return kick;
    }
}
