/*
 * Stand-in for BanManager's me.confuser.banmanager.bungee.api.events.PlayerWarnedEvent,
 * compile-time and example-host use only: the BungeeCord event Connection Guard listens to.
 */
package me.confuser.banmanager.bungee.api.events;

import me.confuser.banmanager.common.data.PlayerWarnData;
import net.md_5.bungee.api.plugin.Event;

public class PlayerWarnedEvent extends Event {

    private final PlayerWarnData warning;

    public PlayerWarnedEvent(PlayerWarnData warning) {
        this.warning = warning;
    }

    public PlayerWarnData getWarning() {
        return warning;
    }
}
