/*
 * The shared Redis cache a network can use in place of the memory cache. This build wires no
 * Redis, so nothing creates one; the doctor still recognises the type.
 */
package com.github.galvalia.connectionguard.core.cache;

public final class ResilientRedisCacheProvider {

    private ResilientRedisCacheProvider() {
    }

    public String describe() {
        return "Redis";
    }
}
