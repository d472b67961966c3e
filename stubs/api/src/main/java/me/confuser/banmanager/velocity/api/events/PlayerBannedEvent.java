/*
 * Stand-in for BanManager's me.confuser.banmanager.velocity.api.events.PlayerBannedEvent,
 * compile-time and example-host use only: a Velocity event Connection Guard loads by name and reads
 * by reflection.
 */
package me.confuser.banmanager.velocity.api.events;

import me.confuser.banmanager.common.data.PlayerBanData;

public class PlayerBannedEvent {

    private final PlayerBanData ban;

    public PlayerBannedEvent(PlayerBanData ban) {
        this.ban = ban;
    }

    public PlayerBanData getBan() {
        return ban;
    }
}
