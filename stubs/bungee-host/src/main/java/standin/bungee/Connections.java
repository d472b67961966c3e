/*
 * Stand-in example host, playing what a BungeeCord proxy hands its plugins for the people it talks
 * to: the console (a CommandSender holding every permission, printing what it is sent), a login's
 * PendingConnection (name, address, UUID, online mode, protocol version) and the ProxiedPlayer
 * it becomes. A player holds the permissions set on it, and every permission while it is an
 * operator (the `op` host line); what it is sent prints as "[to <name>] text". Members that need
 * a network or a backend server, which this host has none of, throw UnsupportedOperationException.
 */
package standin.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.ServerLink;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;
import net.md_5.bungee.protocol.ProtocolConstants;

import standin.common.Components;
import standin.common.Console;

final class Connections {

    /** The newest protocol version the API knows: what a current client logs in with. */
    static final int PROTOCOL = ProtocolConstants.SUPPORTED_VERSION_IDS.get(
            ProtocolConstants.SUPPORTED_VERSION_IDS.size() - 1);

    private Connections() {
    }

    private static UnsupportedOperationException unsupported(String member) {
        return new UnsupportedOperationException(member + " is not offered by the example BungeeCord host");
    }

    /** Permissions and groups as a BungeeCord sender keeps them. */
    abstract static class Sender implements CommandSender {
        private final Set<String> groups = ConcurrentHashMap.newKeySet();
        private final Set<String> permissions = ConcurrentHashMap.newKeySet();

        abstract void print(String text);

        @Override
        public void sendMessage(String message) {
            print(Console.strip(message));
        }

        @Override
        public void sendMessages(String... messages) {
            for (String message : messages) sendMessage(message);
        }

        @Override
        public void sendMessage(BaseComponent... message) {
            print(Components.plain(message));
        }

        @Override
        public void sendMessage(BaseComponent message) {
            print(Components.plain(message));
        }

        @Override
        public Collection<String> getGroups() {
            return Set.copyOf(groups);
        }

        @Override
        public void addGroups(String... names) {
            groups.addAll(List.of(names));
        }

        @Override
        public void removeGroups(String... names) {
            groups.removeAll(List.of(names));
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission.toLowerCase(Locale.ROOT));
        }

        @Override
        public void setPermission(String permission, boolean value) {
            if (value) permissions.add(permission.toLowerCase(Locale.ROOT));
            else permissions.remove(permission.toLowerCase(Locale.ROOT));
        }

