/*
 * Stand-in example host for Velocity (not Velocity itself), for trying Connection Guard: one
 * client connection as the proxy holds it. Its field "channel" is the accepted server-side Netty
 * channel (an EpollSocketChannel), which Connection Guard's probe reads by reflection; the address
 * the proxy reports comes from the PROXY header the client sent first.
 */
package standin.velocity;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class HostConnection {

    /** Read by name ("channel") by the plugin's probe; the proxy's end of the real TCP socket. */
    private final Channel channel;
    /** The client's end of the same socket (the host plays the client too). */
    volatile Channel client;
    /** Where the proxy says the player connects from: the PROXY header's source. */
    volatile InetSocketAddress reported;
    /** The host and port the client says it dialled, from its handshake line. */
    volatile InetSocketAddress virtualHost;
    volatile int protocol = -1;
    volatile String brand;
    volatile String locale;
    /** Last keepalive round trip in milliseconds, -1 before the first answer. */
    volatile long ping = -1;
    volatile HostPlayer player;
    final CompletableFuture<Void> closed = new CompletableFuture<>();
    private volatile ScheduledFuture<?> keepAlive;

    HostConnection(Channel channel) {
        this.channel = channel;
    }

    Channel channel() {
        return channel;
    }

    /** The socket's real peer, as the kernel sees it (always on 127.0.0.1 here). */
    InetSocketAddress peer() {
        return (InetSocketAddress) channel.remoteAddress();
    }

    void send(String line) {
        channel.writeAndFlush(line + "\n");
    }

    /** Sends a keepalive now and every five seconds; the client answers after its ping delay. */
    void startKeepAlive() {
        keepAlive = channel.eventLoop().scheduleAtFixedRate(
                () -> send("KEEPALIVE " + System.nanoTime()), 0, 5, TimeUnit.SECONDS);
    }

    void answered(long sentNanos) {
        ping = Math.round((System.nanoTime() - sentNanos) / 1_000_000.0);
    }

    /** Tells the client why and closes the socket. */
    void disconnect(String reason) {
        channel.writeAndFlush("DISCONNECT " + reason.replace('\n', ' ') + "\n").addListener(ChannelFutureListener.CLOSE);
    }

    void onClosed() {
        ScheduledFuture<?> k = keepAlive;
        if (k != null) k.cancel(false);
        closed.complete(null);
    }
}
