/*
 * Reports each Velocity post-login to Player Intelligence. When the login_observation category is
 * being collected, it also uploads the join with the player's textures. install sets the notifier
 * that Player Intelligence uses to send rendered notices to permitted online players.
 */
package com.github.galvalia.connectionguard.velocity.listener;

import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;
import com.github.galvalia.connectionguard.core.player.PlayerIntelligence;
import com.github.galvalia.connectionguard.velocity.VelocityChat;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.util.GameProfile;

import net.kyori.adventure.text.Component;

/**
 * Feeds joins to Player Intelligence and, when login observations are collected, uploads
 * the join with the profile's skin textures attached.
 */
public final class PlayerIntelligenceListener {

    @Subscribe
    public void joined(PostLoginEvent event) {
        Player player = event.getPlayer();
        PlayerIntelligence.joined(player.getUniqueId(), player.getUsername());
        if (PlayerIntelUploads.collecting("login_observation")) {
            PlayerIntelUploads.joined(player.getUniqueId(), player.getUsername(), textures(player));
        }
    }

    /** The signed Mojang {@code textures} property, or null when the profile carries none. */
    static PlayerIntelUploads.Textures textures(Player player) {
        // The first textures property wins, and its value and signature are passed together. The
        // result is null when the profile has no such property.
        for (GameProfile.Property property : player.getGameProfile().getProperties()) {
            if ("textures".equals(property.getName())) {
                return PlayerIntelUploads.Textures.of(property.getValue(), property.getSignature());
            }
        }
        return null;
    }

    /** Routes Player Intelligence notices to online players holding the notice's permission. */
    public static void install(ProxyServer proxy) {
        PlayerIntelligence.setNotifier((line, perm) -> {
            // Each notice is rendered once, and the same component is sent to every online player
            // holding the given permission.
            Component message = VelocityChat.render(line);
            for (Player player : proxy.getAllPlayers()) {
                if (player.hasPermission(perm)) player.sendMessage(message);
            }
        });
    }
}
