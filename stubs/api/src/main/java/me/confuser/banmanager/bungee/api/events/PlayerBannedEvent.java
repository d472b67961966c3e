/*
 * Stand-in for BanManager's me.confuser.banmanager.bungee.api.events.PlayerBannedEvent,
 * compile-time and example-host use only: the BungeeCord event Connection Guard listens to.
 */
package me.confuser.banmanager.bungee.api.events;

import me.confuser.banmanager.common.data.PlayerBanData;
import net.md_5.bungee.api.plugin.Event;

public class PlayerBannedEvent extends Event {

    private final PlayerBanData ban;

    public PlayerBannedEvent(PlayerBanData ban) {
        this.ban = ban;
    }

    public PlayerBanData getBan() {
        return ban;
    }
}
