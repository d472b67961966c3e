/*
 * Counts, per UTC day, the API lookup reservations this process grants and denies against an
 * optional daily limit. Every public method first rolls the counters forward, so a new day starts
 * from zero, while a clock moving backwards never resets them. All state is guarded by the
 * instance monitor.
 */
package com.github.galvalia.connectionguard.core.lookup;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Objects;
import java.util.function.LongSupplier;

public final class ApiLookupBudget {
    private final LongSupplier clock;
    private LocalDate day;
    private long reserved;
    private long denied;
    private long nextAlert;
    private int limit;

    public ApiLookupBudget() {
        this(System::currentTimeMillis);
    }

    /**
     * The clock supplies epoch milliseconds, and rolling here fixes the starting day before any
     * other call.
     */
    ApiLookupBudget(LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock);
        roll(clock.getAsLong());
    }

    public synchronized void configure(int dailyBudget) {
        if (dailyBudget < 0) throw new IllegalArgumentException("Daily API budget must be nonnegative.");
        roll(clock.getAsLong());
        this.limit = dailyBudget;
    }

    public synchronized FailureReason reserve(ProviderHealth source) {
        long now = clock.getAsLong();
        roll(now);
        // Zero means unlimited; with limit 3 and reserved 3, the call is refused before the
        // provider is asked.
        if (limit > 0 && reserved >= limit) {
            if (denied != Long.MAX_VALUE) denied++;
            return FailureReason.BUDGET_EXHAUSTED;
        }
        FailureReason reason = source.reserve(now);
        // Only a provider answer of NONE consumes budget, and both counters stop at Long.MAX_VALUE
        // instead of wrapping.
        if (reason == FailureReason.NONE && reserved != Long.MAX_VALUE) reserved++;
        return reason;
    }
    // Resets the daily counters once the UTC calendar day has advanced.
    private void roll(long now) { LocalDate current = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate(); if (day == null || current.isAfter(day)) { day = current; reserved = 0L; denied = 0L; nextAlert = 0L; } }

    // Returns true at most once per day, the first time the budget is found exhausted.
    public synchronized boolean claimAlert() {
        long now = clock.getAsLong(); roll(now);
        // nextAlert is zero after each roll, so the first exhausted check passes and
        // Long.MAX_VALUE blocks the rest of that day.
        if (limit != 0 && reserved >= limit && now >= nextAlert) { nextAlert = Long.MAX_VALUE; return true; }
        return false;
    }

    public synchronized View snapshot() { roll(clock.getAsLong()); return new View(day, reserved, denied, limit); }
    /**
     * Clearing day forces the roll to zero the counters even within the same day.
     */
    public synchronized void reset() { day = null; roll(clock.getAsLong()); limit = 0; }

    public static final class View {
        public final LocalDate day; public final long reserved; public final long denied; public final int limit;
        private View(LocalDate day, long reserved, long denied, int limit) { this.day = day; this.reserved = reserved; this.denied = denied; this.limit = limit; }
        public String describe() { return "API daily reservations=" + reserved + " limit=" + limit + " deniedReservations=" + denied + " day=" + day + " UTC; local process estimate, 0=unlimited; not account quota or confirmed HTTP count"; }
    }
}
