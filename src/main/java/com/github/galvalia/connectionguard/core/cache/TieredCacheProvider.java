/*
 * The lookup cache: one in-memory tier per kind of answer (VPN results, geo answers), each entry
 * stamped with the time it was stored. A reader names the longest age it accepts. Each tier keeps
 * at most MAX entries and drops its oldest when full.
 */
package com.github.galvalia.connectionguard.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TieredCacheProvider {

    static final int MAX = 20_000;

    private final Map<String, Map<String, Entry>> tiers = new ConcurrentHashMap<>();

    /** A stored value and when it was stored. */
    public static final class Entry {
        public final Object value;
        public final long storedAt;

        Entry(Object value, long storedAt) {
            this.value = value;
            this.storedAt = storedAt;
        }
    }

    /** The entry when it is at most maxAge milliseconds old, else null. */
    public Entry get(String tier, String key, long maxAge, long now) {
        Entry entry = tiers.getOrDefault(tier, Map.of()).get(key);
        return entry == null || now - entry.storedAt > maxAge ? null : entry;
    }

    public void put(String tier, String key, Object value, long now) {
        Map<String, Entry> entries = tiers.computeIfAbsent(tier, t -> new ConcurrentHashMap<>());
        if (entries.size() >= MAX) {
            entries.entrySet().stream().min((a, b) -> Long.compare(a.getValue().storedAt, b.getValue().storedAt))
                    .ifPresent(oldest -> entries.remove(oldest.getKey()));
        }
        entries.put(key, new Entry(value, now));
    }

    public String describe() {
        return "memory";
    }
}
