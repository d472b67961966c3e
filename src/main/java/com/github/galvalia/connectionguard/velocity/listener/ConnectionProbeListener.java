/*
 * Gathers connection-probe observations across a player's login on Velocity and passes them to the
 * probe service. Handshake, pre-login, post-login and disconnect events each report a connection
 * key built from remote host and port. Pre-login and post-login also reach into Velocity's
 * internal connection objects by reflection to get the Netty channel. After post-login a
 * per-player repeating task samples ping and, on its final run, a snapshot of client signals. The
 * tasks map keeps these tasks so disconnect and close can cancel them.
 */
package com.github.galvalia.connectionguard.velocity.listener;

import com.github.galvalia.connectionguard.core.probe.ConnectionProbes;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonParser;
import com.github.galvalia.connectionguard.velocity.ConnectionGuardVelocityPlugin;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.ConnectionHandshakeEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.util.GameProfile;

import java.lang.reflect.Field;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects connection-probe data while {@code probes.active()}. After PostLogin it takes
 * {@link #SAMPLES} ping samples, one every {@link #SAMPLE_SECONDS} seconds.
 */
public final class ConnectionProbeListener {

    public static final int SAMPLES = 12;
    public static final int SAMPLE_SECONDS = 5;

    private final ConnectionGuardVelocityPlugin plugin;
    private final ConnectionProbes probes;
    /**
     * Active sampling task per player UUID; an entry is removed when its task is cancelled, on the
     * final sample, on disconnect or on close.
     */
    private final Map<UUID, ScheduledTask> tasks = new ConcurrentHashMap<>();
    private final ScheduledTask expiry;

    public ConnectionProbeListener(ConnectionGuardVelocityPlugin plugin, ConnectionProbes probes) {
        this.plugin = plugin;
        this.probes = probes;
        // Runs probes.expire every 30 seconds for the listener's lifetime, until close cancels it.
        this.expiry = plugin.getProxyServer().getScheduler().buildTask(plugin, probes::expire)
                .repeat(30, TimeUnit.SECONDS).schedule();
    }

    @Subscribe
    public void handshake(ConnectionHandshakeEvent event) {
        if (!probes.active()) return;
        probes.handshake(key(event.getConnection().getRemoteAddress()));
    }

    @Subscribe(order = PostOrder.LAST)
    public void preLogin(PreLoginEvent event) {
        if (!probes.active()) return;
        InboundConnection conn = event.getConnection();
        Object delegate = field(conn, "delegate"); // LoginInboundConnection -> the login connection
        // Either hop may yield null when the internal field or method is missing; behindProxy then
        // sees no peer and reports false.
        Object netty = channel(delegate, "getConnection");
        InetSocketAddress addr = conn.getRemoteAddress();
        // The channel is handed over only when its peer address matches what Velocity reports;
        // otherwise null is passed. The protocol number and the virtual host string, or null when
        // absent, come from the public connection API.
        probes.preLogin(key(addr), addr.getAddress(),
                behindProxy(netty, addr) ? null : netty,
                conn.getProtocolVersion().getProtocol(),
                conn.getVirtualHost().map(InetSocketAddress::getHostString).orElse(null));
    }

    @Subscribe
    public void joined(PostLoginEvent event) {
        if (!probes.active()) return;
        Player player = event.getPlayer();
        Object netty = channel(player, "getConnection");
        InetSocketAddress addr = player.getRemoteAddress();
        probes.joined(player.getUniqueId(), player.getUsername(), key(addr), addr.getAddress(),
                addr.getAddress() instanceof Inet6Address, behindProxy(netty, addr), netty);

        AtomicInteger ticks = new AtomicInteger();
        // Sampling starts 5 seconds after join and repeats every 5 seconds, so the twelfth run
        // happens about 60 seconds in. That run has n = 12, marks the sample as last, attaches
        // client info and cancels its own task.
        tasks.put(player.getUniqueId(), plugin.getProxyServer().getScheduler().buildTask(plugin, () -> {
            int n = ticks.incrementAndGet();
            boolean last = n >= SAMPLES;
            probes.sample(player.getUniqueId(), player.getPing(), netty, last,
                    last ? client(player) : null);
            if (last) cancel(player.getUniqueId());
        }).delay(SAMPLE_SECONDS, TimeUnit.SECONDS).repeat(SAMPLE_SECONDS, TimeUnit.SECONDS).schedule());
    }

    @Subscribe
    public void left(DisconnectEvent event) {
        Player player = event.getPlayer();
        // The task is cancelled even when probing is off, so a sampler never outlives the player's
        // connection.
        cancel(player.getUniqueId());
        if (!probes.probing(player.getUniqueId())) return;
        probes.left(player.getUniqueId(), client(player));
    }

    public void close() {
        expiry.cancel();
        // ConcurrentHashMap tolerates cancel removing entries while its key set is being iterated.
        tasks.keySet().forEach(this::cancel);
    }

    private void cancel(UUID uuid) {
        ScheduledTask task = tasks.remove(uuid);
        if (task != null) task.cancel();
    }

    /** Snapshot of the client signals — all cheap getters, all best-effort. */
    private static ConnectionProbes.ClientInfo client(Player player) {
        try {
            // The locale is reported only after the client has sent its settings. Any failure
            // while gathering signals discards the whole snapshot as null.
            String locale = player.hasSentPlayerSettings() && player.getPlayerSettings().getLocale() != null
                    ? player.getPlayerSettings().getLocale().toString() : null;
            return new ConnectionProbes.ClientInfo(
                    player.getClientBrand(),
                    locale,
                    bedrockOs(player.getUniqueId()),
                    skin(player.getGameProfile())
            );
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    /** The skin texture URL from the profile's "textures" property. */
    private static String skin(GameProfile profile) {
        // Only the first textures property is read. Its Base64 value is decoded to JSON and
        // textures.SKIN.url is returned, with null for a missing skin entry or malformed data.
        for (GameProfile.Property property : profile.getProperties()) {
            if (!"textures".equals(property.getName())) continue;
            try {
                String json = new String(Base64.getDecoder().decode(property.getValue()),
                        StandardCharsets.UTF_8);
                JsonObject textures = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures");
                return textures != null && textures.has("SKIN")
                        ? textures.getAsJsonObject("SKIN").get("url").getAsString() : null;
            } catch (RuntimeException invalid) {
                return null;
            }
        }
        return null;
    }

    /** The player's Bedrock device OS via Floodgate, reflectively (no compile dependency). */
    private static String bedrockOs(UUID uuid) {
        try {
            // Without Floodgate the class lookup fails and the method returns null. An enum OS is
            // reported by its constant name, anything else by toString.
            Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            Object player = instance == null ? null : api.getMethod("getPlayer", UUID.class).invoke(instance, uuid);
            if (player == null) return null;
            Object os = player.getClass().getMethod("getDeviceOs").invoke(player);
            return os == null ? null : os instanceof Enum<?> e ? e.name() : os.toString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    private static String key(InetSocketAddress addr) {
        // Host address and port joined by a pipe, so two connections from one host on different
        // ports get different keys.
        return addr.getAddress().getHostAddress() + "|" + addr.getPort();
    }

    /** True when the Netty peer isn't the address Velocity reports. */
    private static boolean behindProxy(Object netty, InetSocketAddress reported) {
        SocketAddress peer = remote(netty);
        // False when the channel or its remote address can't be read, since null is not an
        // InetSocketAddress.
        return peer instanceof InetSocketAddress isa && !isa.getAddress().equals(reported.getAddress());
    }

    // Private-API hops, each guarded: a relocation returns null instead of breaking joins.
    private static Object channel(Object conn, String getter) {
        try {
            if (conn == null) return null;
            // The named no-argument method is called on the given object, and the channel field is
            // read from its result.
            Object mc = conn.getClass().getMethod(getter).invoke(conn); // Connection -> MinecraftConnection
            return field(mc, "channel");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    private static Object field(Object target, String name) {
        Class<?> type = target == null ? null : target.getClass();
        // Walks up the class hierarchy until some class declares the field. A null target, a field
        // found nowhere, or denied access all give null.
        while (type != null) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException superclassProbe) {
                type = type.getSuperclass();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                return null;
            }
        }
        return null;
    }

    private static SocketAddress remote(Object channel) {
        try {
            return channel == null ? null : (SocketAddress) channel.getClass().getMethod("remoteAddress").invoke(channel);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }
}
