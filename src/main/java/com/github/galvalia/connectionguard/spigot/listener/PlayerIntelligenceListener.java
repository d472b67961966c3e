/*
 * Links Spigot player joins to Player Intelligence. Every join is reported to PlayerIntelligence.
 * When login observation is being collected, the join is also queued for upload together with the
 * player's skin textures. install routes PlayerIntelligence notifications through the platform
 * tasks.
 */
package com.github.galvalia.connectionguard.spigot.listener;

import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;
import com.github.galvalia.connectionguard.core.player.PlayerIntelligence;
import com.github.galvalia.connectionguard.core.player.connectors.ProfileTextures;
import com.github.galvalia.connectionguard.spigot.PlatformTasks;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Lifecycle bridge between Spigot players and Player Intelligence. */
public final class PlayerIntelligenceListener implements Listener {

    /**
     * MONITOR priority runs this after other plugins have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void joined(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        PlayerIntelligence.joined(player.getUniqueId(), player.getName());
        if (PlayerIntelUploads.collecting("login_observation")) {
            PlayerIntelUploads.joined(player.getUniqueId(), player.getName(), textures(player));
        }
    }

    /** Reads the skin textures from the player profile, falling back to the game profile. */
    static PlayerIntelUploads.Textures textures(Player player) {
        // Reads the textures by reflection through getPlayerProfile().getProperties(). If that
        // yields null, it tries getProfile().getProperties() instead, and returns null when both
        // fail.
        PlayerIntelUploads.Textures found =
                ProfileTextures.of(
                ProfileTextures.call(
                    ProfileTextures.call(
                        player, "getPlayerProfile"), "getProperties"));
        return found != null ? found
                : ProfileTextures.of(
                ProfileTextures.call(
                    ProfileTextures.call(
                        player, "getProfile"), "getProperties"));
    }

    public static void install(PlatformTasks tasks) {
        PlayerIntelligence.setNotifier(tasks::notify);
    }
}
