/*
 * Stand-in for the Bukkit API's org.bukkit.Server, compile-time and example-host use only: the
 * members Connection Guard reaches through Bukkit and Plugin.getServer().
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();
    org.bukkit.command.ConsoleCommandSender getConsoleSender();
    boolean getOnlineMode();
    java.io.File getUpdateFolderFile();
}
