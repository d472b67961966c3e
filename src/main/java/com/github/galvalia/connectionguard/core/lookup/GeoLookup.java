/*
 * The outcome of one geo lookup: a result, or none with the reason why.
 */
package com.github.galvalia.connectionguard.core.lookup;

import com.github.galvalia.connectionguard.core.geo.GeoResult;

import java.util.Optional;

public final class GeoLookup {

    private final GeoResult result;
    private final FailureReason reason;
    private final boolean cached;
    private final long durationMillis;
    /**
     * Epoch milliseconds the answer was cached at, or 0 if never. LookupFreshness.geo skips its
     * age check when this is 0.
     */
    private final long cachedOn;

    public GeoLookup(GeoResult result, FailureReason reason, boolean cached, long durationMillis, long cachedOn) {
        this.result = result;
        // A missing result never reports NONE: new GeoLookup(null, NONE, ...) stores NO_EVIDENCE
        // instead. Any other reason is kept as given, even when a result is present.
        this.reason = result == null && reason == FailureReason.NONE ? FailureReason.NO_EVIDENCE : reason;
        this.cached = cached;
        this.durationMillis = durationMillis;
        this.cachedOn = cachedOn;
    }

    /**
     * cachedOn 0 means this failure never counts as stale.
     */
    public static GeoLookup failed(FailureReason reason, long durationMillis) {
        return new GeoLookup(null, reason, false, durationMillis, 0L);
    }

    public Optional<GeoResult> getResult() {
        return Optional.ofNullable(result);
    }

    public FailureReason getReason() {
        return reason;
    }

    public boolean isCached() {
        return cached;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public long getCachedOn() {
        return cachedOn;
    }

    /**
     * Only the cached flag changes; cachedOn is kept, so the answer's age still counts from its
     * first store.
     */
    public GeoLookup cachedCopy() {
        return new GeoLookup(result, reason, true, durationMillis, cachedOn);
    }
}
