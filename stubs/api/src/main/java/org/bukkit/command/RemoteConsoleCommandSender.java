/*
 * Stand-in for the Bukkit API's org.bukkit.command.RemoteConsoleCommandSender, compile-time and
 * example-host use only: the RCON console as a CommandSender.
 */
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {
}
