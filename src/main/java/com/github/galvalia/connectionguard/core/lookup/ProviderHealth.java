/*
 * Tracks how one API source has been answering. reserve is asked before each request and refuses
 * while the source is paused; a failure pauses the source, for an hour after a rejected key, five
 * minutes after a rate limit, and a minute after three failures in a row.
 */
package com.github.galvalia.connectionguard.core.lookup;

import java.util.concurrent.TimeUnit;

public final class ProviderHealth {

    private long attempts;
    private long successes;
    private int failuresInRow;
    private long pausedUntil;
    private FailureReason lastReason = FailureReason.NONE;

    public synchronized FailureReason reserve(long now) {
        if (now < pausedUntil) {
            return FailureReason.PAUSED;
        }
        attempts++;
        return FailureReason.NONE;
    }

    public synchronized void succeeded() {
        successes++;
        failuresInRow = 0;
        lastReason = FailureReason.NONE;
    }

    public synchronized void failed(FailureReason reason, long now) {
        lastReason = reason;
        failuresInRow++;
        long pause = reason == FailureReason.AUTHENTICATION ? TimeUnit.HOURS.toMillis(1)
                : reason == FailureReason.RATE_LIMIT ? TimeUnit.MINUTES.toMillis(5)
                : failuresInRow >= 3 ? TimeUnit.MINUTES.toMillis(1) : 0L;
        if (pause > 0) {
            pausedUntil = now + pause;
        }
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(System.currentTimeMillis() < pausedUntil, lastReason, attempts, successes);
    }

    public static final class Snapshot {
        public final boolean paused;
        public final FailureReason lastReason;
        public final long attempts;
        public final long successes;

        Snapshot(boolean paused, FailureReason lastReason, long attempts, long successes) {
            this.paused = paused;
            this.lastReason = lastReason;
            this.attempts = attempts;
            this.successes = successes;
        }
    }
}
