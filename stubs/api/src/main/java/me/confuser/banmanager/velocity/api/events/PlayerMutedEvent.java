/*
 * Stand-in for BanManager's me.confuser.banmanager.velocity.api.events.PlayerMutedEvent,
 * compile-time and example-host use only: a Velocity event Connection Guard loads by name and reads
 * by reflection.
 */
package me.confuser.banmanager.velocity.api.events;

import me.confuser.banmanager.common.data.PlayerMuteData;

public class PlayerMutedEvent {

    private final PlayerMuteData mute;

    public PlayerMutedEvent(PlayerMuteData mute) {
        this.mute = mute;
    }

    public PlayerMuteData getMute() {
        return mute;
    }
}
