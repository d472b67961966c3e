/*
 * On each login by a player with the update-notify permission, schedules a task three seconds
 * later that takes any staff notice for that player and sends its lines, rendered for that
 * player's client version.
 */
package com.github.galvalia.connectionguard.bungee.listener;

import com.github.galvalia.connectionguard.bungee.BungeeChat;
import com.github.galvalia.connectionguard.bungee.ConnectionGuardBungeePlugin;
import com.github.galvalia.connectionguard.core.notice.ChatLine;
import com.github.galvalia.connectionguard.core.update.Updates;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/** Tells operators on BungeeCord that a newer release is available, once the player has arrived. */
public final class UpdateNoticeListener implements Listener {

    @EventHandler
    public void joined(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        if (!player.hasPermission("connectionguard.notify.update")) {
            return; // most players are not staff: do not even schedule for them
        }
        // Sent a few seconds after the login.
        ProxyServer.getInstance().getScheduler().schedule(ConnectionGuardBungeePlugin.getInstance(), () -> {
            if (player.isConnected() && player.hasPermission("connectionguard.notify.update")) { // could have left or lost it meanwhile
                // When no notice is returned, nothing is sent.
                Updates.takeStaffNotice(player.getUniqueId()).ifPresent(notice -> {
                    // The boolean is whether the player may run the update command, so the
                    // notice's lines can differ with that permission.
                    for (ChatLine line : notice.lines(player.hasPermission("connectionguard.command.update"))) {
                        player.sendMessage(BungeeChat.render(line, player.getPendingConnection().getVersion()));
                    }
                });
            }
        }, 3, TimeUnit.SECONDS);
    }
}
