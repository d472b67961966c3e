/*
 * Stand-in for the Velocity API's com.velocitypowered.api.command.CommandMeta, compile-time and
 * example-host use only: a command's aliases, built with CommandManager.metaBuilder.
 */
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {

    Collection<String> getAliases();

    interface Builder {

        Builder aliases(String... aliases);

        CommandMeta build();
    }
}
