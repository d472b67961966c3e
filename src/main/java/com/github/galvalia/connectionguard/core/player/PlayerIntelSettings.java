/*
 * Reads and validates the player-intelligence options through a key lookup at construction. It
 * throws IllegalArgumentException for a bad severity or cache lifetime, so an invalid
 * configuration never yields an instance.
 */
package com.github.galvalia.connectionguard.core.player;

import com.github.galvalia.connectionguard.core.config.GuardSettings;

import java.util.Locale;
import java.util.function.Function;

/** The parsed `behavior.player-intelligence` and `provider.cache.expiration.player` options. */
public final class PlayerIntelSettings {
	public final boolean enabled;
	public final boolean notifyStaff;
	public final PlayerFlag.Severity notifySeverity;
	public final int cacheMinutes;

	public PlayerIntelSettings(Function<String, Object> value) {
		this.enabled = GuardSettings.bool(value, "behavior.player-intelligence.enabled", true);
		this.notifyStaff = GuardSettings.bool(value, "behavior.player-intelligence.notify-staff", true);
		var severity = GuardSettings.string(value, "behavior.player-intelligence.notify-severity", "warning")
			.trim()
			.toLowerCase(Locale.ROOT);
		// Only warning and notice are accepted, so info is rejected and the parse below never
		// returns null.
		if (!severity.equals("warning") && !severity.equals("notice")) {
			throw new IllegalArgumentException("behavior.player-intelligence.notify-severity must be warning or notice.");
		}
		this.notifySeverity = PlayerFlag.Severity.parse(severity);
		this.cacheMinutes = GuardSettings.integer(value, "provider.cache.expiration.player", 30);
		if (this.cacheMinutes < 1 || this.cacheMinutes > 1440) {
			throw new IllegalArgumentException("provider.cache.expiration.player must be 1..1440 minutes.");
		}
	}

	/** The enabled flag and cache lifetime joined into one comparable string. */
	String signature() {
		// Example: enabled with 30 minutes gives "true\n30". The notify options are not part of
		// it, so changing only them leaves the signature equal.
		return enabled + "\n" + cacheMinutes;
	}
}
