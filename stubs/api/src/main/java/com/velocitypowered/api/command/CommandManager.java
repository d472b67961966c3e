/*
 * Stand-in for the Velocity API's com.velocitypowered.api.command.CommandManager, compile-time and
 * example-host use only: the members a Connection Guard plugin class uses.
 */
package com.velocitypowered.api.command;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
