/*
 * Tracks which players were seen on each UTC day and, once a day has ended, asks Plan's Query API
 * for that day's playtime and reports it per player through PlayerIntelUploads. observed fills
 * SEEN. A daemon worker runs tick every 15 minutes, which under the class lock picks the due days,
 * snapshots their players and advances ROUNDS, then reports outside the lock. Each day is reported
 * up to three times, at the REPORT_AFTER offsets, and dropped after the last. start binds a
 * playtime source, startSoon retries that binding, and stop tears everything down.
 */
package com.github.galvalia.connectionguard.core.player.connectors;

import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Reports per-player playtime from Plan's Query API.
 * <p>
 * The connector remembers on which days it saw each player. After a day has
 * ended it asks Plan for that day's playtime, summed over the relevant
 * servers (all known servers on the proxy, the own server otherwise), and
 * reports it in minutes per player and day.
 */
public final class PlanConnector {

    public static final String SOURCE = "plan";

    static final long DAY = TimeUnit.DAYS.toMillis(1);
    /** Offsets after the end of a day at which that day is reported again. */
    static final long[] REPORT_AFTER = {
            TimeUnit.MINUTES.toMillis(20), TimeUnit.HOURS.toMillis(12), DAY + TimeUnit.MINUTES.toMillis(20)};

    /** Upper bound on players tracked per day. */
    static final int PLAYERS_PER_DAY = 50_000;

    /** Retry delays in seconds while Plan is not yet available. */
    private static final long[] RETRIES = {5, 30, 120, 600};

    /** Test seam: the scheduling clock. */
    public static volatile LongSupplier clock = System::currentTimeMillis;

    /** Pause between reported players. */
    public static volatile long pauseMillis = 20;

    /**
     * Non-null exactly while connected; observed and tick do nothing without it.
     */
    private static Playtime playtime;
    /**
     * Single daemon thread running tickSafely; the sleeps in report pace the queries on this
     * thread.
     */
    private static ScheduledExecutorService worker;
    private static ScheduledExecutorService retries;

    /** day (epoch millis of its start) -> players seen that day. */
    private static final Map<Long, LinkedHashSet<UUID>> SEEN = new TreeMap<>();
    /** day -> how many report rounds have run. */
    private static final Map<Long, Integer> ROUNDS = new HashMap<>();

    /**
     * Counters shown by describe, updated under the class lock. stop keeps them; only resetForTest
     * clears them.
     */
    private static long reported;
    private static long failures;

    private PlanConnector() {
    }

