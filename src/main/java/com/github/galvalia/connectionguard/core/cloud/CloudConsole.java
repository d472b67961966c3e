/*
 * Receives cloud-link notices: why the link is off, the host it is on, a link URL and the linked
 * network's name; restarting defaults to false.
 */
package com.github.galvalia.connectionguard.core.cloud;

public interface CloudConsole {

    void off(String reason);

    void on(String host);

    void link(String url);

    void linked(String networkName, boolean justLinked);

    /** True while the server is restarting. */
    default boolean restarting() {
        return false;
    }
}
