/*
 * Stand-in for AdvancedBan's me.leoko.advancedban.bukkit.event.PunishmentEvent, compile-time and
 * example-host use only: loaded by name and read by reflection by Connection Guard when a
 * punishment was issued.
 */
package me.leoko.advancedban.bukkit.event;

import me.leoko.advancedban.utils.Punishment;
import org.bukkit.event.Event;

public class PunishmentEvent extends Event {

    private final Punishment punishment;

    public PunishmentEvent(Punishment punishment) {
        this.punishment = punishment;
    }

    public Punishment getPunishment() {
        return punishment;
    }
}
