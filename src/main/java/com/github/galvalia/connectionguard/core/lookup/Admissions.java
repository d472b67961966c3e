/*
 * Counts logins of one kind the checks could not judge, such as those let in while the VPN status
 * was unknown or those from local addresses, for the doctor.
 */
package com.github.galvalia.connectionguard.core.lookup;

import java.util.concurrent.atomic.AtomicLong;

public final class Admissions {

    private final AtomicLong total = new AtomicLong();
    private volatile long last;

    public void record(long now) {
        total.incrementAndGet();
        last = now;
    }

    public long total() {
        return total.get();
    }

    public Snapshot snapshot() {
        return new Snapshot(total.get(), last);
    }

    public static final class Snapshot {
        public final long total;
        public final long last;

        Snapshot(long total, long last) {
            this.total = total;
            this.last = last;
        }
    }
}
