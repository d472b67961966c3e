/*
 * Stand-in for the Velocity API's com.velocitypowered.api.network.ProtocolVersion, compile-time
 * and example-host use only: a few versions and their protocol numbers.
 */
package com.velocitypowered.api.network;

public enum ProtocolVersion {
    UNKNOWN(-1),
    MINECRAFT_1_21(767);

    private final int protocol;

    ProtocolVersion(int protocol) {
        this.protocol = protocol;
    }

    public int getProtocol() {
        return protocol;
    }
}
