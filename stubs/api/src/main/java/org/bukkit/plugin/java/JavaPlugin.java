/*
 * Stand-in for the Bukkit API's org.bukkit.plugin.java.JavaPlugin, compile-time and example-host
 * use only: the members a Connection Guard plugin class uses, plus init(...) for example hosts.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private Logger logger;

    /** Example hosts call this once, before onEnable, in place of Bukkit's plugin loader. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file,
            Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    protected final File getFile() {
        return file;
    }

    /** The command of this name; the stand-in creates it on first use instead of reading plugin.yml. */
    public PluginCommand getCommand(String name) {
        return commands.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new PluginCommand(n, this));
    }
}
