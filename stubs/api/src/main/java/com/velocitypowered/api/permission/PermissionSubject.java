/*
 * Stand-in for the Velocity API's com.velocitypowered.api.permission.PermissionSubject,
 * compile-time and example-host use only: the member Connection Guard calls.
 */
package com.velocitypowered.api.permission;

public interface PermissionSubject {

    boolean hasPermission(String permission);
}
