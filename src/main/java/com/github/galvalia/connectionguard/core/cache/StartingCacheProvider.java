/*
 * The cache in place while Connection Guard starts, before the configured cache is ready: it keeps
 * nothing and says so to the doctor.
 */
package com.github.galvalia.connectionguard.core.cache;

public final class StartingCacheProvider {

    public String describe() {
        return "starting";
    }
}