        @Override
        public Collection<String> getPermissions() {
            return Set.copyOf(permissions);
        }
    }

    /** The proxy console. */
    static final class HostConsole extends Sender {
        @Override
        void print(String text) {
            Console.println(text);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }

    /** A login in progress. A disconnect during a login event refuses the login with its reason. */
    static final class HostConnection implements PendingConnection {
        private final String name;
        private final InetSocketAddress address;
        private volatile UUID uuid;
        private volatile boolean onlineMode;
        volatile boolean connected = true;
        volatile String disconnectReason;

        HostConnection(String name, InetSocketAddress address, UUID uuid, boolean onlineMode) {
            this.name = name;
            this.address = address;
            this.uuid = uuid;
            this.onlineMode = onlineMode;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getVersion() {
            return PROTOCOL;
        }

        @Override
        public InetSocketAddress getVirtualHost() {
            // A fixed address, whereas BungeeCord reports the host and port the client used to
            // connect.
            return InetSocketAddress.createUnresolved("127.0.0.1", 25577);
        }

        @Override
        public ListenerInfo getListener() {
            throw unsupported("getListener");
        }

        @Override
        public String getUUID() {
            return uuid.toString().replace("-", "");
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public void setUniqueId(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public boolean isOnlineMode() {
            return onlineMode;
        }

        @Override
        public void setOnlineMode(boolean onlineMode) {
            this.onlineMode = onlineMode;
        }

        @Override
        public boolean isLegacy() {
            return false;
        }

        @Override
        public boolean isTransferred() {
            return false;
        }

        @Override
        public CompletableFuture<byte[]> retrieveCookie(String cookie) {
            throw unsupported("retrieveCookie");
        }

        @Override
        public CompletableFuture<byte[]> sendData(String channel, byte[] data) {
            throw unsupported("sendData");
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public SocketAddress getSocketAddress() {
            return address;
        }

        @Override
        public void disconnect(String reason) {
            disconnect(TextComponent.fromLegacy(reason));
        }

        @Override
        public void disconnect(BaseComponent... reason) {
            disconnect(new TextComponent(reason));
        }

        @Override
        public void disconnect(BaseComponent reason) {
            // Only records the reason and marks the connection closed; nothing is sent to a
            // client. BungeeHost.refused reads disconnectReason after each login event to refuse
            // the login.
            disconnectReason = Components.plain(reason);
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public Unsafe unsafe() {
            throw unsupported("unsafe");
        }
    }

    /** An online player. */
    static final class HostPlayer extends Sender implements ProxiedPlayer {
        private final BungeeHost proxy;
        private final HostConnection connection;
        private volatile String displayName;

        HostPlayer(BungeeHost proxy, HostConnection connection) {
            this.proxy = proxy;
            this.connection = connection;
            this.displayName = connection.getName();
        }

        @Override
        void print(String text) {
            Console.println("[to " + getName() + "] ", text);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Operator status grants everything, and otherwise only the stored set counts; unlike
            // BungeeCord's player, no PermissionCheckEvent is fired, so a listener for that event
            // cannot change the answer.
            return proxy.isOperator(getName()) || super.hasPermission(permission);
        }

        @Override
        public String getName() {
            return connection.getName();
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            displayName = name;
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... message) {
            sendMessage(message);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent message) {
            sendMessage(message);
        }

        @Override
        public void sendMessage(UUID sender, BaseComponent... message) {
            sendMessage(message);
        }

        @Override
        public void sendMessage(UUID sender, BaseComponent message) {
            sendMessage(message);
        }

        @Override
        public void connect(ServerInfo target) {
            throw unsupported("connect");
        }

        @Override
        public void connect(ServerInfo target, ServerConnectEvent.Reason reason) {
            throw unsupported("connect");
        }

        @Override
        public void connect(ServerInfo target, Callback<Boolean> callback) {
            throw unsupported("connect");
        }

        @Override
        public void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) {
            throw unsupported("connect");
        }

        @Override
        public void connect(ServerConnectRequest request) {
            throw unsupported("connect");
        }

        /** None: the example host has no backend servers. */
        @Override
        public Server getServer() {
            return null;
        }

        @Override
        public int getPing() {
            // Always 0, whereas BungeeCord measures the ping from the client's keep-alive replies.
            return 0;
        }

        @Override
        public void sendData(String channel, byte[] data) {
            throw unsupported("sendData");
        }

        @Override
        public PendingConnection getPendingConnection() {
            return connection;
        }

        @Override
        public void chat(String message) {
            throw unsupported("chat");
        }

        @Override
        public ServerInfo getReconnectServer() {
            return null;
        }

        @Override
        public void setReconnectServer(ServerInfo server) {
            throw unsupported("setReconnectServer");
        }

        @Override
        public String getUUID() {
            return connection.getUUID();
        }

        @Override
        public UUID getUniqueId() {
            return connection.getUniqueId();
        }

        @Override
        public Locale getLocale() {
            // Fixed, whereas BungeeCord takes the locale from the settings the client sends.
            return Locale.US;
        }

        @Override
        public byte getViewDistance() {
            // Fixed, whereas BungeeCord reports the view distance from the client's settings.
            return 10;
        }

        @Override
        public ChatMode getChatMode() {
            return ChatMode.SHOWN;
        }

        @Override
        public boolean hasChatColors() {
            return true;
        }

        @Override
        public SkinConfiguration getSkinParts() {
            throw unsupported("getSkinParts");
        }

        @Override
        public MainHand getMainHand() {
            return MainHand.RIGHT;
        }

        @Override
        public void setTabHeader(BaseComponent header, BaseComponent footer) {
            throw unsupported("setTabHeader");
        }

        @Override
        public void setTabHeader(BaseComponent[] header, BaseComponent[] footer) {
            throw unsupported("setTabHeader");
        }

        @Override
        public void resetTabHeader() {
            throw unsupported("resetTabHeader");
        }

        @Override
        public void sendTitle(Title title) {
            throw unsupported("sendTitle");
        }

        @Override
        public boolean isForgeUser() {
            return false;
        }

        @Override
        public Map<String, String> getModList() {
            return Map.of();
        }

        @Override
        public Scoreboard getScoreboard() {
            throw unsupported("getScoreboard");
        }

        @Override
        public CompletableFuture<byte[]> retrieveCookie(String cookie) {
            throw unsupported("retrieveCookie");
        }

        @Override
        public void storeCookie(String cookie, byte[] data) {
            throw unsupported("storeCookie");
        }

        @Override
        public void transfer(String host, int port) {
            throw unsupported("transfer");
        }

        @Override
        public String getClientBrand() {
            // Fixed, whereas BungeeCord reports the brand the client announced.
            return "vanilla";
        }

        @Override
        public void clearDialog() {
            throw unsupported("clearDialog");
        }

        @Override
        public void showDialog(Dialog dialog) {
            throw unsupported("showDialog");
        }

        @Override
        public void sendServerLinks(List<ServerLink> links) {
            throw unsupported("sendServerLinks");
        }

        @Override
        public InetSocketAddress getAddress() {
            return connection.getAddress();
        }

        @Override
        public SocketAddress getSocketAddress() {
            return connection.getSocketAddress();
        }

        @Override
        public void disconnect(String reason) {
            disconnect(TextComponent.fromLegacy(reason));
        }

        @Override
        public void disconnect(BaseComponent... reason) {
            disconnect(new TextComponent(reason));
        }

        /** Kicks the player: it leaves the proxy with the reason printed. */
        @Override
        public void disconnect(BaseComponent reason) {
            // The player is removed from the host and PlayerDisconnectEvent fires at once on the
            // calling thread; no kick is sent anywhere.
            proxy.leave(this, Components.plain(reason));
        }

        @Override
        public boolean isConnected() {
            return connection.isConnected();
        }

        @Override
        public Unsafe unsafe() {
            throw unsupported("unsafe");
        }

        @Override
        public String toString() {
            return "HostPlayer{name=" + getName() + "}";
        }
    }
}
