/*
 * Stand-in example host for Velocity (not Velocity itself), for trying Connection Guard: a
 * connection during handshake and login, before it is a player. Its public getConnection() leads
 * to the HostConnection (and so to the channel), the path the plugin's probe walks by reflection.
 */
package standin.velocity;

import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.InboundConnection;

import java.net.InetSocketAddress;
import java.util.Optional;

public class InitialConnection implements InboundConnection {

    private final HostConnection connection;

    InitialConnection(HostConnection connection) {
        this.connection = connection;
    }

    public HostConnection getConnection() {
        return connection;
    }

    @Override public InetSocketAddress getRemoteAddress() { return connection.reported; }
    @Override public Optional<InetSocketAddress> getVirtualHost() { return Optional.ofNullable(connection.virtualHost); }
    @Override public boolean isActive() { return connection.channel().isActive(); }
    @Override public ProtocolVersion getProtocolVersion() { return HostPlayer.protocol(connection.protocol); }

    /** The view handed to PreLoginEvent: wraps the initial connection in a field named "delegate". */
    static final class Login implements InboundConnection {

        private final InitialConnection delegate;

        Login(InitialConnection delegate) {
            this.delegate = delegate;
        }

        @Override public InetSocketAddress getRemoteAddress() { return delegate.getRemoteAddress(); }
        @Override public Optional<InetSocketAddress> getVirtualHost() { return delegate.getVirtualHost(); }
        @Override public boolean isActive() { return delegate.isActive(); }
        @Override public ProtocolVersion getProtocolVersion() { return delegate.getProtocolVersion(); }
    }
}
