package com.github.galvalia.connectionguard.core.update;

/**
 * Where the updater reports to the operators. The platform
 * entrypoints implement it.
 */
public interface UpdateConsole {

    /** Result of the startup maintenance. */
    void startup(Updates.Startup result);

    /** A fresh offer found by the updater. */
    void available(Updates.Offer offer);

    /** A download is ready to take effect. */
    void prepared(String version, String mechanism);
}
