/*
 * Stand-in for the Bukkit API's org.bukkit.command.CommandExecutor, compile-time and example-host
 * use only: the member Connection Guard implements.
 */
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
