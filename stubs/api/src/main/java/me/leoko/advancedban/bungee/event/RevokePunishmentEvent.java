/*
 * Stand-in for AdvancedBan's me.leoko.advancedban.bungee.event.RevokePunishmentEvent, compile-time
 * and example-host use only: the BungeeCord event Connection Guard listens to when a punishment was
 * lifted.
 */
package me.leoko.advancedban.bungee.event;

import me.leoko.advancedban.utils.Punishment;
import net.md_5.bungee.api.plugin.Event;

public class RevokePunishmentEvent extends Event {

    private final Punishment punishment;

    public RevokePunishmentEvent(Punishment punishment) {
        this.punishment = punishment;
    }

    public Punishment getPunishment() {
        return punishment;
    }
}
