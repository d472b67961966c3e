/*
 * Stand-in for the Velocity API's com.velocitypowered.api.proxy.player.PlayerSettings,
 * compile-time and example-host use only: the member Connection Guard calls.
 */
package com.velocitypowered.api.proxy.player;

import java.util.Locale;

public interface PlayerSettings {

    Locale getLocale();
}
