/*
 * The class a BungeeCord proxy loads. onEnable starts Connection Guard from the plugin's data
 * folder with BungeeCord's YAML reader for the language file and the shutdown-swap installer,
 * prints the startup console, registers the cg command and the listeners, and hooks the ban
 * plugins; onDisable stops them all.
 */
package com.github.galvalia.connectionguard.bungee;

import com.github.galvalia.connectionguard.bungee.commands.ConnectionGuardBungeeCommand;
import com.github.galvalia.connectionguard.bungee.listener.BanPluginListeners;
import com.github.galvalia.connectionguard.bungee.listener.LoginListener;
import com.github.galvalia.connectionguard.bungee.listener.PlayerIntelligenceListener;
import com.github.galvalia.connectionguard.bungee.listener.UpdateNoticeListener;
import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.LoginDecisions;
import com.github.galvalia.connectionguard.core.player.PlayerIntelligence;
import com.github.galvalia.connectionguard.core.startup.StartupConsole;
import com.github.galvalia.connectionguard.core.update.UpdateInstaller;
import com.github.galvalia.connectionguard.core.update.Updates;

import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * Other classes reach this plugin through the static instance. The core is started first, and the
 * listeners, the command and the ban hooks are attached only once it is running.
 */
public final class ConnectionGuardBungeePlugin extends Plugin {

    /**
     * The instance is null before onEnable and after onDisable. It is set before the core starts,
     * so it stays set even when the start fails.
     */
    private static ConnectionGuardBungeePlugin instance;

    public static ConnectionGuardBungeePlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        ProxyServer proxy = getProxy();
        try {
            // The shutdown-swap installer gets this plugin's own jar file. The console callback
            // renders each line's legacy text with protocol version 0 and sends it to the proxy
            // console.
            ConnectionGuard.enable(getDataFolder().toPath(), getLogger(), new BungeeLanguageParser(), getDescription().getVersion(),
                    UpdateInstaller.shutdownSwap(getFile().toPath()), Updates.Role.PROXY,
                    lines -> lines.forEach(line -> proxy.getConsole().sendMessage(BungeeChat.legacy(line.legacy(), 0))));
        } catch (Exception failure) {
            getLogger().log(Level.SEVERE, "Connection Guard could not start: " + failure.getMessage(), failure);
            // Returning here leaves the plugin loaded without its command, listeners or notifier.
            // onDisable still runs the disable steps.
            return;
        }
        PlayerIntelligenceListener.install(proxy);
        // Each decision notice goes to every online player holding the notify permission, rendered
        // for that player's client protocol version.
        LoginDecisions.setNotifier(line -> {
            for (ProxiedPlayer player : proxy.getPlayers()) {
                if (player.hasPermission(LoginDecisions.NOTIFY_PERMISSION)) {
                    player.sendMessage(BungeeChat.render(line, player.getPendingConnection().getVersion()));
                }
            }
        });
        PluginManager plugins = proxy.getPluginManager();
        // Making the command also installs the BungeeCord side of BasicCommands, which the command
        // handling needs.
        plugins.registerCommand(this, new ConnectionGuardBungeeCommand());
        plugins.registerListener(this, new LoginListener(this));
        plugins.registerListener(this, new PlayerIntelligenceListener());
        plugins.registerListener(this, new UpdateNoticeListener());
        BanPluginListeners.install(this, getLogger());
        // ready is called last, after the command and all listeners are registered.
        StartupConsole.ready();
    }

    @Override
    public void onDisable() {
        // The ban hooks and both notifiers are removed before the core is disabled, and the
        // instance is cleared last.
        BanPluginListeners.uninstall();
        LoginDecisions.setNotifier(null);
        PlayerIntelligence.setNotifier(null);
        ConnectionGuard.disable();
        instance = null;
    }
}
