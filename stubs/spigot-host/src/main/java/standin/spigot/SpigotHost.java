/*
 * Stand-in example host, playing a Spigot server for Connection Guard: it does the host's part and
 * no more. Usage: java [-Dproperty=value ...] -jar spigot-host.jar <server folder>
 *
 * At start it applies <server folder>/plugins/update/ (a jar there replaces the plugin jar of the
 * same name, as Bukkit's update folder does), installs the stand-in plugins (see StandIns), and
 * loads every plugins/*.jar that holds a plugin.yml: each through its own URLClassLoader whose
 * parent is this host's class path (the Bukkit stand-ins, bungeecord-chat, SnakeYAML), its main
 * class (a JavaPlugin) given the server, description, data folder plugins/<name>/ and a
 * "[<name>] " logger, then onEnable for all. Standard input is the console:
 * each line is either a host line (see HELP) or a console command, run on the main thread; the
 * next line is read once it is done (a login once the player joined or was refused). `stop`
 * calls onDisable and exits. System properties given to java reach the plugin as they would on a
 * real server, e.g. -Dconnectionguard.tor.endpoint=http://127.0.0.1:8765/.
 */
package standin.spigot;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import standin.common.Console;
import standin.common.HostLines;

public final class SpigotHost {

    static final String HELP = HostLines.help("console",
            "a player logs in (no UUID: a random one, or the offline-mode one with -Dspigothost.online-mode=false)",
            "the player becomes an operator (staff) | stops being one",
            "disables the plugins and exits");

    private record Loaded(JavaPlugin plugin, URLClassLoader loader) {
    }

    private final File folder;
    private final File pluginsFolder;
    private final Logger log = Logger.getLogger("Server");
    private final HostScheduler scheduler = new HostScheduler(log);
    private final HostEvents events = new HostEvents(log);
    private final HostServer server;
    private final StandIns standIns;
    private final List<Loaded> loaded = new ArrayList<>();
    private final Lines lines;
    private final AtomicInteger ports = new AtomicInteger(50000);
    private volatile boolean running = true;
    private boolean stopped;

