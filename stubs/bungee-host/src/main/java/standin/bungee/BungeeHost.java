/*
 * Stand-in example host, playing a BungeeCord proxy for Connection Guard: it does the host's part
 * and no more. Usage: java [-Dproperty=value ...] -jar bungee-host.jar <proxy folder>
 *
 * This is the ProxyServer (ProxyServer.setInstance) behind BungeeCord's own PluginManager, which
 * detects, loads and enables every plugins/*.jar with a bungee.yml or plugin.yml through its own
 * plugin class loader (parent: this host's class path), logs through "[<name>] " plugin loggers,
 * runs the event bus and dispatches commands. The members the plugins or the PluginManager call
 * do real work; those that need a network or backend servers, which this host has none of, throw
 * UnsupportedOperationException. Standard input is the console: each line is a host line (see
 * HELP) or a command run by PluginManager.dispatchCommand, and the next line is read once it is
 * done (a login once the player joined or was refused). A login runs as on BungeeCord:
 * PreLoginEvent, then LoginEvent, then PostLoginEvent, each an async event whose registered
 * intents are waited for; a cancelled event (or a disconnect of the connection) refuses it with
 * its reason. `stop` disconnects the players, disables the plugins and exits. System properties
 * given to java reach the plugin as on a real proxy, e.g.
 * -Dconnectionguard.tor.endpoint=http://127.0.0.1:8765/.
 */
package standin.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.event.EventBus;
import net.md_5.bungee.protocol.ProtocolConstants;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.PropertyUtils;

import standin.common.Components;
import standin.common.Console;
import standin.common.HostLines;

public final class BungeeHost extends ProxyServer {

    static final String HELP = HostLines.help("proxy",
            "a player logs in (with a UUID: online mode; without: offline mode)",
            "the player gets every permission (staff) | loses them",
            "disconnects the players, disables the plugins and exits");

    private static final Map<String, String> TRANSLATIONS = Map.of(
            "no_permission", "\u00a7cYou do not have permission to execute this command!",
            "already_connected_proxy", "\u00a7cYou are already connected to this proxy!",
            "proxy_restart", "Proxy restarting.");

    private final File folder;
    private final File pluginsFolder;
    private final Logger log = Logger.getLogger("BungeeCord");
    private final HostScheduler scheduler = new HostScheduler(log);
    private final Connections.HostConsole console = new Connections.HostConsole();
    private final Map<UUID, Connections.HostPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ports = new AtomicInteger(50000);
    private final ProxyConfig config = new Config();
    private PluginManager pluginManager;
    private Lines lines;
    private boolean stopped;

