/*
 * Stand-in for BanManager's me.confuser.banmanager.bungee.api.events.PlayerUnbanEvent, compile-time
 * and example-host use only: the BungeeCord event Connection Guard listens to.
 */
package me.confuser.banmanager.bungee.api.events;

import me.confuser.banmanager.common.data.PlayerBanData;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

public class PlayerUnbanEvent extends Event implements Cancellable {

    private final PlayerBanData ban;
    private boolean cancelled;

    public PlayerUnbanEvent(PlayerBanData ban) {
        this.ban = ban;
    }

    public PlayerBanData getBan() {
        return ban;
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
