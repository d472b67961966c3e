/*
 * Reads the updater's notify, channel and auto settings through a key lookup function and
 * validates them into one immutable value.
 */
package com.github.galvalia.connectionguard.core.update;

import com.github.galvalia.connectionguard.core.config.GuardSettings;

import java.util.Locale;
import java.util.function.Function;

/**
 * The three settings keys of the updater, with defaults and problem
 * messages.
 */
final class UpdateSettings {

    final boolean notify;
    final ReleaseIndex.Channel channel;
    /** Null if not configured. */
    final UpdateState.Auto auto;

    UpdateSettings(boolean notify, ReleaseIndex.Channel channel, UpdateState.Auto auto) {
        this.notify = notify;
        this.channel = channel;
        this.auto = auto;
    }

    static UpdateSettings read(Function<String, Object> value) {
        // notify defaults to true and channel to stable. The channel text is trimmed and
        // upper-cased before it is matched against the enum constants, so " Beta " is accepted.
        boolean notify = GuardSettings.bool(value, "updates.notify", true);
        ReleaseIndex.Channel channel;
        try {
            channel = ReleaseIndex.Channel.valueOf(GuardSettings
                    .string(value, "updates.channel", "stable").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("updates.channel must be stable or beta.");
        }
        // A boolean false counts as off; any other value must name a
        // mode, so "true" still fails.
        UpdateState.Auto auto = null;
        // A missing key leaves auto null rather than OFF. A text such as " Security " is trimmed
        // and upper-cased to SECURITY before lookup.
        Object raw = value.apply("updates.auto");
        if (Boolean.FALSE.equals(raw)) {
            auto = UpdateState.Auto.OFF;
        } else if (raw != null) {
            try {
                auto = UpdateState.Auto.valueOf(String.valueOf(raw).trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("updates.auto must be off, security or all.");
            }
        }
        return new UpdateSettings(notify, channel, auto);
    }

}
