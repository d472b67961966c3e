/*
 * Holds one immutable punishment record. A builder takes the required ref, player and type up
 * front, takes the optional reason, times and IP flag through chained setters, and build copies
 * them into final fields that the getters read back.
 */
package com.github.galvalia.connectionguard.api.v1;

import java.util.Objects;
import java.util.UUID;

/**
 * One punishment as recorded by the plugin that owns it. Its {@code ref} is what
 * {@link PunishmentFeed#revoked} names when the punishment is lifted.
 */
public final class PunishmentRecord {

    public enum Type { BAN, MUTE, WARN, KICK }

    private final String ref;
    private final String reason;
    private final UUID player;
    private final Type type;
    private final long issuedAt;
    private final long expiresAt;
    private final boolean ipBan;

    /**
     * Copies every builder value, so later changes to that builder do not affect a record already
     * built.
     */
    private PunishmentRecord(Builder b) {
        this.ref = b.ref;
        this.player = b.player;
        this.type = b.type;
        this.reason = b.reason;
        this.issuedAt = b.issuedAt;
        this.expiresAt = b.expiresAt;
        this.ipBan = b.ipBan;
    }

    public static Builder builder(String ref, UUID player, Type type) {
        return new Builder(ref, player, type);
    }

    public String getRef() { return ref; }
    public UUID getPlayer() { return player; }
    public Type getType() { return type; }
    public String getReason() { return reason; }
    public long getIssuedAt() { return issuedAt; }
    public long getExpiresAt() { return expiresAt; }
    public boolean isIpBan() { return ipBan; }

    public static final class Builder {
        private final String ref;
        private final UUID player;
        private final Type type;
        /**
         * Reason, expiry and IP flag stay null, 0 and false unless their setters are called, and
         * nothing checks the expiry against the issue time.
         */
        private String reason;
        private long issuedAt;
        private long expiresAt;
        private boolean ipBan;

        /**
         * Rejects a null ref, player or type at once with a NullPointerException naming the
         * argument, so every built record has all three.
         */
        private Builder(String ref, UUID player, Type type) {
            this.ref = Objects.requireNonNull(ref, "ref");
            this.player = Objects.requireNonNull(player, "player");
            this.type = Objects.requireNonNull(type, "type");
            // The issue time defaults to the moment the builder is created, not the moment build
            // runs; call issuedAt to record a different time.
            this.issuedAt = System.currentTimeMillis();
        }

        public Builder reason(String reason) { this.reason = reason; return this; }
        public Builder issuedAt(long epochMillis) { this.issuedAt = epochMillis; return this; }
        public Builder expiresAt(long epochMillis) { this.expiresAt = epochMillis; return this; }
        public Builder ipBan(boolean ipBan) { this.ipBan = ipBan; return this; }

        public PunishmentRecord build() { return new PunishmentRecord(this); }
    }
}
