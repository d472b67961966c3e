/*
 * Records failures of the plugin's own code that were caught where they happened, such as a
 * command that threw, so they are not lost: each one goes to the plugin logger as a warning with
 * where it happened and its stack trace.
 */
package com.github.galvalia.connectionguard.core.cloud;

import com.github.galvalia.connectionguard.core.ConnectionGuard;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Reports unexpected failures of Connection Guard itself. */
public final class PluginErrorReports {

    /** Where a failure was caught. */
    public enum Context {
        COMMAND,
        OTHER
    }

    private PluginErrorReports() {
    }

    /** Logs the failure with its context. */
    public static void record(Throwable failure, Context context) {
        Logger log = ConnectionGuard.getLogger();
        if (log != null) {
            log.log(Level.WARNING, "Connection Guard: unexpected error ("
                    + context.name().toLowerCase(Locale.ROOT) + ")", failure);
        }
    }
}
