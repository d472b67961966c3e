/*
 * Stand-in for BanManager's me.confuser.banmanager.velocity.api.events.PlayerWarnedEvent,
 * compile-time and example-host use only: a Velocity event Connection Guard loads by name and reads
 * by reflection.
 */
package me.confuser.banmanager.velocity.api.events;

import me.confuser.banmanager.common.data.PlayerWarnData;

public class PlayerWarnedEvent {

    private final PlayerWarnData warning;

    public PlayerWarnedEvent(PlayerWarnData warning) {
        this.warning = warning;
    }

    public PlayerWarnData getWarning() {
        return warning;
    }
}
