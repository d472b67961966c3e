/*
 * Stand-in for the Velocity API's com.velocitypowered.api.command.CommandSource, compile-time and
 * example-host use only: an Adventure Audience that holds permissions.
 */
package com.velocitypowered.api.command;

import com.velocitypowered.api.permission.PermissionSubject;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience, PermissionSubject {
}
