/*
 * Settings of the Connection Guard Intel snapshot: whether it is used at all, and what a hosting
 * network in it means for a login.
 */
package com.github.galvalia.connectionguard.core.local;

import com.github.galvalia.connectionguard.core.config.GuardSettings;

import java.util.Locale;
import java.util.function.Function;

public final class IntelSettings {

    /** BLOCK counts a hosting network as a VPN flag; FLAG only reports it; ALLOW ignores it. */
    public enum Hosting { BLOCK, FLAG, ALLOW }

    public final boolean enabled;
    public final Hosting hosting;

    public IntelSettings(Function<String, Object> value) {
        this.enabled = GuardSettings.bool(value, "intel.enabled", true);
        Hosting chosen;
        try {
            chosen = Hosting.valueOf(GuardSettings.string(value, "intel.hosting", "FLAG").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            chosen = Hosting.FLAG;
        }
        this.hosting = chosen;
    }
}
