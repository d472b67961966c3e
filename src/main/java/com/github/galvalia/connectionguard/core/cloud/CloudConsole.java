/*
 * Receives cloud-link notices as markup strings, a link URL and a linked secret; restarting
 * defaults to false.
 */
package com.github.galvalia.connectionguard.core.cloud;

public interface CloudConsole {

    void off(String markup);

    void on(String markup);

    void link(String url);

    void linked(String secret, boolean rotated);

    /** True while the server is restarting. */
    default boolean restarting() {
        return false;
    }
}
