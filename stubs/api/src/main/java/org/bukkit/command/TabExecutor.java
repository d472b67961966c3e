/*
 * Stand-in for the Bukkit API's org.bukkit.command.TabExecutor, compile-time and example-host use
 * only: an executor that also completes.
 */
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
