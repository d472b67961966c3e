/*
 * Stand-in for BanManager's me.confuser.banmanager.bukkit.api.events.PlayerBannedEvent,
 * compile-time and example-host use only: a Bukkit event Connection Guard loads by name and reads
 * by reflection.
 */
package me.confuser.banmanager.bukkit.api.events;

import me.confuser.banmanager.common.data.PlayerBanData;
import org.bukkit.event.Event;

public class PlayerBannedEvent extends Event {

    private final PlayerBanData ban;

    public PlayerBannedEvent(PlayerBanData ban) {
        this.ban = ban;
    }

    public PlayerBanData getBan() {
        return ban;
    }
}
