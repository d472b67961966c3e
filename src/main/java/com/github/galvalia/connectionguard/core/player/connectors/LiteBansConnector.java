/*
 * Hooks into LiteBans' event registry and forwards added and removed entries to PunishmentFeeds as
 * issued and revoked punishments. start registers a Hook listener once the LiteBans API class can
 * be loaded. startSoon keeps retrying on a daemon thread until start succeeds, and stop
 * unregisters the listener and clears both static fields. The listener and the retry executor are
 * shared static state guarded by the class lock. Entry values are read through Reflect, and every
 * record uses the ref <table>:<id>.
 */
package com.github.galvalia.connectionguard.core.player.connectors;

import com.github.galvalia.connectionguard.api.v1.PunishmentRecord;
import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;
import com.github.galvalia.connectionguard.core.player.PunishmentFeeds;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import litebans.api.Entry;
import litebans.api.Events;

/**
 * Reports punishments from LiteBans' public API: {@code litebans.api.Events},
 * a listener registry that fires when an entry is added or removed.
 * <p>
 * Source id {@code litebans}; source ref {@code <table>:<id>}.
 */
public final class LiteBansConnector {

    public static final String SOURCE = "litebans";

    /**
     * Delays in seconds, all measured from the moment startSoon schedules them, not from the
     * previous attempt.
     */
    private static final long[] RETRIES = {2, 10, 30, 120};

    /**
     * The registered Hook, held as Object. Non-null means connected, which makes start a no-op.
     */
    private static Object listener;
    private static ScheduledExecutorService retries;

    private LiteBansConnector() {
    }

    /**
     * Registers the listener once litebans.api.Events is loadable from
     * {@code loader}. Safe to call repeatedly; a no-op when already connected.
     */
    public static synchronized boolean start(ClassLoader loader) {
        if (listener != null) {
            return true;
        }
        try {
            // Loads the class without initialising it, only to test presence. A missing class
            // returns false so that startSoon can retry.
            Class.forName("litebans.api.Events", false, loader);
        } catch (ClassNotFoundException | LinkageError notPresent) {
            return false;
        }
        try {
            // A failure while registering also returns false and leaves listener null, so a later
            // call tries again.
            listener = Hook.register();
            PlayerIntelUploads.connected(SOURCE);
            return true;
        } catch (RuntimeException | LinkageError notReady) {
            return false;
        }
    }

    /**
     * Tries to {@link #start} now and, if that fails, retries a few times
     * after fixed delays.
     */
    public static synchronized void startSoon(ClassLoader loader) {
        if (start(loader)) {
            return;
        }
        // Only one retry executor exists at a time, so a second call while retries are pending
        // does nothing.
        if (retries != null) {
            return;
        }
        retries = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "ConnectionGuard-" + SOURCE);
            thread.setDaemon(true);
            return thread;
        });
        for (long delay : RETRIES) {
            // Each attempt takes the class lock so it cannot interleave with start or stop. After
            // the first success, any later attempt finds listener set and start returns true
            // without registering again.
            retries.schedule(() -> {
                synchronized (LiteBansConnector.class) {
                    if (start(loader) && retries != null) {
                        retries.shutdown();
                        retries = null;
                    }
                }
            }, delay, TimeUnit.SECONDS);
        }
    }

    /** Unregisters and clears state; safe to call repeatedly. */
    public static synchronized void stop() {
        if (retries != null) {
            // shutdownNow drops pending retry attempts before the listener is removed.
            retries.shutdownNow();
            retries = null;
        }
        if (listener == null) {
            return;
        }
        try {
            Hook.unregister(listener);
        } catch (RuntimeException | LinkageError ignored) {
            // Unregistering is best effort.
        }
        // State is cleared and the disconnect is reported even when unregistering failed.
        listener = null;
        PlayerIntelUploads.disconnected(SOURCE);
    }

    /** LiteBans table for an entry type; null for unknown types. */
    static String table(String entryType) {
        // Maps LiteBans' lowercase entry types to table names. A null type, e.g. an unreadable
        // getType, gives null like an unknown one.
        if (entryType == null) {
            return null;
        }
        switch (entryType) {
            case "ban":
                return "bans";
            case "mute":
                return "mutes";
            case "warn":
                return "warnings";
            case "kick":
                return "kicks";
            default:
                return null;
        }
    }

    /** Reports one added entry; true when a record was queued. */
    public static boolean added(Object entry) {
        if (!PunishmentFeeds.collecting()) {
            return false;
        }
        String type = Reflect.text(entry, "getType");
        String table = table(type);
        // -1 is the fallback for an unreadable id, so an id of 0 is still accepted.
        long id = Reflect.number(entry, "getId", -1);
        if (table == null || id < 0) {
            return false;
        }
        // table is non-null here, so type is one of the four known names and the final branch
        // means kick.
        PunishmentRecord.Type kind = type.equals("ban") ? PunishmentRecord.Type.BAN
                : type.equals("mute") ? PunishmentRecord.Type.MUTE
                : type.equals("warn") ? PunishmentRecord.Type.WARN : PunishmentRecord.Type.KICK;
        long end = Reflect.number(entry, "getDateEnd", 0);
        // An end of 0 or less counts as permanent even without isPermanent. Permanent entries and
        // kicks are sent with expiry 0.
        boolean permanent = Reflect.flag(entry, "isPermanent") || end <= 0;
        return PunishmentFeeds.issued(SOURCE, table + ":" + id,
                PunishmentFeeds.uuid(Reflect.call(entry, "getUuid")), kind,
                Reflect.text(entry, "getReason"), Reflect.number(entry, "getDateStart", 0),
                permanent || kind == PunishmentRecord.Type.KICK ? 0 : end, Reflect.flag(entry, "isIpban"));
    }

    /**
     * Reports a removed entry. An entry that had already ended at
     * {@code now} expired rather than being revoked and is not reported.
     */
    public static boolean removed(Object entry, long now) {
        // Unlike added, this runs whether or not PunishmentFeeds is collecting.
        String table = table(Reflect.text(entry, "getType"));
        long id = Reflect.number(entry, "getId", -1);
        if (table == null || id < 0) {
            return false;
        }
        long end = Reflect.number(entry, "getDateEnd", 0);
        // A non-permanent entry with end 10 and now 20 had expired, so it is skipped. An end of 0
        // or isPermanent means the entry was lifted, and it is reported.
        if (!Reflect.flag(entry, "isPermanent") && end > 0 && end <= now) {
            return false;
        }
        return PunishmentFeeds.revoked(SOURCE, table + ":" + id, now);
    }

    /** The registered LiteBans listener. */
    private static final class Hook extends Events.Listener {
        /**
         * The only place that names litebans.api types. The hook is returned as Object for the
         * listener field.
         */
        static Object register() {
            Hook hook = new Hook();
            Events.get().register(hook);
            return hook;
        }

        static void unregister(Object hook) {
            Events.get().unregister((Hook) hook);
        }

        @Override
        public void entryAdded(Entry entry) {
            // Exceptions from reporting are swallowed so they never propagate into the LiteBans
            // event call.
            try {
                added(entry);
            } catch (RuntimeException | LinkageError ignored) {
                // A reporting failure must not break LiteBans' own flow.
            }
        }

        @Override
        public void entryRemoved(Entry entry) {
            try {
                removed(entry, System.currentTimeMillis());
            } catch (RuntimeException | LinkageError ignored) {
                // A reporting failure must not break LiteBans' own flow.
            }
        }
    }
}
