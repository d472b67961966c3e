/*
 * Stand-in for AdvancedBan's me.leoko.advancedban.bukkit.event.RevokePunishmentEvent, compile-time
 * and example-host use only: loaded by name and read by reflection by Connection Guard when a
 * punishment was lifted.
 */
package me.leoko.advancedban.bukkit.event;

import me.leoko.advancedban.utils.Punishment;
import org.bukkit.event.Event;

public class RevokePunishmentEvent extends Event {

    private final Punishment punishment;

    public RevokePunishmentEvent(Punishment punishment) {
        this.punishment = punishment;
    }

    public Punishment getPunishment() {
        return punishment;
    }
}
