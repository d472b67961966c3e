/*
 * Stand-in for the Velocity API's com.velocitypowered.api.proxy.InboundConnection, compile-time
 * and example-host use only: the members Connection Guard calls.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.network.ProtocolVersion;

import java.net.InetSocketAddress;
import java.util.Optional;

public interface InboundConnection {

    InetSocketAddress getRemoteAddress();

    Optional<InetSocketAddress> getVirtualHost();

    boolean isActive();

    ProtocolVersion getProtocolVersion();
}
