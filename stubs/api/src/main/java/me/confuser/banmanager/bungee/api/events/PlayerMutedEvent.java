/*
 * Stand-in for BanManager's me.confuser.banmanager.bungee.api.events.PlayerMutedEvent, compile-time
 * and example-host use only: the BungeeCord event Connection Guard listens to.
 */
package me.confuser.banmanager.bungee.api.events;

import me.confuser.banmanager.common.data.PlayerMuteData;
import net.md_5.bungee.api.plugin.Event;

public class PlayerMutedEvent extends Event {

    private final PlayerMuteData mute;

    public PlayerMutedEvent(PlayerMuteData mute) {
        this.mute = mute;
    }

    public PlayerMuteData getMute() {
        return mute;
    }
}
