/*
 * Stand-in for the Velocity API's com.velocitypowered.api.proxy.Player, compile-time and
 * example-host use only: the members Connection Guard calls.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.player.PlayerSettings;
import com.velocitypowered.api.util.GameProfile;

import java.util.UUID;

public interface Player extends CommandSource, InboundConnection {

    UUID getUniqueId();

    String getUsername();

    /** Whether the session service vouched for the player's name and UUID. */
    boolean isOnlineMode();

    /** Last measured ping in milliseconds, or -1 when unknown. */
    long getPing();

    boolean hasSentPlayerSettings();

    PlayerSettings getPlayerSettings();

    /** The client brand, or null before the client has sent it. */
    String getClientBrand();

    GameProfile getGameProfile();

    /** Closes the player's connection, showing the reason on the client's disconnect screen. */
    void disconnect(net.kyori.adventure.text.Component reason);
}
