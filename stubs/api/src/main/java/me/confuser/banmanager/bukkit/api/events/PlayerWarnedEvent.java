/*
 * Stand-in for BanManager's me.confuser.banmanager.bukkit.api.events.PlayerWarnedEvent,
 * compile-time and example-host use only: a Bukkit event Connection Guard loads by name and reads
 * by reflection.
 */
package me.confuser.banmanager.bukkit.api.events;

import me.confuser.banmanager.common.data.PlayerWarnData;
import org.bukkit.event.Event;

public class PlayerWarnedEvent extends Event {

    private final PlayerWarnData warning;

    public PlayerWarnedEvent(PlayerWarnData warning) {
        this.warning = warning;
    }

    public PlayerWarnData getWarning() {
        return warning;
    }
}
