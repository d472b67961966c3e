/*
 * Stand-in for the Bukkit API's org.bukkit.entity.Player, compile-time and example-host use only:
 * the members Connection Guard calls.
 */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    UUID getUniqueId();

    boolean isOnline();

    InetSocketAddress getAddress();
}
