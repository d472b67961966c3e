/*
 * Stand-in example host for Velocity (not Velocity itself), for trying Connection Guard. Loads
 * each plugin jar in <proxy folder>/plugins that has a velocity-plugin.json through its own class
 * loader, builds its main class through the @Inject constructor, fires ProxyInitializeEvent, then
 * reads standard input: host lines (see HELP) and otherwise console commands.
 */
package standin.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.ConnectionHandshakeEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.common.HostLines;

public final class VelocityHost implements ProxyServer, PluginManager {

    static final String HELP = HostLines.help("proxy",
            "a client connects over loopback, the proxy reporting <ip> (a UUID: online mode; then [ping-ms]: its ping)",
            "the player gets every permission (staff) | loses them",
            "disconnects the players and exits");

    private static Logger log;

    private final Path root;
    private final HostEvents events = new HostEvents(this);
    private final HostCommands commands = new HostCommands();
    private final HostScheduler scheduler = new HostScheduler(this);
    private final Map<String, Container> plugins = new LinkedHashMap<>();
    private final Map<String, HostPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Console console = new Console();
    private final KeyPair textureKey;
    private Lines lines;
    private Network network;

    private VelocityHost(Path root) throws Exception {
        this.root = root;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        textureKey = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java [-Dconnectionguard.<service>.endpoint=...] -jar velocity-host.jar <proxy folder>");
            System.exit(2);
        }
        standin.common.Console.installLogging();
        System.setProperty("org.slf4j.simpleLogger.logFile", System.getProperty("org.slf4j.simpleLogger.logFile", "System.out"));
        System.setProperty("org.slf4j.simpleLogger.levelInBrackets", "true");
        log = LoggerFactory.getLogger("velocity-host");
        VelocityHost host = new VelocityHost(Path.of(args[0]).toAbsolutePath().normalize());
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                host.lines.handle(line.stripLeading()).join();
            } catch (Exception e) {
                log.error("Host line '{}' failed", line, e);
            }
        }
        host.stop();
    }

    // ---- start and stop ----

    private void start() throws Exception {
        say("Velocity stand-in example host, proxy folder " + root);
        network = new Network(this);
        StandIns standIns = new StandIns(this);
        lines = new Lines(standIns);
        if (!standIns.names().isEmpty()) say("Stand-in plugins: " + String.join(", ", standIns.names()));
        Path dir = root.resolve("plugins");
        List<Path> jars = new ArrayList<>();
        if (Files.isDirectory(dir)) try (Stream<Path> s = Files.list(dir)) {
            s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        // Jars load in sorted file-name order, and the descriptor's dependencies are never read.
        // Velocity, by contrast, orders plugins by their declared dependencies.
        for (Path jar : jars) {
            try {
                load(jar);
            } catch (Throwable e) {
                log.error("Can't load plugin {}", jar.getFileName(), e);
            }
        }
        for (Container c : List.copyOf(plugins.values()))
            if (c.source != null) events.register(c.instance, c.instance);
        events.fire(new ProxyInitializeEvent());
        InetSocketAddress at = network.address();
        say("Listening on " + at.getHostString() + ":" + at.getPort() + " (epoll)");
        say(HELP);
    }

    private void load(Path jar) throws Exception {
        JsonObject descriptor;
        try (JarFile file = new JarFile(jar.toFile())) {
            var entry = file.getJarEntry("velocity-plugin.json");
            if (entry == null) {
                log.info("Skipping {}: no velocity-plugin.json", jar.getFileName());
                return;
            }
            descriptor = JsonParser.parseString(new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String id = descriptor.get("id").getAsString();
        String version = descriptor.has("version") ? descriptor.get("version").getAsString() : null;
        if (getPlugin(id).isPresent()) {
            log.error("Skipping {}: a plugin with id {} is already loaded", jar.getFileName(), id);
            return;
        }
        URLClassLoader loader = new URLClassLoader("plugin:" + id, new URL[]{jar.toUri().toURL()}, VelocityHost.class.getClassLoader());
        Class<?> main = Class.forName(descriptor.get("main").getAsString(), true, loader);
        Container container = new Container(id, version, jar, null);
        Constructor<?> constructor = null;
        for (Constructor<?> c : main.getDeclaredConstructors())
            if (c.isAnnotationPresent(Inject.class) || (constructor == null && c.getParameterCount() == 0)) constructor = c;
        if (constructor == null) throw new IllegalStateException(main.getName() + " has no @Inject constructor");
        constructor.setAccessible(true);
        List<Object> args = new ArrayList<>();
        for (Parameter p : constructor.getParameters()) args.add(inject(p.getType(), p.isAnnotationPresent(DataDirectory.class), id, container, main));
        Object instance = constructor.newInstance(args.toArray());
        for (Class<?> t = main; t != null && t != Object.class; t = t.getSuperclass())
            for (Field f : t.getDeclaredFields())
                if (f.isAnnotationPresent(Inject.class)) {
                    f.setAccessible(true);
                    f.set(instance, inject(f.getType(), f.isAnnotationPresent(DataDirectory.class), id, container, main));
                }
        container.instance = instance;
        synchronized (plugins) {
            plugins.put(id, container);
        }
        say("Loaded plugin " + id + " " + (version == null ? "" : version) + " from " + jar.getFileName());
    }

    private Object inject(Class<?> type, boolean dataDirectory, String id, Container container, Class<?> main) {
        if (type == ProxyServer.class) return this;
        if (type == Logger.class) return LoggerFactory.getLogger(id);
        if (type == Path.class && dataDirectory) return root.resolve("plugins").resolve(id);
        if (type == PluginContainer.class) return container;
        if (type == PluginDescription.class) return container;
        if (type == PluginManager.class) return this;
        if (type == EventManager.class) return events;
        if (type == CommandManager.class) return commands;
        // Only the types above can be injected, and any other type makes this plugin's load fail
        // here. Velocity's Guice injector, by contrast, can also build a concrete class that has
        // an injectable constructor.
        throw new IllegalStateException("Can't inject " + type.getName() + (dataDirectory ? " @DataDirectory" : "") + " into " + main.getName());
    }

    void addPlugin(String id, String version, Path source, Object instance) {
        synchronized (plugins) {
            plugins.put(id, new Container(id, version, source, instance));
        }
    }

    private void stop() {
        say("Shutting down the proxy...");
        for (HostPlayer p : List.copyOf(players.values())) {
            p.disconnect(Component.text("Proxy shutting down."));
            p.getConnection().closed.orTimeout(5, TimeUnit.SECONDS).exceptionally(e -> null).join();
        }
        events.fire(new ProxyShutdownEvent());
        scheduler.shutdown();
        network.shutdown();
        say("Stopped.");
        System.exit(0);
    }

    // ---- host lines ----

    /** The host lines as a proxy runs them (standin.common.HostLines has the lines themselves). */
    private final class Lines extends HostLines<HostPlayer> {
        /** The [ping-ms] of the login line being run: the client answers keepalives after it. */
        private long ping;

        Lines(StandIns standIns) {
            super(HELP, standIns);
        }

        @Override
        protected HostPlayer player(String name) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        protected UUID uuid(HostPlayer player) {
            return player.getUniqueId();
        }

        @Override
        protected List<String> names() {
            return players.values().stream().map(HostPlayer::getUsername).toList();
        }

        @Override
        protected boolean isOperator(String name) {
            return isOp(name);
        }

        /** Takes a last [ping-ms] (digits) after the name, address and optional UUID. */
        @Override
        protected CompletableFuture<Void> login(String[] words) {
            boolean pinged = words.length > 3 && words[words.length - 1].matches("\\d{1,9}");
            if (words.length < 3 || words.length > (pinged ? 5 : 4)) {
                say("Usage: login <name> <ip> [uuid] [ping-ms]");
                return CompletableFuture.completedFuture(null);
            }
            ping = pinged ? Long.parseLong(words[words.length - 1]) : 0;
            return login(words[1], words[2], words.length > (pinged ? 4 : 3) ? words[3] : null);
        }

        @Override
        protected CompletableFuture<Void> login(String name, InetAddress address, UUID uuid, boolean uuidGiven) {
            try {
                VelocityHost.this.login(name, address.getHostAddress(), uuid, ping);
                return CompletableFuture.completedFuture(null);
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        protected void quit(HostPlayer player) {
            player.getConnection().client.close();
            player.getConnection().closed.orTimeout(5, TimeUnit.SECONDS).exceptionally(e -> null).join();
        }

        @Override
        protected void op(String name, boolean op) {
            if (op) ops.add(name.toLowerCase(Locale.ROOT));
            else ops.remove(name.toLowerCase(Locale.ROOT));
            say(name + (op ? " is now staff (holds every permission)" : " is no longer staff"));
        }

        @Override
        protected void chat(HostPlayer player, String message) {
            if (!message.startsWith("/")) say("<" + player.getUsername() + "> " + message);
            else if (!commands.execute(player, message.substring(1)))
                player.sendMessage(Component.text("Unknown command (no backend server behind this host)."));
        }

        @Override
        protected List<String> tabComplete(String partial) {
            return commands.suggest(console, partial);
        }

        @Override
        protected void stop() {
            VelocityHost.this.stop();
        }

        @Override
        protected void command(String line) {
            if (!commands.execute(console, line))
                say("Unknown command. Commands: " + String.join(", ", commands.aliases()) + "; host lines: help");
        }
    }

    private void login(String name, String ip, UUID uuid, long ping) throws Exception {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) { say(name + " is already connected"); return; }
        lines.remember(name, uuid);
        HostConnection conn = network.connect(ip, ping);
        InitialConnection initial = new InitialConnection(conn);
        events.fire(new ConnectionHandshakeEvent(initial));
        // This stub ignores the PreLoginEvent result, unlike Velocity, which refuses the login
        // when a listener denies it. Velocity also fires GameProfileRequestEvent between
        // PreLoginEvent and LoginEvent, and this stub never fires it.
        events.fire(new PreLoginEvent(new InitialConnection.Login(initial)));
        HostPlayer player = new HostPlayer(this, conn, profile(uuid, name));
        LoginEvent login = events.fire(new LoginEvent(player));
        if (!login.getResult().isAllowed()) {
            refuse(conn, name, login.getResult().getReasonComponent());
            return;
        }
        conn.player = player;
        players.put(name.toLowerCase(Locale.ROOT), player);
        if (!conn.channel().isActive()) {
            closed(conn);
            return;
        }
        conn.send("SUCCESS");
        conn.startKeepAlive();
        boolean direct = conn.reported.getAddress().equals(conn.peer().getAddress());
        say(name + " joined (" + uuid + "): reported address " + text(conn.reported) + ", socket peer "
                + text(conn.peer()) + (direct ? " (direct)" : " (the PROXY header's address)"));
        events.fire(new PostLoginEvent(player));
    }

    private void refuse(HostConnection conn, String name, Optional<Component> reason) throws Exception {
        String text = reason.map(Chat::plain).orElse("You are not allowed to join.");
        say(name + " was refused: " + text);
        conn.disconnect(text);
        conn.closed.get(5, TimeUnit.SECONDS);
    }

    /** Called on a Netty thread when a socket closes: a logged-in player leaves. */
    void closed(HostConnection conn) {
        HostPlayer p = conn.player;
        if (p == null || !players.remove(p.getUsername().toLowerCase(Locale.ROOT), p)) return;
        events.fire(new DisconnectEvent(p));
        say(p.getUsername() + " left");
    }

    /** A profile with a "textures" property, signed with a key this host made (not Mojang's). */
    private GameProfile profile(UUID uuid, String name) throws Exception {
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)));
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"profileId\":\"" + uuid.toString().replace("-", "")
                + "\",\"profileName\":\"" + name + "\",\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + hash + "\"}}}";
        String value = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(textureKey.getPrivate());
        signer.update(value.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        return new GameProfile(uuid, name, List.of(new GameProfile.Property("textures", value, signature)));
    }

    private static String text(InetSocketAddress a) {
        if (a == null) return "?";
        String ip = a.getAddress().getHostAddress();
        return (ip.contains(":") ? "[" + ip + "]" : ip) + ":" + a.getPort();
    }

    void say(String line) {
        standin.common.Console.println(line);
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    HostEvents events() {
        return events;
    }

    /** The id of a loaded plugin instance; like Velocity, anything else is refused. */
    String pluginId(Object plugin) {
        return fromInstance(plugin).map(c -> c.getDescription().getId())
                .orElseThrow(() -> new IllegalArgumentException("The specified plugin is not loaded: " + plugin));
    }

    // ---- ProxyServer ----

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).map(p -> (Player) p).findFirst();
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public EventManager getEventManager() { return events; }
    @Override public CommandManager getCommandManager() { return commands; }
    @Override public Scheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSource getConsoleCommandSource() { return console; }

    // ---- PluginManager ----

    @Override
    public Optional<PluginContainer> getPlugin(String id) {
        synchronized (plugins) {
            return Optional.ofNullable(plugins.get(id));
        }
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        if (instance instanceof PluginContainer c) return Optional.of(c);
        synchronized (plugins) {
            return plugins.values().stream().filter(c -> c.instance == instance).map(c -> (PluginContainer) c).findFirst();
        }
    }

    /** A loaded plugin: its description and instance (null while its constructor runs). */
    private static final class Container implements PluginContainer, PluginDescription {
        private final String id;
        private final String version;
        private final Path source;
        private volatile Object instance;

        Container(String id, String version, Path source, Object instance) {
            this.id = id;
            this.version = version;
            this.source = source;
            this.instance = instance;
        }

        @Override public PluginDescription getDescription() { return this; }
        @Override public Optional<?> getInstance() { return Optional.ofNullable(instance); }
        @Override public String getId() { return id; }
        @Override public Optional<String> getVersion() { return Optional.ofNullable(version); }
        @Override public Optional<Path> getSource() { return Optional.ofNullable(source); }
    }

    /** The proxy console: every permission, messages printed as plain text. */
    private final class Console implements ConsoleCommandSource, Chat {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void show(Component message) { say(Chat.plain(message)); }
    }
}
