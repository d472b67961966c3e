/*
 * Holds one shared single-thread scheduler for delayed notice work. Its thread is a daemon, so
 * pending tasks do not keep the JVM alive.
 */
package com.github.galvalia.connectionguard.core.notice;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class Notices {
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(work -> {
        Thread thread = new Thread(work, "ConnectionGuard-notices");
        thread.setDaemon(true);
        return thread;
    });

    private Notices() { }
}
