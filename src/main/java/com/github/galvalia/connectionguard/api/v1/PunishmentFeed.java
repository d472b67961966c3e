/*
 * The owning plugin pushes each issued punishment here, names it by ref when revoked, and closes
 * the feed when done.
 */
package com.github.galvalia.connectionguard.api.v1;

/**
 * Where a plugin that owns its punishments pushes them as they are issued and revoked.
 */
public interface PunishmentFeed extends AutoCloseable {

    void issued(PunishmentRecord punishment);

    void revoked(String ref, long revokedAtEpochMillis);

    /**
     * Redeclared without a throws clause, so closing a feed needs no catch for Exception.
     */
    @Override
    void close();
}
