/*
 * Stand-in for the Velocity API's com.velocitypowered.api.command.Command, compile-time and
 * example-host use only: the common type of registered commands.
 */
package com.velocitypowered.api.command;

public interface Command {
}
