/*
 * Stand-in for BanManager's me.confuser.banmanager.bukkit.api.events.PlayerUnbanEvent, compile-time
 * and example-host use only: a Bukkit event Connection Guard loads by name and reads by reflection.
 */
package me.confuser.banmanager.bukkit.api.events;

import me.confuser.banmanager.common.data.PlayerBanData;
import org.bukkit.event.Event;

public class PlayerUnbanEvent extends Event {

    private final PlayerBanData ban;

    public PlayerUnbanEvent(PlayerBanData ban) {
        this.ban = ban;
    }

    public PlayerBanData getBan() {
        return ban;
    }
}