    private BungeeHost(File folder) {
        this.folder = folder;
        this.pluginsFolder = new File(folder, "plugins");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java [-Dproperty=value ...] -jar bungee-host.jar <proxy folder>");
            System.exit(2);
        }
        Console.installLogging();
        BungeeHost host = new BungeeHost(new File(args[0]));
        ProxyServer.setInstance(host);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> host.shutdown(host.translation("proxy_restart")),
                "Shutdown"));
        host.start();
        host.readConsole();
    }

    private void start() throws ReflectiveOperationException {
        log.info("Starting the example BungeeCord host (" + getVersion() + ") in " + folder.getAbsolutePath());
        // The PluginManager's own YAML set-up, without its library loader (plugins here shade theirs).
        Constructor constructor = new Constructor(new LoaderOptions());
        PropertyUtils properties = constructor.getPropertyUtils();
        properties.setSkipMissingProperties(true);
        constructor.setPropertyUtils(properties);
        pluginManager = new PluginManager(this, new Yaml(constructor), new EventBus(log), null);
        StandIns standIns = new StandIns(this);
        lines = new Lines(standIns);
        if (!standIns.names().isEmpty()) log.info("Stand-in plugins: " + String.join(", ", standIns.names()));
        pluginsFolder.mkdirs();
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        Console.println(HELP);
        log.info("Done! Type \"help\" for the host lines.");
    }

    /** Reads standard input on the main thread; a proxy console runs each line there. */
    private void readConsole() throws IOException, InterruptedException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            try {
                lines.handle(line.stripLeading()).join();
            } catch (Throwable failed) {
                log.log(Level.SEVERE, "Could not run \"" + line.strip() + "\"", failed);
            }
        }
        // No more console input: the proxy runs on until it is stopped.
        Thread.currentThread().join();
    }

    /** The host lines as a proxy runs them (standin.common.HostLines has the lines themselves). */
    private final class Lines extends HostLines<Connections.HostPlayer> {
        Lines(StandIns standIns) {
            super(HELP, standIns);
        }

        @Override
        protected Connections.HostPlayer player(String name) {
            return (Connections.HostPlayer) getPlayer(name);
        }

        @Override
        protected UUID uuid(Connections.HostPlayer player) {
            return player.getUniqueId();
        }

        @Override
        protected List<String> names() {
            List<String> names = new ArrayList<>();
            for (ProxiedPlayer player : getPlayers()) names.add(player.getName());
            return names;
        }

        @Override
        protected boolean isOperator(String name) {
            return BungeeHost.this.isOperator(name);
        }

        @Override
        protected CompletableFuture<Void> login(String name, InetAddress address, UUID uuid, boolean uuidGiven) {
            return BungeeHost.this.login(name, address, uuid, uuidGiven);
        }

        @Override
        protected void quit(Connections.HostPlayer player) {
            leave(player, null);
        }

        @Override
        protected void op(String name, boolean op) {
            if (op) operators.add(name.toLowerCase(Locale.ROOT));
            else operators.remove(name.toLowerCase(Locale.ROOT));
            Console.println(op ? name + " now has every permission (staff)" : name + " no longer has every permission");
        }

        @Override
        protected void chat(Connections.HostPlayer player, String message) {
            if (message.startsWith("/")) {
                log.info(player.getName() + " executed command: " + message);
                if (!pluginManager.dispatchCommand(player, message.substring(1))) {
                    log.info("(no proxy command " + message.split(" ")[0] + "; it would go on to the backend server)");
                }
            } else {
                log.info("<" + player.getName() + "> " + message + " (to the backend server)");
            }
        }

        @Override
        protected List<String> tabComplete(String partial) {
            return BungeeHost.this.tabComplete(console, partial);
        }

        @Override
        protected void stop() {
            BungeeHost.this.stop();
        }

        @Override
        protected void command(String line) {
            if (!pluginManager.dispatchCommand(console, line)) {
                console.sendMessage("\u00a7cCommand not found");
            }
        }
    }

    private List<String> tabComplete(CommandSender sender, String partial) {
        List<String> suggestions = new ArrayList<>();
        if (!partial.contains(" ")) {
            for (Map.Entry<String, Command> command : pluginManager.getCommands()) {
                if (command.getKey().startsWith(partial.toLowerCase(Locale.ROOT))
                        && pluginManager.isExecutableCommand(command.getKey(), sender)) {
                    suggestions.add(command.getKey());
                }
            }
            suggestions.sort(null);
            return suggestions;
        }
        pluginManager.dispatchCommand(sender, partial, suggestions);
        return suggestions;
    }

    boolean isOperator(String name) {
        return operators.contains(name.toLowerCase(Locale.ROOT));
    }

    /** Calls an async event on a pool thread; completes once every registered intent is complete. */
    private <T extends AsyncEvent<T>> CompletableFuture<T> fire(Function<Callback<T>, T> create) {
        CompletableFuture<T> done = new CompletableFuture<>();
        T event = create.apply((result, error) -> {
            if (error != null) done.completeExceptionally(error);
            else done.complete(result);
        });
        scheduler.onPool(() -> {
            try {
                pluginManager.callEvent(event);
            } catch (Throwable failed) {
                done.completeExceptionally(failed);
            }
        });
        return done;
    }

    /** True, and prints why, when the login was cancelled or its connection was closed. */
    private static boolean refused(Connections.HostConnection connection, boolean cancelled, BaseComponent reason) {
        if (!cancelled && connection.isConnected()) return false;
        String why = connection.disconnectReason != null ? connection.disconnectReason
                : reason != null ? Components.plain(reason) : "";
        connection.connected = false;
        Console.println(connection.getName() + " was refused: " + why);
        return true;
    }

    private CompletableFuture<Void> login(String name, InetAddress address, UUID uuid, boolean onlineMode) {
        if (getPlayer(name) != null) {
            Console.println(name + " was refused: " + Console.strip(translation("already_connected_proxy")));
            return CompletableFuture.completedFuture(null);
        }
        InetSocketAddress socket = new InetSocketAddress(address, ports.getAndIncrement());
        Connections.HostConnection connection = new Connections.HostConnection(name, socket, uuid, onlineMode);
        lines.remember(name, uuid);
        log.info("[" + name + "|" + socket + "] <-> InitialHandler has connected");
        return fire((Callback<PreLoginEvent> done) -> new PreLoginEvent(connection, done))
                .thenCompose(pre -> refused(connection, pre.isCancelled(), pre.getReason())
                        ? CompletableFuture.<LoginEvent>completedFuture(null)
                        : fire((Callback<LoginEvent> done) -> new LoginEvent(connection, done)))
                .thenCompose(login -> login == null || refused(connection, login.isCancelled(), login.getReason())
                        ? CompletableFuture.<PostLoginEvent>completedFuture(null)
                        : join(connection))
                .thenAccept(post -> {
                    if (post != null) Console.println(name + " joined");
                })
                .exceptionally(failed -> {
                    log.log(Level.SEVERE, "Login of " + name + " failed", failed);
                    return null;
                });
    }

    private CompletableFuture<PostLoginEvent> join(Connections.HostConnection connection) {
        Connections.HostPlayer player = new Connections.HostPlayer(this, connection);
        players.put(player.getUniqueId(), player);
        log.info(player.getName() + "[" + connection.getAddress() + "] logged in with UUID " + player.getUniqueId());
        return fire((Callback<PostLoginEvent> done) -> new PostLoginEvent(player, null, done));
    }

    /** The player leaves the proxy, kicked with a reason or quitting without one. */
    void leave(Connections.HostPlayer player, String reason) {
        if (!players.remove(player.getUniqueId(), player)) return;
        ((Connections.HostConnection) player.getPendingConnection()).connected = false;
        pluginManager.callEvent(new PlayerDisconnectEvent(player));
        Console.println(reason == null ? player.getName() + " left" : player.getName() + " was kicked: " + reason);
    }

    private void shutdown(String reason) {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        log.info("Disconnecting " + players.size() + " connections");
        for (Connections.HostPlayer player : List.copyOf(players.values())) leave(player, reason);
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        for (int i = plugins.size() - 1; i >= 0; i--) {
            Plugin plugin = plugins.get(i);
            log.info("Disabling plugin " + plugin.getDescription().getName());
            try {
                plugin.onDisable();
            } catch (Throwable failed) {
                log.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), failed);
            }
            pluginManager.unregisterListeners(plugin);
            pluginManager.unregisterCommands(plugin);
            scheduler.cancel(plugin);
        }
        scheduler.shutdown();
        log.info("Thank you and goodbye");
    }

    private String translation(String key) {
        return TRANSLATIONS.getOrDefault(key, key);
    }

    // ProxyServer: what the plugins and the PluginManager call.

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "example-host:1.21-R0.4";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only the three keys in TRANSLATIONS exist here, and any other key is formatted as
        // itself, whereas BungeeCord returns a "<translation '...' missing>" text for an unknown
        // key.
        return MessageFormat.format(translation(name), args);
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        for (Connections.HostPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    /** None: the example host has no backend servers. */
    @Override
    public Map<String, ServerInfo> getServers() {
        return Map.of();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        // BungeeCord returns the adapter that reads config.yml, but this host has none, so a
        // plugin cannot read the proxy's config through it.
        throw unsupported("getConfigurationAdapter");
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw unsupported("setConfigurationAdapter");
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw unsupported("getReconnectHandler");
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw unsupported("setReconnectHandler");
    }

    @Override
    public void stop() {
        stop(translation("proxy_restart"));
    }

    @Override
    public void stop(String reason) {
        shutdown(reason);
        System.exit(0);
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return Set.copyOf(channels);
    }

    @Override
    public String getGameVersion() {
        List<String> versions = ProtocolConstants.SUPPORTED_VERSIONS;
        return versions.get(0) + "-" + versions.get(versions.size() - 1);
    }

    @Override
    public int getProtocolVersion() {
        return Connections.PROTOCOL;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw unsupported("constructServerInfo");
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw unsupported("constructServerInfo");
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        console.sendMessage(message);
        for (ProxiedPlayer player : getPlayers()) player.sendMessage(message);
    }

    @Override
    public void broadcast(BaseComponent... message) {
        console.sendMessage(message);
        for (ProxiedPlayer player : getPlayers()) player.sendMessage(message);
    }

    @Override
    public void broadcast(BaseComponent message) {
        console.sendMessage(message);
        for (ProxiedPlayer player : getPlayers()) player.sendMessage(message);
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return List.of();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        List<ProxiedPlayer> matches = new ArrayList<>();
        ProxiedPlayer exact = getPlayer(partialName);
        if (exact != null) return List.of(exact);
        for (ProxiedPlayer player : getPlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(partialName.toLowerCase(Locale.ROOT))) {
                matches.add(player);
            }
        }
        return matches;
    }

    @Override
    public Title createTitle() {
        throw unsupported("createTitle");
    }

    @Override
    public Unsafe unsafe() {
        throw unsupported("unsafe");
    }

    private static UnsupportedOperationException unsupported(String member) {
        return new UnsupportedOperationException(member + " is not offered by the example BungeeCord host");
    }

    /** The proxy's configuration: one local listener, no backend servers, commands not logged. */
    private final class Config implements ProxyConfig {
        @Override
        public int getTimeout() {
            return 30000;
        }

        @Override
        public String getUuid() {
            // Derived from the folder's absolute path, so the same folder always gives the same
            // UUID, whereas BungeeCord reads it from the stats entry of config.yml.
            return UUID.nameUUIDFromBytes(("proxy:" + folder.getAbsolutePath())
                    .getBytes(StandardCharsets.UTF_8)).toString();
        }

        @Override
        public Collection<ListenerInfo> getListeners() {
            // No listener at all, unlike BungeeCord, whose default config.yml defines one.
            return List.of();
        }

        @Override
        public Map<String, ServerInfo> getServers() {
            return Map.of();
        }

        @Override
        public boolean isOnlineMode() {
            // Always false here, though BungeeCord's default config.yml turns online mode on; each
            // login's own mode comes from its host line through HostConnection.isOnlineMode.
            return false;
        }

        @Override
        public boolean isLogCommands() {
            return false;
        }

        @Override
        public int getRemotePingCache() {
            return -1;
        }

        @Override
        public int getPlayerLimit() {
            return -1;
        }

        @Override
        public Collection<String> getDisabledCommands() {
            return List.of();
        }

        @Override
        public int getServerConnectTimeout() {
            return 5000;
        }

        @Override
        public int getRemotePingTimeout() {
            return 5000;
        }

        @Override
        public int getThrottle() {
            // Zero turns the connection throttle off, whereas BungeeCord's default config.yml sets
            // 4000 milliseconds.
            return 0;
        }

        @Override
        public boolean isIpForward() {
            return false;
        }

        @Override
        public String getFavicon() {
            return null;
        }

        @Override
        public Favicon getFaviconObject() {
            return null;
        }
    }
}
