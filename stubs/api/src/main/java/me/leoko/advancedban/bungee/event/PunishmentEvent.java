/*
 * Stand-in for AdvancedBan's me.leoko.advancedban.bungee.event.PunishmentEvent, compile-time and
 * example-host use only: the BungeeCord event Connection Guard listens to when a punishment was
 * issued.
 */
package me.leoko.advancedban.bungee.event;

import me.leoko.advancedban.utils.Punishment;
import net.md_5.bungee.api.plugin.Event;

public class PunishmentEvent extends Event {

    private final Punishment punishment;

    public PunishmentEvent(Punishment punishment) {
        this.punishment = punishment;
    }

    public Punishment getPunishment() {
        return punishment;
    }
}
