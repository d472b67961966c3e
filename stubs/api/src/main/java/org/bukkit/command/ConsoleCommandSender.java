/*
 * Stand-in for the Bukkit API's org.bukkit.command.ConsoleCommandSender, compile-time and
 * example-host use only: the server console as a CommandSender.
 */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
