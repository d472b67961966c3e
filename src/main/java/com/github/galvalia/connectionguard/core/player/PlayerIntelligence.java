/*
 * Watches admissions reported by the detection engine and, for trusted identities with version-4
 * UUIDs, fetches Intel Cloud reports, then tells the console and optionally staff about flags once
 * the join itself is seen. Static entry points read the volatile runtime into a local once, so
 * each call works on one runtime even if configure or shutdown swaps it meanwhile. Inside a
 * Runtime, an admission starts a batched, single-flight, cached lookup, a join within sixty
 * seconds claims the result and announces it, and pending reports get timed follow-ups. Failures
 * pause lookups, and the recent-name index is static, so it outlives runtime replacement.
 */
package com.github.galvalia.connectionguard.core.player;

import com.github.galvalia.connectionguard.api.v1.DecisionObservation;
import com.github.galvalia.connectionguard.api.v1.DecisionObservation.IdentityTrust;
import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.cloud.IntelCloudPlayerSource;
import com.github.galvalia.connectionguard.core.cloud.PluginErrorReports;
import com.github.galvalia.connectionguard.core.messages.ChatWidth;
import com.github.galvalia.connectionguard.core.messages.Lines;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;
import com.github.galvalia.connectionguard.core.notice.ChatLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Opt-in Player Intelligence for staff awareness of players who were just admitted with a trusted
 * identity. It never changes an access decision: {@link #decided(DecisionObservation)} (engine
 * callback) records the admission and queues a lookup, and after the join is observed staff are
 * notified only when the report has flags at or above the configured notify severity.
 *
 * <p><b>Source.</b> The only source is the ConnectionGuard Intel Cloud
 * ({@link IntelCloudPlayerSource}). While it is not linked, no lookup is attempted and cached
 * reports are dropped.
 *
 * <p><b>Eligibility.</b> A lookup is only made for a non-denied decision whose identity trust is
 * one of {@link #TRUSTED} and whose UUID is version 4. The recent-name index is advisory only.
 *
 * <p><b>Failure isolation.</b> Lookups run on their own threads; the detection engine never waits
 * for Player Intelligence.
 */
public final class PlayerIntelligence {
    /** Permission passed to the notifier for staff notifications. */
    public static final String NOTIFY_PERMISSION = "connectionguard.notify.player-intel";

    /** The only {@link IdentityTrust} levels that make a player eligible for lookups. */
    public static final Set<IdentityTrust> TRUSTED = Collections.unmodifiableSet(EnumSet.of(
            IdentityTrust.AUTHENTICATED, IdentityTrust.PLATFORM_ONLINE,
            IdentityTrust.VERIFIED_FORWARDING));

    /** How long after an admission the eventual join can still trigger a notification. */
    static final long ADMISSION_WINDOW_MILLIS = TimeUnit.SECONDS.toMillis(60);
    /** Window in which flags already shown for a player are not shown again. */
    static final long NOTIFY_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(10);
    /** Maximum UUIDs per Intel Cloud lookup request. */
    static final int BATCH_MAX = 100;
    /** Maximum follow-up lookups for a report that is still pending. */
    static final int FOLLOW_UPS = 2;
    /** At most this many flags appear inline; the rest are counted and listed in the hover. */
    static final int SHOWN_FLAGS = 3;
    /** Delay before a partially filled batch is sent. */
    static volatile long batchDelayMillis = 250L;

    /**
     * Bounds the worker queue: with two busy threads, a 65th queued task is rejected and its batch
     * fails as OVERLOADED.
     */
    private static final int QUEUE = 64;
    /**
     * Size at which the report cache is pruned; the notified map is also swept once it grows past
     * this.
     */
    private static final int CACHE_MAX = 10_000;
    /**
     * Upper bound for RECENT, enforced by removeEldestEntry after each insert.
     */
    private static final int NAMES_MAX = 2048;
    /**
     * Cap on pending admissions; at the cap, stale entries are swept before a new one is refused.
     */
    private static final int ADMITTED_MAX = 4096;

    /**
     * Written only under the class lock in configure and shutdown, but read without it by every
     * callback.
     */
    private static volatile Runtime runtime;
    private static volatile Notifier notifier;
    /** Bounded recent joiners (lowercase name → UUID), least recently used dropped first. */
    private static final Map<String, UUID> RECENT = Collections.synchronizedMap(
            new LinkedHashMap<String, UUID>(64, 0.75F, true) {
                // The map is access-ordered (third constructor argument true), so lookups through
                // recent() also refresh an entry; the eldest is the least recently used. Example:
                // the 2049th distinct name evicts the one untouched longest.
                @Override protected boolean removeEldestEntry(Map.Entry<String, UUID> eldest) {
                    return size() > NAMES_MAX;
                }
            });

    /**
     * Static-only holder; never instantiated.
     */
    private PlayerIntelligence() {
    }

    /** Delivers staff notifications on the platform. */
    public interface Notifier {
        /**
         * Called with a one-line chat component and NOTIFY_PERMISSION; delivery is up to the
         * platform.
         */
        void staff(ChatLine line, String permission);
    }

    /** Installs the platform delivery hook. */
    public static void setNotifier(Notifier next) {
        // Read once per notification, so a replacement takes effect from the next notification on.
        notifier = next;
    }

    /** Applies the settings; a disabled feature or a changed signature replaces the runtime. */
    public static synchronized void configure(PlayerIntelSettings settings) {
        Runtime current = runtime;
        // Whether a full rebuild is needed depends only on what settings.signature() covers; a
        // matching signature swaps the settings without touching threads, cache or source.
        if (settings.enabled && current != null && current.signature.equals(settings.signature())) {
            // Same signature: the new settings apply live to the running runtime.
            current.settings = settings;
            return;
        }
        // A disabled setting passes a null source, which the overload below treats as turning the
        // feature off.
        configure(settings, settings.enabled ? new IntelCloudPlayerSource() : null);
    }

    /** Injectable wiring for tests. */
    static synchronized void configure(PlayerIntelSettings settings, PlayerIntelSource source) {
        Runtime current = runtime;
        // Disable path: the old runtime is closed and a passed-in source is closed too, because no
        // runtime will own it.
        if (!settings.enabled || source == null) {
            runtime = null;
            if (current != null) {
                current.close();
            }
            if (source != null) {
                source.close();
            }
            return;
        }
        // The new runtime is published before the old one closes, so callbacks arriving meanwhile
        // reach the new one; close() fails the old runtime's waiting futures with UNAVAILABLE.
        runtime = new Runtime(settings, source);
        if (current != null) {
            current.close();
        }
    }

    /** Stops threads and pending lookups during plugin disable or reload teardown. */
    public static synchronized void shutdown() {
        Runtime current = runtime;
        // Cleared first so new callers see the feature as disabled before teardown begins.
        runtime = null;
        if (current != null) {
            current.close();
        }
        // RECENT is only cleared here; configure leaves it intact across reloads.
        RECENT.clear();
    }

    public static boolean enabled() {
        // True even while the source is unlinked; ready() reports the link.
        return runtime != null;
    }

    /** True only while the Intel Cloud source is linked. */
    public static boolean ready() {
        Runtime current = runtime;
        return current != null && current.source.ready();
    }

    /** The single eligibility rule: a trusted identity level and a version-4 UUID. */
    public static boolean checkable(IdentityTrust trust, UUID uuid) {
        // Null checks come first because uuid.version() cannot be called on null.
        return trust != null && TRUSTED.contains(trust) && uuid != null && uuid.version() == 4;
    }

    /** Engine callback: records an eligible, non-denied admission. No-op while disabled. */
    public static void decided(DecisionObservation observation) {
        Runtime current = runtime;
        // Denied joins are never looked up.
        if (current == null || observation == null || observation.getOutcome() == DecisionObservation.Outcome.DENY) {
            return;
        }
        // No trusted UUID yields null, which checkable rejects.
        UUID uuid = observation.getTrustedUuid().orElse(null);
        if (!checkable(observation.getIdentityTrust(), uuid)) {
            return;
        }
        current.admitted(uuid);
    }

    /**
     * Platform join callback; {@code name} is the login name the platform reported. Updates the
     * bounded recent-joiner index and, for a player admitted through the current runtime, queues the
     * notification that follows join observation.
     */
    public static void joined(UUID uuid, String name) {
        if (uuid == null) {
            return;
        }
        // Invalid names are not indexed, but the join still reaches the runtime below.
        if (validName(name)) {
            // Keys use Locale.ROOT lowercasing, so "Steve" and "steve" share one entry; a later
            // join under the same name overwrites the UUID.
            RECENT.put(name.toLowerCase(Locale.ROOT), uuid);
        }
        Runtime current = runtime;
        if (current != null) {
            // The raw name is passed on; message building falls back to the UUID when it is
            // invalid.
            current.joined(uuid, name);
        }
    }

    /** Looks up the UUID of a recently joined player by name. */
    public static Optional<UUID> recent(String name) {
        if (name == null) {
            return Optional.empty();
        }
        // Case-insensitive because keys were lowercased on insert; the get also marks the entry as
        // recently used.
        return Optional.ofNullable(RECENT.get(name.toLowerCase(Locale.ROOT)));
    }

    /** Fetches the full report for one UUID, bypassing the cache and notification dedup. */
    public static CompletableFuture<PlayerReport> lookupFull(UUID uuid) {
        Runtime current = runtime;
        if (current == null) {
            // When disabled, the future is already completed exceptionally and no thread is
            // involved.
            return failed(PlayerIntelUnavailable.Kind.UNAVAILABLE);
        }
        return current.full(uuid);
    }

    /** Current settings; null while disabled. */
    public static PlayerIntelSettings settings() {
        Runtime current = runtime;
        return current == null ? null : current.settings;
    }

    /** One-line status. No player data — settings and counters only. */
    public static String describe() {
        Runtime current = runtime;
        if (current == null) {
            return "Player Intelligence: off (behavior.player-intelligence.enabled: false)";
        }
        PlayerIntelSettings s = current.settings;
        long now = System.currentTimeMillis();
        // Read once so the kind and the remaining time below describe the same pause; an expired
        // pause is simply not shown.
        PlayerIntelUnavailable.Kind paused = current.pausedKind;
        // Remaining pause seconds are rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2s.
        return "Player Intelligence: Intel Cloud, "
                + (current.source.ready() ? "linked" : "waiting for the cloud link (nothing is sent before)")
                + " notify=" + (s.notifyStaff ? "staff+console" : "console") + " from=" + s.notifySeverity.id()
                + " cache=" + s.cacheMinutes + "min" + " lookups=" + current.lookups.get()
                + " players=" + current.players.get() + " cacheHits=" + current.cacheHits.get()
                + " warnings=" + current.warnings.get() + " followUps=" + current.followUps.get()
                + " unverified=" + current.unverified.get() + " skipped=" + current.skipped.get()
                + " failures=" + current.failures.get()
                + (current.lastFailure == null ? "" : " lastFailure=" + current.lastFailure.id())
                + (paused == null || now >= current.pausedUntil ? ""
                : " paused=" + paused.id() + " for " + ((current.pausedUntil - now + 999) / 1000) + "s");
    }

    /** The console notification text; an invalid name is replaced by the UUID. */
    static String message(String name, UUID uuid, List<PlayerFlag> flags) {
        // Callers only pass non-empty lists; empty yields null rather than a message without
        // flags.
        if (flags.isEmpty()) {
            return null;
        }
        // Console text has no width limit, so the first flag is never shortened; at most three
        // flags, with the rest counted.
        return template(ConnectionGuard.getMessages(), name, uuid, flags,
                Math.min(SHOWN_FLAGS, flags.size()), Integer.MAX_VALUE);
    }

    /** Notification as a one-line chat component through the active catalog. */
    static ChatLine line(String name, UUID uuid, List<PlayerFlag> flags) {
        return line(ConnectionGuard.getMessages(), name, uuid, flags);
    }

    /**
     * Clickable chat line: as many flags as fit the chat width, all flags in the hover, and a
     * details button that runs the player command. The first flag is shortened if even it alone
     * does not fit.
     */
    static ChatLine line(MessageCatalog messages, String name, UUID uuid, List<PlayerFlag> flags) {
        if (flags.isEmpty()) {
            return null;
        }
        // validName allows only letters, digits and underscore, so the command argument never
        // contains spaces.
        String player = validName(name) ? name : uuid.toString();
        String command = "cg player " + player;
        StringBuilder hover = new StringBuilder();
        // The hover lists every flag, not just those shown inline, followed by the details hint.
        for (PlayerFlag flag : flags) {
            hover.append(Lines.clean(flag.text)).append('\n');
        }
        hover.append(messages.text("notify.details-hover", player));
        // Measure the mark and details button first; the flags get the remaining chat width (320).
        ChatLine.Builder probe = ChatLine.builder().mark().text("").run(
                messages.getString("notify.details"), null, command);
        // Example: if the mark plus details button measure 80, the flag text may use 240.
        int room = ChatWidth.CHAT - probe.width();
        String text = null;
        // Tries three, two, then one flag; each drop raises the "(+n)" count. With five flags:
        // "(+2)", then "(+3)", then "(+4)".
        for (int shown = Math.min(SHOWN_FLAGS, flags.size()); shown >= 1; shown--) {
            text = template(messages, name, uuid, flags, shown, Integer.MAX_VALUE);
            if (ChatWidth.width(text) <= room) {
                break;
            }
            // On the last pass only the first flag is shrunk. Example: text 300 wide, room 240, so
            // over is 60; a 150-wide first flag is fitted to 90. The loop then ends without
            // re-measuring.
            if (shown == 1) {
                // Still too wide with one flag: shorten the first flag by the overflow.
                int over = ChatWidth.width(text) - room;
                text = template(messages, name, uuid, flags, 1,
                        Math.max(0, ChatWidth.width(Lines.clean(flags.get(0).text)) - over));
            }
        }
        // Both the flag text and the details button run the same command; only the flag text
        // carries the full flag hover.
        return ChatLine.builder().mark().text(text, hover.toString(), command)
                .run(messages.getString("notify.details"),
                        messages.text("notify.details-hover", player), command)
                .build();
    }

    private static String template(MessageCatalog messages, String name, UUID uuid,
            List<PlayerFlag> flags, int shown, int firstWidth) {
        StringBuilder out = new StringBuilder();
        // Math.min keeps shown from running past the list when it exceeds the flag count.
        for (int i = 0; i < Math.min(shown, flags.size()); i++) {
            if (i > 0) {
                out.append("&7; ");
            }
            String text = Lines.clean(flags.get(i).text);
            // Warning flags get the &c code, all others &e; only the first flag is passed through
            // ChatWidth.fit.
            out.append(flags.get(i).severity == PlayerFlag.Severity.WARNING ? "&c" : "&e")
                    .append(i == 0 ? ChatWidth.fit(text, firstWidth) : text);
        }
        // Counts the flags left out inline, for example five flags with three shown appends "
        // &7(+2)".
        if (flags.size() > shown) {
            out.append(" &7(+").append(flags.size() - shown).append(')');
        }
        String player = validName(name) ? name : uuid.toString();
        // Placeholders are replaced in the raw catalog string before Lines.legacy converts the
        // color codes.
        return Lines.legacy(messages.getString("messages.player-intel-notify")
                .replace("%NAME%", player).replace("%FLAGS%", out.toString()));
    }

    /** A player name is only used in notifications when it is a valid Minecraft name. */
    static boolean validName(String name) {
        return name != null && name.matches("[A-Za-z0-9_]{1,16}");
    }

    private static <T> CompletableFuture<T> failed(PlayerIntelUnavailable.Kind kind) {
        // Completes exceptionally right away with no retry time.
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(new PlayerIntelUnavailable(kind, 0));
        return future;
    }

    /** Exposes the active runtime to tests. */
    static Runtime runtimeForTest() {
        return runtime;
    }

    /** When a player was first notified in the current interval, and the flag codes shown since. */
    private static final class Shown {
        /**
         * Start of the current notify interval, kept across later notifications within it.
         */
        final long at;
        /**
         * All flag codes already shown in the interval; grows with each new notification.
         */
        final Set<String> codes;
        Shown(long at, Set<String> codes) {
            this.at = at;
            this.codes = codes;
        }
    }

    /** One enabled runtime; replaced wholesale on reload so old work can never outlive its config. */
    static final class Runtime {
        /**
         * Snapshot of settings.signature() at creation; configure compares it to decide between a
         * live update and a rebuild.
         */
        final String signature;
        final PlayerIntelSource source;
        /**
         * Replaced in place by configure; readers such as notify copy it to a local so one call
         * sees one settings object.
         */
        volatile PlayerIntelSettings settings;

        final ThreadPoolExecutor workers;
        final ScheduledThreadPoolExecutor timer;
        /**
         * Freshness is checked on read through fresh(); entries leave only through prune, clear,
         * or overwrite.
         */
        final ConcurrentHashMap<UUID, PlayerReport> cache = new ConcurrentHashMap<>();
        /**
         * Holds at most one future per UUID while a lookup is outstanding; this is what makes
         * lookups single-flight.
         */
        final ConcurrentHashMap<UUID, CompletableFuture<PlayerReport>> inflight = new ConcurrentHashMap<>();
        /**
         * UUID to admission time in epoch milliseconds; joined removes the entry.
         */
        final ConcurrentHashMap<UUID, Long> admitted = new ConcurrentHashMap<>();
        /**
         * A plain HashMap, always accessed under synchronized(notified).
         */
        final Map<UUID, Shown> notified = new HashMap<>();

        /**
         * Counter for describe(): source calls made, while players counts the UUIDs sent across
         * them.
         */
        final AtomicLong lookups = new AtomicLong();
        final AtomicLong players = new AtomicLong();
        final AtomicLong cacheHits = new AtomicLong();
        final AtomicLong warnings = new AtomicLong();
        final AtomicLong followUps = new AtomicLong();
        final AtomicLong unverified = new AtomicLong();
        final AtomicLong skipped = new AtomicLong();
        final AtomicLong failures = new AtomicLong();
        volatile PlayerIntelUnavailable.Kind lastFailure;
        /** Failure kind that pauses lookups until {@code pausedUntil}. */
        volatile PlayerIntelUnavailable.Kind pausedKind;
        /**
         * Epoch milliseconds; only meaningful together with a non-null pausedKind.
         */
        volatile long pausedUntil;

        /**
         * Guards batch and flush; the timer task and report() both take it.
         */
        private final Object batchLock = new Object();
        /**
         * Insertion-ordered UUIDs waiting to be sent; inflight ensures each UUID appears at most
         * once.
         */
        private Map<UUID, CompletableFuture<PlayerReport>> batch = new LinkedHashMap<>();
        /**
         * The scheduled flush for a partial batch; null when none is pending.
         */
        private ScheduledFuture<?> flush;
        /**
         * Set by close() so announce stops scheduling follow-ups.
         */
        private volatile boolean closed;

        /**
         * With AbortPolicy, execute throws RejectedExecutionException once both workers are busy
         * and 64 tasks are queued, or after shutdown; flushLocked and full catch it.
         */
        Runtime(PlayerIntelSettings settings, PlayerIntelSource source) {
            this.settings = settings;
            this.source = source;
            this.signature = settings.signature();
            // Two daemon workers do blocking lookups. The visible queue is bounded so callback
            // bursts degrade to metrics, not memory growth.
            this.workers = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(QUEUE), task -> {
                        Thread thread = new Thread(task, "ConnectionGuard Player Intelligence");
                        thread.setDaemon(true);
                        return thread;
                    }, new ThreadPoolExecutor.AbortPolicy());
            // One timer thread runs both batch flushes and follow-up lookups.
            this.timer = new ScheduledThreadPoolExecutor(1, task -> {
                Thread thread = new Thread(task, "ConnectionGuard Player Intelligence timer");
                thread.setDaemon(true);
                return thread;
            });
            // Cancelled flushes are removed from the timer queue immediately instead of waiting
            // for their delay.
            this.timer.setRemoveOnCancelPolicy(true);
        }

        /** Engine pass: safe to query later, but only an eventually observed join can notify. */
        void admitted(UUID uuid) {
            long now = System.currentTimeMillis();
            // The sweep runs only at the cap. Example: 4096 entries of which 1000 are older than
            // sixty seconds leaves 3096, and the new entry fits.
            if (admitted.size() >= ADMITTED_MAX) {
                admitted.values().removeIf(at -> now - at > ADMISSION_WINDOW_MILLIS);
            }
            // Still full (a burst of real admitted players, not staleness) → refuse.
            if (admitted.size() >= ADMITTED_MAX) {
                skipped.incrementAndGet();
                return;
            }
            // A repeated admission overwrites the earlier time, restarting the sixty-second
            // window.
            admitted.put(uuid, now);
            // The lookup starts at admission, so the report is often cached or in flight by the
            // time the join arrives.
            if (linked()) {
                report(uuid);
            }
        }

        /**
         * Lookups run only while the source is linked; an unlinked source drops the cache so old
         * reports are never served.
         */
        boolean linked() {
            if (source.ready()) {
                return true;
            }
            // Dropping the cache here means a relink starts from fresh lookups.
            if (!cache.isEmpty()) {
                cache.clear();
            }
            return false;
        }

        /** Join observed: a still-fresh admission claims the report and announces it. */
        void joined(UUID uuid, String name) {
            // Removing the entry means one admission yields at most one announcement; a second
            // join for the same UUID counts as unverified. Example: admitted at t, joined at t +
            // 61 s counts as unverified.
            Long at = admitted.remove(uuid);
            if (at == null || System.currentTimeMillis() - at > ADMISSION_WINDOW_MILLIS) {
                unverified.incrementAndGet();
                return;
            }
            // No lookup while the source is unlinked.
            if (!linked()) {
                return;
            }
            // Usually served from the cache or the admission's in-flight future; a failed future
            // produces no announcement.
            report(uuid).whenComplete((report, error) -> {
                if (report != null) {
                    announce(name, report, 0);
                }
            });
        }

        private void announce(String name, PlayerReport report, int round) {
            notify(name, report);
            // A pending report is looked up again after retryIn seconds, at most FOLLOW_UPS times.
            if (!report.pending() || report.retryIn < 1 || round >= FOLLOW_UPS || closed) {
                return;
            }
            try {
                timer.schedule(() -> {
                    followUps.incrementAndGet();
                    // fresh() caps a pending report's cache life at retryIn, so by now the cached
                    // copy is stale and this triggers a real lookup.
                    report(report.uuid).whenComplete((next, error) -> {
                        if (next != null) {
                            announce(name, next, round + 1);
                        }
                    });
                }, report.retryIn, TimeUnit.SECONDS);
            } catch (RejectedExecutionException ignored) {
                // Timer already stopped: the runtime is closed.
            }
        }

        /** Fresh cache, existing single-flight, or one deduplicated batch entry. */
        CompletableFuture<PlayerReport> report(UUID uuid) {
            PlayerReport cached = cache.get(uuid);
            // A stale cached report falls through to a new lookup and is overwritten when it
            // returns.
            if (cached != null && fresh(cached, System.currentTimeMillis())) {
                cacheHits.incrementAndGet();
                return CompletableFuture.completedFuture(cached);
            }
            CompletableFuture<PlayerReport> created = new CompletableFuture<>();
            // If another caller already started this UUID, its future is shared and nothing is
            // batched.
            CompletableFuture<PlayerReport> running = inflight.putIfAbsent(uuid, created);
            if (running != null) {
                return running;
            }
            // Conditional remove, so it never drops a newer future registered for the same UUID.
            created.whenComplete((value, error) -> inflight.remove(uuid, created));
            synchronized (batchLock) {
                batch.put(uuid, created);
                // A full batch of 100 is handed to a worker at once instead of waiting for the
                // timer.
                if (batch.size() >= BATCH_MAX) {
                    flushLocked();
                } else if (flush == null) {
                    try {
                        flush = timer.schedule(() -> {
                            synchronized (batchLock) {
                                flushLocked();
                            }
                        }, batchDelayMillis, TimeUnit.MILLISECONDS);
                    } catch (RejectedExecutionException stopped) {
                        // The timer has stopped, so the batch is flushed directly; a stopped
                        // worker pool then fails it as OVERLOADED.
                        flushLocked();
                    }
                }
            }
            return created;
        }

        /** Cached for cacheMinutes, or only until retryIn while the report is still pending. */
        boolean fresh(PlayerReport report, long now) {
            // Example: cacheMinutes 30 but a pending report with retryIn 20 stays fresh for only
            // 20 seconds.
            long life = TimeUnit.MINUTES.toMillis(settings.cacheMinutes);
            if (report.pending() && report.retryIn > 0) {
                life = Math.min(life, TimeUnit.SECONDS.toMillis(report.retryIn));
            }
            return now - report.receivedAt < life;
        }

        private void flushLocked() {
            // Cancelling keeps a size-triggered flush from leaving a timer that would fire early
            // on the next batch; resetting to null lets the next entry schedule a new one.
            if (flush != null) {
                flush.cancel(false);
                flush = null;
            }
            if (batch.isEmpty()) {
                return;
            }
            // The batch map is swapped, so new entries collect in a fresh map while this one is
            // fetched without the lock.
            Map<UUID, CompletableFuture<PlayerReport>> taken = batch;
            batch = new LinkedHashMap<>();
            try {
                workers.execute(() -> fetch(taken));
            } catch (RejectedExecutionException full) {
                // Rejection is counted as skipped and sets no pause.
                skipped.addAndGet(taken.size());
                fail(taken, new PlayerIntelUnavailable(PlayerIntelUnavailable.Kind.OVERLOADED, 0));
            }
        }

        private void fetch(Map<UUID, CompletableFuture<PlayerReport>> taken) {
            long now = System.currentTimeMillis();
            PlayerIntelUnavailable.Kind paused = pausedKind;
            // The pause is checked per batch on the worker; waiting callers get the remaining
            // milliseconds as the retry time.
            if (paused != null && now < pausedUntil) {
                fail(taken, new PlayerIntelUnavailable(paused, pausedUntil - now));
                return;
            }
            // Counted only when the source is actually called, not for paused or rejected batches.
            lookups.incrementAndGet();
            players.addAndGet(taken.size());
            try {
                // Batch lookups pass false; the single-player full lookup passes true.
                PlayerIntelSource.Result result = source.lookup(
                        new ArrayList<>(taken.keySet()), false);
                // Any successful call clears the pause kind; pausedUntil keeps its old value.
                pausedKind = null;
                // Reports are indexed by UUID; reports for UUIDs not in this batch are never
                // cached or used.
                Map<UUID, PlayerReport> byId = new HashMap<>();
                for (PlayerReport report : result.players) {
                    byId.put(report.uuid, report);
                }
                // Pruning happens before inserting, so the cache stays close to CACHE_MAX.
                if (cache.size() + byId.size() > CACHE_MAX) {
                    prune();
                }
                for (Map.Entry<UUID, CompletableFuture<PlayerReport>> entry : taken.entrySet()) {
                    PlayerReport report = byId.get(entry.getKey());
                    if (report == null) {
                        // A malformed subset is caller-isolated: valid siblings continue and no
                        // missing outcome is interpreted or cached as "clean".
                        entry.getValue().completeExceptionally(new PlayerIntelUnavailable(
                                PlayerIntelUnavailable.Kind.FAILED, 0));
                        continue;
                    }
                    // Each requested UUID that has a report is cached and completes its waiting
                    // future.
                    cache.put(report.uuid, report);
                    entry.getValue().complete(report);
                }
            } catch (PlayerIntelUnavailable unavailable) {
                recordFailure(unavailable);
                fail(taken, unavailable);
            } catch (RuntimeException failure) {
                // Unexpected errors are treated as a failed lookup.
                recordFailure(new PlayerIntelUnavailable(PlayerIntelUnavailable.Kind.FAILED, 0));
                fail(taken, new PlayerIntelUnavailable(PlayerIntelUnavailable.Kind.FAILED, 0));
            }
        }

        /**
         * Fresh full lookup for one player, independent of the cache and notification policy;
         * refused while unlinked or rate-limited.
         */
        CompletableFuture<PlayerReport> full(UUID uuid) {
            // Checks the link and a rate-limit pause only; other pause kinds, such as FAILED,
            // still allow a full lookup.
            if (!linked()) {
                return failed(PlayerIntelUnavailable.Kind.NOT_LINKED);
            }
            long now = System.currentTimeMillis();
            if (pausedKind == PlayerIntelUnavailable.Kind.RATE_LIMITED && now < pausedUntil) {
                return failed(PlayerIntelUnavailable.Kind.RATE_LIMITED);
            }
            // Completed on a worker thread; callers must not expect it done on return.
            CompletableFuture<PlayerReport> done = new CompletableFuture<>();
            try {
                workers.execute(() -> {
                    try {
                        lookups.incrementAndGet();
                        players.incrementAndGet();
                        PlayerIntelSource.Result result = source.lookup(
                                Collections.singletonList(uuid), true);
                        pausedKind = null;
                        // The first report matching the requested UUID is cached and returned; any
                        // others are ignored.
                        for (PlayerReport report : result.players) {
                            if (report.uuid.equals(uuid)) {
                                cache.put(uuid, report);
                                done.complete(report);
                                return;
                            }
                        }
                        // A reply without the requested UUID fails rather than being treated as no
                        // flags.
                        done.completeExceptionally(new PlayerIntelUnavailable(
                                PlayerIntelUnavailable.Kind.FAILED, 0));
                    } catch (PlayerIntelUnavailable unavailable) {
                        recordFailure(unavailable);
                        done.completeExceptionally(unavailable);
                    } catch (RuntimeException failure) {
                        recordFailure(new PlayerIntelUnavailable(
                                PlayerIntelUnavailable.Kind.FAILED, 0));
                        done.completeExceptionally(new PlayerIntelUnavailable(
                                PlayerIntelUnavailable.Kind.FAILED, 0));
                    }
                });
            } catch (RejectedExecutionException full) {
                // Worker pool full or stopped: refused as OVERLOADED without counting a failure.
                return failed(PlayerIntelUnavailable.Kind.OVERLOADED);
            }
            return done;
        }

        /** Counts the failure and pauses lookups for the retry time it carries. */
        private void recordFailure(PlayerIntelUnavailable unavailable) {
            failures.incrementAndGet();
            lastFailure = unavailable.kind;
            // A NOT_LINKED failure also discards pending admissions, so joins that follow count as
            // unverified.
            if (unavailable.kind == PlayerIntelUnavailable.Kind.NOT_LINKED) {
                // Unlinked: drop cached reports and pending admissions right away.
                cache.clear();
                admitted.clear();
            }
            // Example: FAILED with 0 ms pauses 5 s; RATE_LIMITED with one hour pauses one hour;
            // two days is cut to one day.
            long pause = unavailable.retryAfterMillis;
            // Generic failures pause for at least five seconds; every pause is capped at one day.
            if (unavailable.kind == PlayerIntelUnavailable.Kind.FAILED) {
                pause = Math.max(pause, 5_000);
            }
            // A non-FAILED kind with no retry time sets no pause and leaves any earlier pause in
            // place.
            if (pause > 0) {
                pausedUntil = System.currentTimeMillis()
                        + Math.min(pause, TimeUnit.DAYS.toMillis(1));
                pausedKind = unavailable.kind;
            }
        }

        private static void fail(
                Map<UUID, CompletableFuture<PlayerReport>> taken,
                PlayerIntelUnavailable error) {
            // Futures that are already complete keep their result; completeExceptionally does not
            // change them.
            for (CompletableFuture<PlayerReport> future : taken.values()) {
                future.completeExceptionally(error);
            }
        }

        /**
         * Stale reports go first; if every remaining report is still fresh and the cap is reached,
         * the whole cache is cleared.
         */
        private void prune() {
            long now = System.currentTimeMillis();
            cache.values().removeIf(report -> !fresh(report, now));
            if (cache.size() >= CACHE_MAX) {
                cache.clear();
            }
        }

        /** Logs and sends the flags at or above the notify severity that were not shown within the interval. */
        void notify(String name, PlayerReport report) {
            // One settings snapshot serves both the severity threshold and the notifyStaff choice.
            PlayerIntelSettings current = settings;
            List<PlayerFlag> due = report.flagsAtLeast(current.notifySeverity);
            if (due.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            synchronized (notified) {
                // The sweep runs only past CACHE_MAX and removes entries whose interval has ended.
                if (notified.size() > CACHE_MAX) {
                    notified.values().removeIf(shown ->
                            now - shown.at >= NOTIFY_INTERVAL_MILLIS);
                }
                Shown last = notified.get(report.uuid);
                Set<String> codes = new HashSet<>();
                // Example: A and B shown at t0; at t0 + 5 min a report with A, B, C sends only C,
                // and codes becomes {A, B, C} with at still t0. After ten minutes A is shown
                // again.
                if (last != null && now - last.at < NOTIFY_INTERVAL_MILLIS) {
                    // Within the interval only flags not shown before are sent.
                    codes.addAll(last.codes);
                    due.removeIf(flag -> last.codes.contains(flag.code));
                    if (due.isEmpty()) {
                        return;
                    }
                }
                for (PlayerFlag flag : due) {
                    codes.add(flag.code);
                }
                notified.put(report.uuid, new Shown(
                        // The interval keeps counting from the first notification.
                        last != null && now - last.at < NOTIFY_INTERVAL_MILLIS ? last.at : now,
                        codes));
            }
            // Built outside the lock; only the flags left after dedup appear.
            String text = message(name, report.uuid, due);
            warnings.incrementAndGet();
            Logger logger = ConnectionGuard.getLogger();
            if (logger != null) {
                // Lines.plain turns the text into plain console text.
                logger.info(Lines.plain(text));
            }
            Notifier target = PlayerIntelligence.notifier;
            if (current.notifyStaff && target != null) {
                try {
                    // Staff get the width-fitted chat line built from the same deduplicated flags.
                    target.staff(line(name, report.uuid, due), NOTIFY_PERMISSION);
                } catch (RuntimeException failure) {
                    // A failing notifier is reported but must not break the lookup flow.
                    PluginErrorReports.record(failure,
                            PluginErrorReports.Context.OTHER);
                }
            }
        }

        void close() {
            // Set first so a follow-up finishing now schedules nothing.
            closed = true;
            // shutdownNow drops queued flushes and follow-ups; later schedule calls are rejected
            // and caught.
            timer.shutdownNow();
            workers.shutdownNow();
            synchronized (batchLock) {
                // Entries still waiting in a batch never reached a worker, so they are failed
                // here.
                fail(batch, new PlayerIntelUnavailable(
                        PlayerIntelUnavailable.Kind.UNAVAILABLE, 0));
                batch = new LinkedHashMap<>();
            }
            // Fails any future still pending, including lookups interrupted on workers; futures
            // already completed keep their result.
            for (CompletableFuture<PlayerReport> waiting : inflight.values()) {
                waiting.completeExceptionally(new PlayerIntelUnavailable(
                        PlayerIntelUnavailable.Kind.UNAVAILABLE, 0));
            }
            // The source is closed last, after no further work can reach it.
            source.close();
        }
    }
}
