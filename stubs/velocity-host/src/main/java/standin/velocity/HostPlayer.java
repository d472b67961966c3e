/*
 * Stand-in example host for Velocity (not Velocity itself), for trying Connection Guard: a
 * logged-in player. Messages to it are printed as "[to <name>] text"; it holds every permission
 * once made staff with "op"; its ping is the measured keepalive round trip over its socket; brand
 * and locale are what its client sent.
 */
package standin.velocity;

import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.player.PlayerSettings;
import com.velocitypowered.api.util.GameProfile;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import standin.common.HostLines;

public final class HostPlayer implements Player, Chat {

    /** The protocol number the host's client announces (Minecraft 1.21). */
    static final int PROTOCOL = ProtocolVersion.MINECRAFT_1_21.getProtocol();

    private final VelocityHost host;
    private final HostConnection connection;
    private final GameProfile profile;

    HostPlayer(VelocityHost host, HostConnection connection, GameProfile profile) {
        this.host = host;
        this.connection = connection;
        this.profile = profile;
    }

    static ProtocolVersion protocol(int number) {
        for (ProtocolVersion v : ProtocolVersion.values()) if (v.getProtocol() == number) return v;
        return ProtocolVersion.UNKNOWN;
    }

    /** Reached by the plugin's probe by reflection: player -> connection -> field "channel". */
    public HostConnection getConnection() {
        return connection;
    }

    @Override public UUID getUniqueId() { return profile.getId(); }
    @Override public String getUsername() { return profile.getName(); }
    /** A login line that gives a UUID plays an online-mode login; without one the offline-mode UUID is used. */
    @Override public boolean isOnlineMode() { return !profile.getId().equals(HostLines.offline(profile.getName())); }
    @Override public long getPing() { return connection.ping; }
    @Override public boolean hasSentPlayerSettings() { return connection.locale != null; }
    @Override public String getClientBrand() { return connection.brand; }
    @Override public GameProfile getGameProfile() { return profile; }
    @Override public InetSocketAddress getRemoteAddress() { return connection.reported; }
    @Override public Optional<InetSocketAddress> getVirtualHost() { return Optional.ofNullable(connection.virtualHost); }
    @Override public boolean isActive() { return connection.channel().isActive(); }
    @Override public ProtocolVersion getProtocolVersion() { return protocol(connection.protocol); }
    @Override public boolean hasPermission(String permission) { return host.isOp(getUsername()); }

    @Override
    public PlayerSettings getPlayerSettings() {
        String tag = connection.locale;
        Locale locale = tag == null ? Locale.US : Locale.forLanguageTag(tag.replace('_', '-'));
        return () -> locale;
    }

    @Override
    public void show(Component message) {
        host.say("[to " + getUsername() + "] " + Chat.plain(message));
    }

    @Override
    public void disconnect(Component reason) {
        String text = Chat.plain(reason);
        host.say(getUsername() + " was kicked: " + text);
        connection.disconnect(text);
    }

    @Override
    public String toString() {
        return "[connected player] " + getUsername() + " (" + getRemoteAddress() + ")";
    }
}
