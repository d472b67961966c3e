/*
 * One access rule: ALLOW lets an address past one scope of the checks (VPN or GEO), DENY refuses
 * it there. The target is an IP literal or a CIDR block; expiresAt is epoch milliseconds, 0 for
 * never.
 */
package com.github.galvalia.connectionguard.core.rules;

import com.github.galvalia.connectionguard.core.identity.AddressBlock;

public final class AccessRule {

    public enum Scope { VPN, GEO }

    public enum Type { ALLOW, DENY }

    private final String id;
    private final Type type;
    private final Scope scope;
    private final String target;
    private final long createdAt;
    private final long expiresAt;

    public AccessRule(String id, Type type, Scope scope, String target, long createdAt, long expiresAt) {
        this.id = id;
        this.type = type;
        this.scope = scope;
        this.target = target;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public Scope getScope() {
        return scope;
    }

    public String getTarget() {
        return target;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean activeAt(long now) {
        return expiresAt == 0 || expiresAt > now;
    }

    /** Whether the address lies in the target; a malformed target matches nothing. */
    public boolean matches(String ip) {
        try {
            return AddressBlock.parse(target).contains(AddressBlock.bytes(ip));
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }
}
