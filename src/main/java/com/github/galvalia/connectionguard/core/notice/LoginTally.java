/*
 * Keeps process-wide counts of checked logins and of hosting hits, plus the time counting began.
 * The atomics allow increments from any thread. reset zeroes both counts and restarts since, which
 * is volatile so readers see the new start.
 */
package com.github.galvalia.connectionguard.core.notice;

import java.util.concurrent.atomic.AtomicLong;

public final class LoginTally {
    private static final AtomicLong CHECKED = new AtomicLong();
    private static final AtomicLong HOSTING = new AtomicLong();
    private static volatile long since = System.currentTimeMillis();

    private LoginTally() {}

    public static void checked() {
        CHECKED.incrementAndGet();
    }

    public static void hosting() {
        HOSTING.incrementAndGet();
    }

    public static long checkedCount() {
        return CHECKED.get();
    }

    public static long hostingCount() {
        return HOSTING.get();
    }

    public static long since() {
        return since;
    }

    static void reset() {
        CHECKED.set(0);
        HOSTING.set(0);
        since = System.currentTimeMillis();
    }
}