    /** Retries {@link #start(ClassLoader, boolean)} a few times until Plan is present. */
    public static synchronized void startSoon(ClassLoader loader, boolean networkSide) {
        if (start(loader, networkSide)) {
            return;
        }
        if (retries != null) {
            return;
        }
        // Attempts run 5, 30, 120 and 600 seconds after this call. Once one succeeds, or the last
        // one has run, retries is shut down and cleared, so a later startSoon can retry again; any
        // attempt after a success returns at once because playtime is set.
        retries = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "ConnectionGuard-" + SOURCE);
            thread.setDaemon(true);
            return thread;
        });
        for (long delay : RETRIES) {
            retries.schedule(() -> {
                synchronized (PlanConnector.class) {
                    if ((start(loader, networkSide) || delay == RETRIES[RETRIES.length - 1]) && retries != null) {
                        retries.shutdown();
                        retries = null;
                    }
                }
            }, delay, TimeUnit.SECONDS);
        }
    }

    /**
     * Connects via Plan's API; false when Plan (or its Query API)
     * isn't available from {@code loader}.
     */
    public static synchronized boolean start(ClassLoader loader, boolean networkSide) {
        if (playtime != null) {
            return true;
        }
        final Playtime source;
        try {
            // Any failure while binding, including a Plan without the Query API, is treated as
            // Plan not being present.
            source = reflective(loader, networkSide);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError notPresent) {
            return false;
        }
        start(source);
        return true;
    }

    /** Starts the report worker against the given playtime source. */
    public static synchronized void start(Playtime source) {
        // Called directly, this replaces playtime and creates a new worker. start(ClassLoader,
        // boolean) reaches it only while playtime is null.
        playtime = source;
        worker = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "ConnectionGuard-" + SOURCE + "-playtime");
            thread.setDaemon(true);
            return thread;
        });
        // The first tick runs after one minute, then 15 minutes after each tick finishes, so a
        // long report round delays the next tick.
        worker.scheduleWithFixedDelay(PlanConnector::tickSafely, 1, 15, TimeUnit.MINUTES);
        PlayerIntelUploads.connected(SOURCE);
    }

    /** Disconnects and drops all tracking state; safe to call repeatedly. */
    public static synchronized void stop() {
        if (retries != null) {
            retries.shutdownNow();
            retries = null;
        }
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        // disconnected is reported only when a source was actually set.
        if (playtime != null) {
            PlayerIntelUploads.disconnected(SOURCE);
        }
        playtime = null;
        SEEN.clear();
        ROUNDS.clear();
    }

    /** Records that a player was seen at the given time. */
    public static void observed(UUID uuid, long nowMillis) {
        // Nothing is tracked while playtime collection is off or before start.
        if (uuid == null || !PlayerIntelUploads.collecting("playtime")) {
            return;
        }
        synchronized (PlanConnector.class) {
            if (playtime == null) {
                return;
            }
            // The key is the start of the UTC day, e.g. 90_000_000 ms becomes 86_400_000. floorDiv
            // keeps times before the epoch on the correct day.
            LinkedHashSet<UUID> day = SEEN.computeIfAbsent(
                    Math.floorDiv(nowMillis, DAY) * DAY, key -> new LinkedHashSet<>());
            // Once a day holds PLAYERS_PER_DAY players, new players are ignored; a repeat sighting
            // leaves the set unchanged.
            if (day.size() < PLAYERS_PER_DAY) {
                day.add(uuid);
            }
        }
    }

    /**
     * Catching here keeps the fixed-delay schedule alive, because an exception escaping a periodic
     * task cancels all its later runs.
     */
    private static void tickSafely() {
        try {
            tick();
        } catch (RuntimeException | LinkageError failure) {
            synchronized (PlanConnector.class) {
                failures++;
            }
        }
    }

    /** Reports every day whose next round is due. */
    public static void tick() {
        // Read before taking the lock; clock can be swapped for tests.
        long now = clock.getAsLong();
        List<Map.Entry<Long, List<UUID>>> due = new ArrayList<>();
        Playtime source;
        synchronized (PlanConnector.class) {
            source = playtime;
            if (source == null) {
                return;
            }
            Iterator<Map.Entry<Long, LinkedHashSet<UUID>>> it = SEEN.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, LinkedHashSet<UUID>> day = it.next();
                long end = day.getKey() + DAY;
                int done = ROUNDS.getOrDefault(day.getKey(), 0);
                int passed = 0;
                // passed counts the offsets already reached. For example, now at the day's end
                // plus 13 hours gives 2, since 20 minutes and 12 hours have passed.
                while (passed < REPORT_AFTER.length && now >= end + REPORT_AFTER[passed]) {
                    passed++;
                }
                // Several rounds reached at once trigger a single report. The players are copied
                // because report runs outside the lock while observed keeps adding to the live
                // set.
                if (passed > done) {
                    due.add(new AbstractMap.SimpleEntry<>(day.getKey(), new ArrayList<>(day.getValue())));
                    ROUNDS.put(day.getKey(), passed);
                }
                // After the last offset the day and its round count are dropped, while its final
                // report is still queued in due.
                if (passed == REPORT_AFTER.length) {
                    it.remove();
                    ROUNDS.remove(day.getKey());
                }
            }
        }
        // Reporting runs outside the lock, so observed and describe are not blocked by slow Plan
        // queries or the sleeps.
        for (Map.Entry<Long, List<UUID>> day : due) {
            report(source, day.getKey(), day.getValue());
        }
    }

    private static void report(Playtime source, long day, List<UUID> players) {
        final Collection<UUID> servers;
        try {
            // One servers() call serves the whole day. If it fails, the day counts one failure and
            // none of its players are reported in this round.
            servers = source.servers();
        } catch (Exception failed) {
            synchronized (PlanConnector.class) {
                failures++;
            }
            return;
        }
        for (UUID player : players) {
            // Checked per player, so turning collection off stops a round that is already running.
            if (!PlayerIntelUploads.collecting("playtime")) {
                return;
            }
            long millis = 0;
            try {
                for (UUID server : servers) {
                    // Negative values from Plan are clamped to 0 per server before summing. Any
                    // exception skips only this player.
                    millis += Math.max(0, source.millis(player, server, day, day + DAY));
                }
            } catch (Exception failed) {
                synchronized (PlanConnector.class) {
                    failures++;
                }
                continue;
            }
            // Minutes are floored and capped at a full day, e.g. 150_000 ms gives 2, and anything
            // over 86_400_000 ms gives 1440.
            int minutes = (int) Math.min(1440, millis / 60_000);
            // Days without playtime are not reported.
            if (minutes > 0 && PlayerIntelUploads.played(player, day, minutes)) {
                synchronized (PlanConnector.class) {
                    reported++;
                }
            }
            if (pauseMillis > 0) {
                try {
                    // shutdownNow from stop interrupts this sleep; the interrupt flag is restored
                    // and the round ends.
                    Thread.sleep(pauseMillis);
                } catch (InterruptedException shutdown) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** One-line status. */
    public static synchronized String describe() {
        if (playtime == null) {
            return "Plan playtime: not connected";
        }
        // Counts player-days still tracked, including days that already had some of their rounds.
        int players = 0;
        for (Set<UUID> day : SEEN.values()) {
            players += day.size();
        }
        return "Plan playtime: connected; " + players + " player-days waiting, "
                + reported + " reported, " + failures + " failed";
    }

    /**
     * Binds Plan's Query API reflectively; fails when the Query API
     * capability is missing.
     */
    static Playtime reflective(ClassLoader loader, boolean networkSide) throws ReflectiveOperationException {
        Class<?> capabilityService = Class.forName("com.djrapitops.plan.capability.CapabilityService", true, loader);
        Object capabilities = capabilityService.getMethod("getInstance").invoke(null);
        // Boolean.TRUE.equals treats a null or non-Boolean result as a missing capability.
        if (!Boolean.TRUE.equals(capabilityService.getMethod("hasCapability", String.class)
                .invoke(capabilities, "QUERY_API"))) {
            throw new ClassNotFoundException("Plan without the Query API");
        }
        Class<?> queryService = Class.forName("com.djrapitops.plan.query.QueryService", true, loader);
        Class<?> commonQueries = Class.forName("com.djrapitops.plan.query.CommonQueries", true, loader);
        Method getInstance = queryService.getMethod("getInstance");
        Method getCommonQueries = queryService.getMethod("getCommonQueries");
        Method getServerUUID = queryService.getMethod("getServerUUID");
        Method fetchServerUUIDs = commonQueries.getMethod("fetchServerUUIDs");
        Method fetchPlaytime = commonQueries.getMethod("fetchPlaytime", UUID.class, UUID.class, long.class, long.class);
        // Fail early when the query service is not available yet.
        unwrap(() -> getInstance.invoke(null));
        return new Playtime() {
            @Override
            public Collection<UUID> servers() throws Exception {
                Object service = unwrap(() -> getInstance.invoke(null));
                // On the network side, the playtime of all servers Plan knows is summed. Otherwise
                // only the own server counts, or none when Plan reports no id for it.
                if (networkSide) {
                    Object queries = unwrap(() -> getCommonQueries.invoke(service));
                    @SuppressWarnings("unchecked")
                    Set<UUID> all = (Set<UUID>) unwrap(() -> fetchServerUUIDs.invoke(queries));
                    return new ArrayList<>(all);
                }
                @SuppressWarnings("unchecked")
                Optional<UUID> own = (Optional<UUID>) unwrap(() -> getServerUUID.invoke(service));
                return own.map(Collections::singletonList).orElseGet(Collections::emptyList);
            }

            @Override
            public long millis(UUID player, UUID server, long from, long to) throws Exception {
                // The service and queries are looked up again on every call rather than kept from
                // binding.
                Object service = unwrap(() -> getInstance.invoke(null));
                Object queries = unwrap(() -> getCommonQueries.invoke(service));
                return ((Number) unwrap(() -> fetchPlaytime.invoke(queries, player, server, from, to))).longValue();
            }
        };
    }

    private interface Call {
        Object call() throws ReflectiveOperationException;
    }

    /**
     * Unwraps InvocationTargetException so that a runtime exception thrown inside Plan surfaces as
     * itself; any other cause stays wrapped.
     */
    private static Object unwrap(Call call) throws ReflectiveOperationException {
        try {
            return call.call();
        } catch (InvocationTargetException failed) {
            Throwable cause = failed.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw failed;
        }
    }

    /** Source of playtime data (see {@link #reflective}). */
    public interface Playtime {

        /** The servers whose playtime is summed. */
        Collection<UUID> servers() throws Exception;

        /** Playtime in millis of one player on one server between the given times. */
        long millis(UUID player, UUID server, long fromMillis, long toMillis) throws Exception;
    }

    /**
     * Also clears the counters that stop keeps.
     */
    public static synchronized void resetForTest() {
        stop();
        reported = 0;
        failures = 0;
    }
}
