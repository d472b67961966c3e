/*
 * Stand-in for BanManager's me.confuser.banmanager.bungee.api.events.PlayerUnmuteEvent,
 * compile-time and example-host use only: the BungeeCord event Connection Guard listens to.
 */
package me.confuser.banmanager.bungee.api.events;

import me.confuser.banmanager.common.data.PlayerMuteData;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

public class PlayerUnmuteEvent extends Event implements Cancellable {

    private final PlayerMuteData mute;
    private boolean cancelled;

    public PlayerUnmuteEvent(PlayerMuteData mute) {
        this.mute = mute;
    }

    public PlayerMuteData getMute() {
        return mute;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
