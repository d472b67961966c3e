/*
 * Stand-in for the Velocity API's com.velocitypowered.api.proxy.ConsoleCommandSource, compile-time
 * and example-host use only: the proxy console as a CommandSource.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

public interface ConsoleCommandSource extends CommandSource {
}
