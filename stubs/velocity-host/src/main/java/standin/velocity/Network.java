/*
 * Stand-in example host for Velocity (not Velocity itself), for trying Connection Guard: real
 * loopback TCP over Netty's epoll transport. The proxy listens on 127.0.0.1; each login opens a
 * client socket to it. The client speaks a tiny line protocol: a PROXY v1 header first (the source
 * address the proxy then reports), a handshake line, later its brand and settings, and keepalive
 * answers after its ping delay.
 */
package standin.velocity;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class Network {

    private final VelocityHost host;
    private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(2, EpollIoHandler.newFactory());
    /** Client socket port -> its accepted connection, once the PROXY header and handshake arrived. */
    private final Map<Integer, CompletableFuture<HostConnection>> arriving = new ConcurrentHashMap<>();
    private final Channel server;

    Network(VelocityHost host) throws InterruptedException {
        this.host = host;
        server = new ServerBootstrap().group(group).channel(EpollServerSocketChannel.class)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        lines(ch).addLast(new ServerSide(new HostConnection(ch)));
                    }
                }).bind("127.0.0.1", 0).sync().channel();
    }

    InetSocketAddress address() {
        return (InetSocketAddress) server.localAddress();
    }

    private static io.netty.channel.ChannelPipeline lines(Channel ch) {
        return ch.pipeline().addLast(new LineBasedFrameDecoder(8192),
                new StringDecoder(StandardCharsets.UTF_8), new StringEncoder(StandardCharsets.UTF_8));
    }

    private CompletableFuture<HostConnection> arrival(int port) {
        return arriving.computeIfAbsent(port, p -> new CompletableFuture<>());
    }

    /**
     * Connects a client that reports {@code reportedIp} in its PROXY header and answers keepalives
     * after {@code pingMillis}; returns the proxy's side once the handshake line has arrived.
     */
    HostConnection connect(String reportedIp, long pingMillis) throws Exception {
        Channel client = new Bootstrap().group(group).channel(EpollSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        lines(ch).addLast(new ClientSide(pingMillis));
                    }
                }).connect(address()).sync().channel();
        int port = ((InetSocketAddress) client.localAddress()).getPort();
        int serverPort = address().getPort();
        boolean v6 = reportedIp.contains(":");
        client.writeAndFlush("PROXY " + (v6 ? "TCP6 " : "TCP4 ") + reportedIp + (v6 ? " ::1 " : " 127.0.0.1 ")
                + port + " " + serverPort + "\r\n"
                + "HANDSHAKE 127.0.0.1 " + serverPort + " " + HostPlayer.PROTOCOL + "\n");
        try {
            HostConnection conn = arrival(port).get(5, TimeUnit.SECONDS);
            conn.client = client;
            return conn;
        } catch (Exception e) {
            client.close();
            throw e;
        } finally {
            arriving.remove(port);
        }
    }

    void shutdown() {
        server.close().syncUninterruptibly();
        group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /** The proxy's side of one socket. */
    private final class ServerSide extends SimpleChannelInboundHandler<String> {

        private final HostConnection conn;

        ServerSide(HostConnection conn) {
            this.conn = conn;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String line) throws Exception {
            String[] words = line.split(" ");
            if (conn.reported == null && !words[0].equals("PROXY")) {
                ctx.close(); // like a proxy that requires the PROXY protocol
                return;
            }
            switch (words[0]) {
                // PROXY TCP4|TCP6 <source ip> <destination ip> <source port> <destination port>
                case "PROXY" -> conn.reported = new InetSocketAddress(InetAddress.getByName(words[2]), Integer.parseInt(words[4]));
                case "HANDSHAKE" -> {
                    conn.virtualHost = InetSocketAddress.createUnresolved(words[1], Integer.parseInt(words[2]));
                    conn.protocol = Integer.parseInt(words[3]);
                    arrival(((InetSocketAddress) ctx.channel().remoteAddress()).getPort()).complete(conn);
                }
                case "KEEPALIVE" -> conn.answered(Long.parseLong(words[1]));
                case "BRAND" -> conn.brand = line.substring("BRAND ".length());
                case "SETTINGS" -> conn.locale = words[1];
                default -> { }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            host.closed(conn);
            conn.onClosed();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }

    /** The player's client: answers keepalives after its ping delay, sends brand and settings once logged in. */
    private static final class ClientSide extends SimpleChannelInboundHandler<String> {

        private final long pingMillis;

        ClientSide(long pingMillis) {
            this.pingMillis = pingMillis;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String line) {
            if (line.startsWith("KEEPALIVE ")) {
                ctx.executor().schedule(() -> ctx.writeAndFlush(line + "\n"), pingMillis, TimeUnit.MILLISECONDS);
            } else if (line.equals("SUCCESS")) {
                ctx.writeAndFlush("BRAND vanilla\nSETTINGS en_US\n");
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }
}
