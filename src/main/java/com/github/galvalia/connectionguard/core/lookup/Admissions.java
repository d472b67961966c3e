/*
 * Counts logins of one kind the checks could not judge, such as those let in while the VPN status
 * was unknown or those from local addresses, for the doctor.
 */
package com.github.galvalia.connectionguard.core.lookup;

import java.util.concurrent.atomic.AtomicLong;

public final class Admissions {

    private final AtomicLong total = new AtomicLong();

    public void record() {
        total.incrementAndGet();
    }

    public long total() {
        return total.get();
    }

    public Snapshot snapshot() {
        return new Snapshot(total.get());
    }

    public static final class Snapshot {
        public final long total;

        Snapshot(long total) {
            this.total = total;
        }
    }
}
