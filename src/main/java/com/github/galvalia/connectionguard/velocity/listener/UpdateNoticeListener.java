/*
 * Delivers a pending staff update notice to a permitted player three seconds after login, adding
 * management lines for holders of the update command permission.
 */
package com.github.galvalia.connectionguard.velocity.listener;

import com.github.galvalia.connectionguard.core.notice.ChatLine;
import com.github.galvalia.connectionguard.core.update.Updates;
import com.github.galvalia.connectionguard.velocity.ConnectionGuardVelocityPlugin;
import com.github.galvalia.connectionguard.velocity.VelocityChat;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.concurrent.TimeUnit;

/**
 * Shows a pending staff update notice to players holding {@code connectionguard.notify.update},
 * a few seconds after they join. Holders of {@code connectionguard.command.update} get the
 * notice's management lines as well.
 */
public final class UpdateNoticeListener {

    @Subscribe
    public void joined(PostLoginEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("connectionguard.notify.update")) return;
        ConnectionGuardVelocityPlugin plugin = ConnectionGuardVelocityPlugin.getInstance();
        // The delayed task checks again that the player is still connected and still holds the
        // notice permission, since either can change during the three-second wait.
        plugin.getProxyServer().getScheduler().buildTask(plugin, () -> {
            if (!player.isActive() || !player.hasPermission("connectionguard.notify.update")) return;
            // Nothing is sent when Updates has no staff notice for this UUID.
            Updates.takeStaffNotice(player.getUniqueId()).ifPresent(notice -> {
                boolean manage = player.hasPermission("connectionguard.command.update");
                for (ChatLine line : notice.lines(manage)) {
                    player.sendMessage(VelocityChat.render(line));
                }
            });
        }).delay(3L, TimeUnit.SECONDS).schedule();
    }
}
