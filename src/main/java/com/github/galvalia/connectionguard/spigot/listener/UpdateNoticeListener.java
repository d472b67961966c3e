/*
 * Shows a pending update notice to staff a short while after they join. Permission is checked
 * before the task is scheduled and again when it runs, along with whether the player is still
 * online. Updates.takeStaffNotice decides whether a notice is due, and each line is rendered with
 * SpigotChat.
 */
package com.github.galvalia.connectionguard.spigot.listener;

import com.github.galvalia.connectionguard.core.notice.ChatLine;
import com.github.galvalia.connectionguard.core.update.Updates;
import com.github.galvalia.connectionguard.spigot.ConnectionGuardSpigotPlugin;
import com.github.galvalia.connectionguard.spigot.SpigotChat;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Shows staff a pending update notice shortly after they join. */
public final class UpdateNoticeListener implements Listener {

    @EventHandler
    public void joined(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("connectionguard.notify.update")) {
            return;
        }
        // The work runs later on the player's entity scheduler, with a delay of 60.
        ConnectionGuardSpigotPlugin.getInstance().tasks().entityLater(player, 60L, () -> {
            // The player may have left or lost the permission during the delay.
            if (!player.isOnline() || !player.hasPermission("connectionguard.notify.update")) {
                return;
            }
            Updates.takeStaffNotice(player.getUniqueId()).ifPresent(notice -> {
                    for (ChatLine line : notice.lines(player.hasPermission("connectionguard.command.update"))) {
                        player.spigot().sendMessage(SpigotChat.render(line));
                    }
            });
        });
    }
}