    private SpigotHost(File folder) {
        this.folder = folder;
        this.pluginsFolder = new File(folder, "plugins");
        this.server = new HostServer(log, pluginsFolder, events, scheduler);
        Bukkit.setServer(server);
        this.standIns = new StandIns(server, pluginsFolder, log);
        this.lines = new Lines(standIns);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java [-Dproperty=value ...] -jar spigot-host.jar <server folder>");
            System.exit(2);
        }
        Console.installLogging();
        SpigotHost host = new SpigotHost(new File(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "Shutdown"));
        host.start();
        host.readConsole();
        host.scheduler.runMainThread(() -> host.running);
        System.exit(0);
    }

    private void start() {
        log.info("Starting the example Spigot host in " + folder.getAbsolutePath());
        pluginsFolder.mkdirs();
        applyUpdates();
        if (!standIns.names().isEmpty()) log.info("Stand-in plugins: " + String.join(", ", standIns.names()));
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) load(jar);
        }
        for (Loaded entry : loaded) {
            JavaPlugin plugin = entry.plugin();
            plugin.getLogger().info("Loading " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        }
        for (Loaded entry : loaded) enable(entry.plugin());
        Console.println(HELP);
        log.info("Done! Type \"help\" for the host lines.");
    }

    /** A jar in plugins/update/ replaces the plugin jar of the same name before loading. */
    private void applyUpdates() {
        File[] updates = new File(pluginsFolder, "update").listFiles((dir, name) -> name.endsWith(".jar"));
        if (updates == null) return;
        for (File update : updates) {
            File target = new File(pluginsFolder, update.getName());
            if (!target.isFile()) continue;
            try {
                Files.move(update.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                log.info("Updated plugins/" + target.getName() + " from the update folder");
            } catch (IOException failed) {
                log.log(Level.SEVERE, "Could not apply the update " + update, failed);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void load(File jar) {
        String where = "'plugins/" + jar.getName() + "' in folder 'plugins'";
        Map<String, Object> yml;
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry("plugin.yml");
            if (entry == null) {
                log.severe("Could not load " + where + ": Jar does not contain plugin.yml");
                return;
            }
            try (InputStream in = file.getInputStream(entry)) {
                yml = (Map<String, Object>) new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            }
        } catch (IOException | RuntimeException unreadable) {
            log.log(Level.SEVERE, "Could not load " + where, unreadable);
            return;
        }
        String name = yml == null ? null : (String) yml.get("name");
        String main = yml == null ? null : (String) yml.get("main");
        if (name == null || main == null || yml.get("version") == null) {
            log.severe("Could not load " + where + ": plugin.yml needs name, main and version");
            return;
        }
        String version = String.valueOf(yml.get("version"));
        if (events.getPlugin(name) != null) {
            log.severe("Ambiguous plugin name '" + name + "' for " + where);
            return;
        }
        Object depends = yml.get("depend");
        if (depends instanceof List<?> list) {
            for (Object depend : list) {
                boolean there = events.getPlugin(String.valueOf(depend)) != null
                        || siblings().contains(String.valueOf(depend));
                if (!there) {
                    log.severe("Could not load " + where + ": Unknown dependency " + depend);
                    return;
                }
            }
        }
        try {
            URLClassLoader loader = new URLClassLoader(name, new URL[]{jar.toURI().toURL()},
                    SpigotHost.class.getClassLoader());
            Class<?> type = Class.forName(main, true, loader);
            JavaPlugin plugin = (JavaPlugin) type.getDeclaredConstructor().newInstance();
            Object prefix = yml.get("prefix");
            plugin.init(server, new PluginDescriptionFile(name, version), new File(pluginsFolder, name), jar,
                    pluginLogger(prefix != null ? String.valueOf(prefix) : name, log));
            events.install(plugin);
            server.registerDescription(plugin, yml);
            loaded.add(new Loaded(plugin, loader));
        } catch (Throwable failed) {
            log.log(Level.SEVERE, "Could not load " + where, failed);
        }
    }

    /** The names in the other plugin jars' plugin.yml files, for hard dependencies. */
    private List<String> siblings() {
        List<String> names = new ArrayList<>();
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return names;
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                ZipEntry entry = file.getEntry("plugin.yml");
                if (entry == null) continue;
                try (InputStream in = file.getInputStream(entry)) {
                    Object yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
                    if (yml instanceof Map<?, ?> map && map.get("name") != null) names.add(String.valueOf(map.get("name")));
                }
            } catch (IOException | RuntimeException ignored) {
                // an unreadable jar is reported when it is loaded
            }
        }
        return names;
    }

    private void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        events.setEnabled(plugin, true);
        try {
            plugin.onEnable();
        } catch (Throwable failed) {
            log.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " v"
                    + plugin.getDescription().getVersion() + " (Is it up to date?)", failed);
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        if (!events.isPluginEnabled(plugin)) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.onDisable();
        } catch (Throwable failed) {
            log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName() + " v"
                    + plugin.getDescription().getVersion(), failed);
        }
        events.setEnabled(plugin, false);
        events.unregisterAll(plugin);
        scheduler.cancelTasks(plugin);
        server.unregisterCommands(plugin);
    }

    /** Disables the plugins in reverse order and ends the main thread; runs once. */
    private void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        log.info("Stopping the server");
        for (int i = loaded.size() - 1; i >= 0; i--) disable(loaded.get(i).plugin());
        scheduler.shutdown();
        running = false;
    }

    /** Reads standard input on its own thread; each line runs on the main thread before the next is read. */
    private void readConsole() {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while (running && (line = in.readLine()) != null) {
                    String raw = line;
                    String typed = raw.strip();
                    if (typed.isEmpty()) continue;
                    CompletableFuture<Void> done = new CompletableFuture<>();
                    scheduler.onMainThread(() -> {
                        try {
                            lines.handle(raw.stripLeading()).thenRun(() -> done.complete(null));
                        } catch (Throwable failed) {
                            log.log(Level.SEVERE, "Could not run \"" + typed + "\"", failed);
                            done.complete(null);
                        }
                    });
                    done.join();
                }
            } catch (IOException closed) {
                // no more console input; the server runs on until stopped
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** The host lines as a server runs them (standin.common.HostLines has the lines themselves). */
    private final class Lines extends HostLines<HostServer.HostPlayer> {
        Lines(StandIns standIns) {
            super(HELP, standIns);
        }

        @Override
        protected HostServer.HostPlayer player(String name) {
            return (HostServer.HostPlayer) server.getPlayerExact(name);
        }

        @Override
        protected UUID uuid(HostServer.HostPlayer player) {
            return player.getUniqueId();
        }

        @Override
        protected List<String> names() {
            List<String> names = new ArrayList<>();
            for (Player player : server.getOnlinePlayers()) names.add(player.getName());
            return names;
        }

        @Override
        protected boolean isOperator(String name) {
            return server.isOperator(name);
        }

        @Override
        protected CompletableFuture<Void> login(String name, InetAddress address, UUID uuid, boolean uuidGiven) {
            // In online mode the account service gives the UUID, a version-4 one.
            return SpigotHost.this.login(name, address, uuidGiven || !server.getOnlineMode() ? uuid : UUID.randomUUID());
        }

        @Override
        protected void quit(HostServer.HostPlayer player) {
            if (server.removePlayer(player)) {
                quitEvent(events, player);
                Console.println(player.getName() + " left");
            }
        }

        @Override
        protected void op(String name, boolean op) {
            server.setOperator(name, op);
            Console.println(op ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator");
        }

        @Override
        protected void chat(HostServer.HostPlayer player, String message) {
            if (message.startsWith("/")) {
                log.info(player.getName() + " issued server command: " + message);
                server.dispatchCommand(player, message.substring(1));
            } else {
                log.info("<" + player.getName() + "> " + message);
            }
        }

        @Override
        protected List<String> tabComplete(String partial) {
            return server.tabComplete(server.console(), partial);
        }

        @Override
        protected void stop() {
            SpigotHost.this.stop();
        }

        @Override
        protected void command(String line) {
            server.dispatchCommand(server.console(), line);
        }
    }

    /**
     * A login as Spigot runs it: AsyncPlayerPreLoginEvent on an async thread; refused, it prints
     * the kick message; allowed, the player is created on the main thread, PlayerJoinEvent fires
     * and "<name> joined" prints.
     */
    private CompletableFuture<Void> login(String name, InetAddress address, UUID uuid) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        lines.remember(name, uuid);
        log.info("UUID of player " + name + " is " + uuid);
        scheduler.onPool(() -> {
            AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address, uuid);
            try {
                events.callEvent(event);
            } catch (Throwable failed) {
                log.log(Level.SEVERE, "Could not fire AsyncPlayerPreLoginEvent for " + name, failed);
            }
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                Console.println(name + " was refused: " + Console.strip(event.getKickMessage()));
                done.complete(null);
                return;
            }
            scheduler.onMainThread(() -> {
                try {
                    for (Player other : server.getOnlinePlayers()) {
                        if (other.getUniqueId().equals(uuid) || other.getName().equalsIgnoreCase(name)) {
                            ((HostServer.HostPlayer) other).kickPlayer("You logged in from another location");
                        }
                    }
                    HostServer.HostPlayer player = server.new HostPlayer(name, uuid,
                            new InetSocketAddress(address, ports.getAndIncrement()));
                    server.addPlayer(player);
                    log.info(name + "[" + player.getAddress() + "] logged in");
                    events.callEvent(new PlayerJoinEvent(player));
                    Console.println(name + " joined");
                } finally {
                    done.complete(null);
                }
            });
        });
        return done;
    }

    /** A plugin's logger: every message gets "[Prefix] " in front, as a Bukkit plugin logger does. */
    static Logger pluginLogger(String prefix, Logger parent) {
        Logger logger = new Logger(prefix, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + prefix + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(parent);
        logger.setLevel(Level.ALL);
        return logger;
    }

    /**
     * Fires PlayerQuitEvent when the stand-in API has it (the plugin listens to it only if it was
     * added there), constructed with the player and, where it takes one, a quit message.
     */
    static void quitEvent(HostEvents events, Player player) {
        Class<?> type;
        try {
            type = Class.forName("org.bukkit.event.player.PlayerQuitEvent");
        } catch (ClassNotFoundException absent) {
            return;
        }
        try {
            Event event = null;
            for (Constructor<?> constructor : type.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 1 && parameters[0].isInstance(player)) {
                    event = (Event) constructor.newInstance(player);
                } else if (parameters.length == 2 && parameters[0].isInstance(player) && parameters[1] == String.class) {
                    event = (Event) constructor.newInstance(player, player.getName() + " left the game");
                }
                if (event != null) break;
            }
            if (event != null) events.callEvent(event);
        } catch (ReflectiveOperationException | RuntimeException failed) {
            Logger.getLogger("Server").log(Level.SEVERE, "Could not fire PlayerQuitEvent", failed);
        }
    }
}
