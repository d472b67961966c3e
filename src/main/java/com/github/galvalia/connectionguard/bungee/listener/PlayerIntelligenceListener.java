/*
 * Reports each BungeeCord login to Player Intelligence, uploads the login with its profile
 * textures when that collection is switched on, and installs the notifier that delivers Player
 * Intelligence chat lines to players holding a given permission.
 */
package com.github.galvalia.connectionguard.bungee.listener;

import com.github.galvalia.connectionguard.bungee.BungeeChat;
import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;
import com.github.galvalia.connectionguard.core.player.PlayerIntelligence;
import com.github.galvalia.connectionguard.core.player.connectors.ProfileTextures;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/** Feeds Player Intelligence from BungeeCord logins and sends its notices to permitted players. */
public final class PlayerIntelligenceListener implements Listener {

    @EventHandler
    public void joined(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        // Every login is recorded here; only the upload below depends on the collecting switch,
        // and textures are read only when that switch is on.
        PlayerIntelligence.joined(player.getUniqueId(), player.getName());
        if (PlayerIntelUploads.collecting("login_observation")) {
            PlayerIntelUploads.joined(player.getUniqueId(), player.getName(), textures(player));
        }
    }

    /** The login profile's texture properties, read reflectively; a login without a profile has none. */
    static PlayerIntelUploads.Textures textures(ProxiedPlayer player) {
        Object profile = ProfileTextures.call(player.getPendingConnection(), "getLoginProfile");
        return ProfileTextures.of(ProfileTextures.call(profile, "getProperties"));
    }

    public static void install(ProxyServer proxy) {
        // Rendered per viewer against their own protocol version.
        PlayerIntelligence.setNotifier((line, permission) -> {
            // The player list is read each time a notice is sent, so players who joined after
            // install still get later notices, and each player's permission is checked for every
            // notice.
            for (ProxiedPlayer player : proxy.getPlayers()) {
                if (player.hasPermission(permission)) {
                    player.sendMessage(BungeeChat.render(line, player.getPendingConnection().getVersion()));
                }
            }
        });
    }
}
