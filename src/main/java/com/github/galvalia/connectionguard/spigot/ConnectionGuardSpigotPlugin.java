/*
 * The class a Spigot server loads. onEnable starts Connection Guard from the plugin's data folder
 * with the update-folder installer, prints the startup console, registers the connectionguard
 * command (alias cg) and the listeners, and hooks the ban plugins; onDisable stops them all.
 */
package com.github.galvalia.connectionguard.spigot;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.LoginDecisions;
import com.github.galvalia.connectionguard.core.messages.LanguageFiles;
import com.github.galvalia.connectionguard.core.player.PlayerIntelligence;
import com.github.galvalia.connectionguard.core.startup.StartupConsole;
import com.github.galvalia.connectionguard.core.update.UpdateInstaller;
import com.github.galvalia.connectionguard.core.update.Updates;
import com.github.galvalia.connectionguard.spigot.commands.ConnectionGuardSpigotCommand;
import com.github.galvalia.connectionguard.spigot.listener.BanPluginListeners;
import com.github.galvalia.connectionguard.spigot.listener.LoginListener;
import com.github.galvalia.connectionguard.spigot.listener.PlayerIntelligenceListener;
import com.github.galvalia.connectionguard.spigot.listener.UpdateNoticeListener;

import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConnectionGuardSpigotPlugin extends JavaPlugin {

    private static ConnectionGuardSpigotPlugin instance;
    private PlatformTasks tasks;

    public static ConnectionGuardSpigotPlugin getInstance() {
        return instance;
    }

    public PlatformTasks tasks() {
        return tasks;
    }

    @Override
    public void onEnable() {
        instance = this;
        tasks = new PlatformTasks(this);
        try {
            ConnectionGuard.enable(getDataFolder().toPath(), getLogger(), LanguageFiles.YAML, getDescription().getVersion(),
                    UpdateInstaller.updateFolder(getServer().getUpdateFolderFile().toPath(), getFile().toPath()),
                    Updates.Role.SERVER, lines -> lines.forEach(line -> getServer().getConsoleSender().sendMessage(line.legacy())));
        } catch (Exception failure) {
            getLogger().log(Level.SEVERE, "Connection Guard could not start: " + failure.getMessage(), failure);
            return;
        }
        PlayerIntelligenceListener.install(tasks);
        LoginDecisions.setNotifier(line -> tasks.notify(line, LoginDecisions.NOTIFY_PERMISSION));
        ConnectionGuardSpigotCommand command = new ConnectionGuardSpigotCommand();
        PluginCommand registered = getCommand("connectionguard");
        registered.setExecutor(command);
        registered.setTabCompleter(command);
        PluginManager plugins = getServer().getPluginManager();
        plugins.registerEvents(new LoginListener(), this);
        plugins.registerEvents(new PlayerIntelligenceListener(), this);
        plugins.registerEvents(new UpdateNoticeListener(), this);
        BanPluginListeners.install(this, getLogger());
        StartupConsole.ready();
    }

    @Override
    public void onDisable() {
        BanPluginListeners.uninstall();
        LoginDecisions.setNotifier(null);
        PlayerIntelligence.setNotifier(null);
        ConnectionGuard.disable();
        instance = null;
    }

    /** cg reload: config.yml, the language file, the rules and the update settings. */
    public void reloadAllConfigs() {
        try {
            ConnectionGuard.reloadAll();
        } catch (Exception failed) {
            throw new IllegalStateException(failed.getMessage(), failed);
        }
    }
}
