/*
 * Runs the core's player-facing work on the Bukkit scheduler. Players are only touched on the
 * main thread: target looks a player up there, reply and notify hop there from whatever thread
 * the core answers on, and entityLater delays a task for one player by ticks.
 */
package com.github.galvalia.connectionguard.spigot;

import com.github.galvalia.connectionguard.core.notice.ChatLine;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlatformTasks {

    /** An online player as a command target: address and name. */
    public static final class Found {
        public final String ip;
        public final String display;

        Found(String ip, String display) {
            this.ip = ip;
            this.display = display;
        }
    }

    private final Plugin plugin;

    PlatformTasks(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Finds an online player by exact name or UUID; exactly one of the two callbacks runs. */
    public void target(String nameOrUuid, Consumer<Found> found, Runnable missing) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayerExact(nameOrUuid);
            if (player == null) {
                try {
                    player = Bukkit.getPlayer(UUID.fromString(nameOrUuid));
                } catch (IllegalArgumentException notAUuid) {
                    player = null;
                }
            }
            if (player == null || player.getAddress() == null) {
                missing.run();
            } else {
                found.accept(new Found(player.getAddress().getAddress().getHostAddress(), player.getName()));
            }
        });
    }

    public void reply(CommandSender sender, String text) {
        Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(text));
    }

    public void entityLater(Player player, long ticks, Runnable task) {
        Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
    }

    /** Sends the line to every online player holding the permission. */
    public void notify(ChatLine line, String permission) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission(permission)) {
                    player.spigot().sendMessage(SpigotChat.render(line));
                }
            }
        });
    }
}
