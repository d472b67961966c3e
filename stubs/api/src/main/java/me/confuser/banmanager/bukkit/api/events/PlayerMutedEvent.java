/*
 * Stand-in for BanManager's me.confuser.banmanager.bukkit.api.events.PlayerMutedEvent, compile-time
 * and example-host use only: a Bukkit event Connection Guard loads by name and reads by reflection.
 */
package me.confuser.banmanager.bukkit.api.events;

import me.confuser.banmanager.common.data.PlayerMuteData;
import org.bukkit.event.Event;

public class PlayerMutedEvent extends Event {

    private final PlayerMuteData mute;

    public PlayerMutedEvent(PlayerMuteData mute) {
        this.mute = mute;
    }

    public PlayerMuteData getMute() {
        return mute;
    }
}
