/*
 * Validates login observations, punishments, revocations and daily playtime reported through
 * static entry points, and holds them in one Runtime whose single worker thread drains them in
 * size-limited batches to a Sink. A login takes two steps: decided stores a Pending entry per
 * UUID, and joined turns it into an item only if the join comes within 60 seconds under the same
 * name. A 200 answer from the cloud sets which kinds are accepted. Until that is known, every kind
 * is collected and the worker sends a probe first. All mutable state sits behind the Runtime's
 * lock, which is released while sending. Nothing is collected before start, and stop or a new
 * start drops everything held.
 */
package com.github.galvalia.connectionguard.core.player;

import com.github.galvalia.connectionguard.api.v1.DecisionObservation;
import com.github.galvalia.connectionguard.api.v1.DetectionMetadata;
import com.github.galvalia.connectionguard.core.player.connectors.PlanConnector;
import com.github.galvalia.connectionguard.libs.com.google.gson.Gson;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonArray;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonElement;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Collects Player Intelligence contributions (logins, punishments, revocations, playtime)
 * in memory and uploads them to Intel Cloud in batches.
 *
 * Intel Cloud chooses which records it accepts (the answer carries
 * {@code accept_kinds}). Everything else is discarded on this server.
 */
public final class PlayerIntelUploads {

    /**
     * Cap on queued items; when it is reached, offer evicts the oldest item and counts it as
     * dropped rather than refusing the new one.
     */
    static final int QUEUE_MAX = 5000;
    /**
     * Upper item count per batch, and also the queue length at which offer schedules one early
     * tick.
     */
    static final int BATCH_ITEMS = 500;
    /**
     * Cap on login observations waiting for their join; beyond it the oldest inserted UUID is
     * evicted.
     */
    static final int PENDING_MAX = 4096;
    /**
     * Size of the dedupe memory for source/ref keys; removeEldestEntry evicts the oldest inserted
     * key once it is exceeded.
     */
    static final int RECENT_MAX = 8192;
    /** Starting batch size limit; halved when the cloud answers 413. */
    static final int BATCH_BYTES = 384 * 1024;
    /**
     * How long a Pending entry may wait for its join; joined rejects older entries and every tick
     * purges them.
     */
    static final long PENDING_MILLIS = TimeUnit.SECONDS.toMillis(60);
    /**
     * After an hour without a 200 answer and with nothing queued, tick sends a probe to refresh
     * the accepted kinds.
     */
    static final long STATE_MAX_AGE = TimeUnit.HOURS.toMillis(1);
    /**
     * Both the default and the upper bound of an agreement_required pause.
     */
    static final long AGREEMENT_PAUSE = TimeUnit.MINUTES.toMillis(10);
    static final long NOT_LINKED_PAUSE = TimeUnit.MINUTES.toMillis(1);
    /**
     * Cap on the retry backoff, which starts at 30 seconds and doubles per attempt.
     */
    static final long MAX_BACKOFF = TimeUnit.MINUTES.toMillis(15);
    /**
     * A batch is abandoned once it is two days old or after 48 sends, whichever comes first.
     */
    static final long MAX_BATCH_AGE = TimeUnit.DAYS.toMillis(2);
    static final int MAX_ATTEMPTS = 48;
    /**
     * Volatile so tests can change the timings; flushMillis is read only when a Runtime is built,
     * followUpMillis on every followUp, and clock on every use.
     */
    static volatile long flushMillis = TimeUnit.SECONDS.toMillis(30);
    static volatile long followUpMillis = TimeUnit.SECONDS.toMillis(1);
    static volatile LongSupplier clock = System::currentTimeMillis;

    /**
     * Unknown source names are not rejected: punished and revoked map them to "other".
     */
    public static final Set<String> SOURCES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "connectionguard", "litebans", "advancedban",
            "libertybans", "banmanager", "plan", "other")));
    /** Punishment types accepted for upload. */
    static final Set<String> TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("ban", "mute", "warn", "kick")));

    /**
     * Player names must match this pattern in full; refs and texture Base64 are likewise
     * whole-string matches, with padding allowed only at the end.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Pattern REF = Pattern.compile("[A-Za-z0-9:_.-]{1,96}");
    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/]+={0,2}");
    /**
     * Used only to measure an item's serialized size.
     */
    private static final Gson GSON = new Gson();
    /**
     * Source of the random bits in batch ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Each static entry point reads this once into a local, so a concurrent stop or start cannot
     * switch instances partway through a call.
     */
    private static volatile Runtime runtime;

    private PlayerIntelUploads() {}

    /** Transport to Intel Cloud, substitutable in tests. */
    public interface Sink {
        /** Whether the cloud link can take uploads; nothing is collected before. */
        boolean ready();

        /** Sends one batch request. An {@code IOException} counts as unreachable. */
        Reply send(JsonObject batch) throws IOException;

        /** Releases the transport. */
        default void close() {}
    }

    /** A cloud answer, as far as the uploads are concerned. */
    public static final class Reply {
        /** HTTP status of the answer. */
        public final int status;
        /** Parsed answer body, may be {@code null}. */
        public final JsonObject body;
        /** {@code Retry-After} in milliseconds, or 0. */
        public final long retryAfterMillis;

        public Reply(int status, JsonObject body, long retryAfterMillis) {
            this.status = status;
            this.body = body;
            this.retryAfterMillis = retryAfterMillis;
        }
    }

    /** Profile textures property of a joining player. */
    public static final class Textures {
        final String value;
        final String signature;

        private Textures(String value, String signature) {
            this.value = value;
            this.signature = signature;
        }

        /** Returns {@code null} for missing, oversized or non-Base64 values. */
        public static Textures of(String value, String signature) {
            // Bounds: value 4 to 8192 characters, signature 4 to 1024. Outside them, or when
            // either is null, there are no textures.
            if (value == null || signature == null
                    || value.length() < 4 || value.length() > 8192
                    || signature.length() < 4 || signature.length() > 1024) {
                return null;
            }
            if (!BASE64.matcher(value).matches() || !BASE64.matcher(signature).matches()) {
                return null;
            }
            return new Textures(value, signature);
        }
    }

    /** Starts collecting over the given sink, replacing any running uploads. */
    public static synchronized void start(Sink sink, boolean contribute, Logger log) {
        // The old Runtime is closed first, so its worker is shut down and its sink released before
        // the new one takes over.
        stop();
        runtime = new Runtime(sink, contribute, log);
    }

    /** Applies a consent change: leaving it drops everything held in memory. */
    public static synchronized void configure(boolean contribute) {
        Runtime current = runtime;
        if (current != null) {
            current.contribute(contribute);
        }
    }

    /** Stops the running uploads and drops what they held. */
    public static synchronized void stop() {
        // The field is cleared before close, so calls arriving meanwhile see no runtime and return
        // early.
        Runtime current = runtime;
        runtime = null;
        if (current != null) {
            current.close();
        }
    }

    /** The account link ended: drops held data and the negotiated and paused state. */
    public static void unlinked() {
        // Not synchronized on the class; dropAll takes the runtime's own lock.
        Runtime current = runtime;
        if (current != null) {
            current.dropAll();
        }
    }

    /** Exposes the current runtime so tests can assert its private collections. */
    static Runtime runtimeForTest() {
        return runtime;
    }

    /** Records an allowed login observation for the join that follows. */
    public static void decided(DecisionObservation observation, String reportedName) {
        Runtime current = runtime;
        // Only ALLOW outcomes can become observations; denied logins never create a Pending entry.
        if (current == null || observation.getOutcome() != DecisionObservation.Outcome.ALLOW) {
            return;
        }
        UUID uuid = observation.getTrustedUuid().orElse(null);
        // Only version 4 UUIDs with an identity trust listed in PlayerIntelligence.TRUSTED are
        // observed; the same version check guards punishments and playtime.
        if (uuid == null || uuid.version() != 4 || !PlayerIntelligence.TRUSTED.contains(observation.getIdentityTrust())) {
            return;
        }
        if (!current.collecting("login_observation")) {
            return;
        }
        // An invalid or missing reported name becomes null, which joined treats as accepting any
        // valid join name.
        String name = reportedName != null && NAME.matcher(reportedName).matches() ? reportedName : null;
        String addressClass = addressClass(observation);
        // The raw IP is kept only when no VPN, hosting or relay signal exists and it is a public
        // literal. Otherwise only the class is sent.
        String address = addressClass.equals("UNKNOWN") && publicAddress(observation.getIp()) ? observation.getIp() : null;
        // A later decision for the same UUID replaces the earlier one and restarts its 60-second
        // window.
        current.pending(uuid, new Pending(name, observation.getIdentityTrust(), address, addressClass,
                clock.getAsLong()));
    }

    /** Queues one pending login observation when the join confirms the same name. */
    public static void joined(UUID uuid, String name, Textures textures) {
        Runtime current = runtime;
        if (current == null || uuid == null || name == null) {
            return;
        }
        current.joined(uuid, name, textures);
    }

    /** Queues a punishment. A source/ref pair seen recently is ignored. */
    public static boolean punished(String source, String ref, UUID uuid, String type, String category,
                                   long issuedAt, long expiresAt, boolean ipBan) {
        Runtime current = runtime;
        if (current == null || !current.collecting("punishment")) {
            return false;
        }
        String src = SOURCES.contains(source) ? source : "other";
        // Expiry 0 means permanent. Otherwise it must lie after the issue time; e.g. issuedAt 1000
        // with expiresAt 1000 is refused.
        long now = clock.getAsLong();
        // Issue times before 2009-01-01 or more than ten minutes ahead are rejected.
        if (ref == null || !REF.matcher(ref).matches() || uuid == null || uuid.version() != 4
                || !TYPES.contains(type) || !PunishmentReasons.CATEGORIES.contains(category)
                || issuedAt < 1230768000000L || issuedAt > now + 600000L
                || expiresAt < 0 || (expiresAt > 0 && expiresAt <= issuedAt)) {
            return false;
        }
        JsonObject item = new JsonObject();
        item.addProperty("kind", "punishment");
        item.addProperty("ref", ref);
        item.addProperty("source", src);
        item.addProperty("uuid", uuid.toString());
        item.addProperty("type", type);
        item.addProperty("category", category);
        item.addProperty("issued_at", issuedAt);
        // A permanent punishment is sent with an explicit JSON null for expires_at.
        if (expiresAt == 0) {
            item.add("expires_at", null);
        } else {
            // Upper bound for expires_at
            item.addProperty("expires_at", Math.min(expiresAt, 9999999999999L));
        }
        item.addProperty("ip_ban", ipBan);
        // The key is source|ref, while revocations use revoked|source|ref. Since no source is
        // named "revoked", a revocation is never suppressed by its own punishment.
        return current.offer("punishment", src + "|" + ref, item);
    }

    /** Queues a revocation. A source/ref pair seen recently is ignored. */
    public static boolean revoked(String source, String ref, long revokedAt) {
        Runtime current = runtime;
        if (current == null || !current.collecting("punishment_revoked")) {
            return false;
        }
        String src = SOURCES.contains(source) ? source : "other";
        // Only a positive revocation time is accepted; the source was already mapped to a known
        // name.
        if (ref == null || !REF.matcher(ref).matches() || revokedAt <= 0) {
            return false;
        }
        JsonObject item = new JsonObject();
        item.addProperty("kind", "punishment_revoked");
        item.addProperty("ref", ref);
        item.addProperty("source", src);
        // Future revocation times are sent as the current time.
        item.addProperty("revoked_at", Math.min(revokedAt, clock.getAsLong()));
        return current.offer("punishment_revoked", "revoked|" + src + "|" + ref, item);
    }

    /**
     * {@code day} is the start of a UTC day in Unix milliseconds. Only complete days no more
     * than six days back are accepted.
     */
    public static boolean played(UUID uuid, long day, int minutes) {
        Runtime current = runtime;
        if (current == null || !current.collecting("playtime")) {
            return false;
        }
        long now = clock.getAsLong();
        long dayMillis = TimeUnit.DAYS.toMillis(1);
        // Example with now = D + 5h, D being today's UTC start: D is refused as incomplete, D-1d
        // to D-5d pass, and D-6d is refused because now - day is 6d5h.
        if (uuid == null || uuid.version() != 4 || minutes < 1 || minutes > 1440
                || day % dayMillis != 0 || day + dayMillis > now
                || now - day > TimeUnit.DAYS.toMillis(6)) {
            return false;
        }
        JsonObject item = new JsonObject();
        item.addProperty("kind", "playtime");
        item.addProperty("source", "plan");
        item.addProperty("uuid", uuid.toString());
        item.addProperty("day", day);
        item.addProperty("minutes", minutes);
        // Minutes are part of the key, so a corrected count for the same day is queued again,
        // while an identical report is ignored.
        return current.offer("playtime", "playtime|" + uuid + "|" + day + "|" + minutes, item);
    }

    /** True while the active uploads collect the kind: lets a sender skip its scan. */
    public static boolean collecting(String kind) {
        Runtime current = runtime;
        return current != null && current.collecting(kind);
    }

    /** Connected source plugins, counted per source. */
    private static final Map<String, Integer> CONNECTED = new TreeMap<>();

    /**
     * Counts per source, so a source connected twice stays listed until it is disconnected twice.
     */
    public static void connected(String source) {
        synchronized (CONNECTED) {
            CONNECTED.merge(source, 1, Integer::sum);
        }
    }

    /**
     * Returning null from the remapping removes the source once its count would reach zero.
     */
    public static void disconnected(String source) {
        synchronized (CONNECTED) {
            CONNECTED.computeIfPresent(source, (k, n) -> n > 1 ? n - 1 : null);
        }
    }

    /** Status detail: collected kinds, connected plugins and outcome counters. */
    public static String describe() {
        Runtime current = runtime;
        String connectors;
        synchronized (CONNECTED) {
            // TreeMap keeps the listed source names sorted.
            connectors = CONNECTED.isEmpty() ? "none" : String.join(",", CONNECTED.keySet());
        }
        if (current == null) {
            return "Player Intelligence contributions: off (Connection Guard Cloud is off); "
                    + "ban plugins: " + connectors;
        }
        // The PlanConnector detail is appended only when "plan" appears in the joined connector
        // list.
        String plan = connectors.contains("plan") ? "; " + PlanConnector.describe() : "";
        return current.describe(connectors) + plan;
    }

    /**
     * Coarse address classification through detector types. {@code UNKNOWN} means only: no
     * VPN, hosting or relay signal was available.
     */
    static String addressClass(DecisionObservation observation) {
        // A positive VPN check decides at once, before any source metadata is read.
        if (observation.getVpnCheck() == DecisionObservation.Check.POSITIVE) {
            return "VPN";
        }
        boolean hosting = false;
        boolean relay = false;
        // Any source reporting VPN, PROXY or TOR ends the scan as VPN. Hosting and relay flags are
        // collected over all sources, and relay takes precedence over hosting.
        for (DecisionObservation.Source s : observation.getSources()) {
            DetectionMetadata m = s.getObservation().getMetadata();
            if (m == null) {
                continue;
            }
            Map<DetectionMetadata.Type, Boolean> types = m.getTypes();
            if (Boolean.TRUE.equals(types.get(DetectionMetadata.Type.VPN))
                    || Boolean.TRUE.equals(types.get(DetectionMetadata.Type.PROXY))
                    || Boolean.TRUE.equals(types.get(DetectionMetadata.Type.TOR))) {
                return "VPN";
            }
            hosting |= Boolean.TRUE.equals(types.get(DetectionMetadata.Type.HOSTING));
            relay |= Boolean.TRUE.equals(types.get(DetectionMetadata.Type.RELAY));
        }
        return relay ? "RELAY" : hosting ? "HOSTING" : "UNKNOWN";
    }

    /**
     * Allows only a public IP literal. Private, link-local and special-purpose ranges are
     * refused.
     */
    static boolean publicAddress(String ip) {
        // Length 2 to 45 and the character set reject anything not shaped like an IP literal
        // before getByName; any parse failure yields false.
        if (ip == null || ip.length() < 2 || ip.length() > 45 || !ip.matches("[0-9a-fA-F:.]+")) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(ip);
            if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                    || address.isSiteLocalAddress() || address.isMulticastAddress()) {
                return false;
            }
            byte[] bytes = address.getAddress();
            // IPv4: first octet 0 or 240 and above is refused, and so is 100 with a second octet
            // of 64 to 127. E.g. 100.70.x.x gives 70 & 0xc0 = 0x40 and is refused, while
            // 100.200.x.x passes.
            if (bytes.length == 4) {
                int first = bytes[0] & 0xff;
                int second = bytes[1] & 0xff;
                return first != 0 && (first != 100 || (second & 0xc0) != 0x40) && first < 240;
            }
            // IPv6: only addresses whose first byte lies between 0x20 and 0x3f pass the second
            // test.
            return (bytes[0] & 0xfe) != 0xfc && (bytes[0] & 0xe0) == 0x20;
        } catch (IOException | RuntimeException invalid) {
            return false;
        }
    }

    /** Login observation waiting for the matching join, keyed by the trusted UUID. */
    private static final class Pending {
        /**
         * Null when the decision carried no valid name; joined then accepts any valid name.
         */
        final String name;
        final DecisionObservation.IdentityTrust trust;
        /**
         * Null unless the address was public and unclassified; the class is always present.
         */
        final String address;
        final String addressClass;
        /**
         * Decision time, compared against PENDING_MILLIS both in joined and in tick.
         */
        final long at;

        Pending(String name, DecisionObservation.IdentityTrust trust, String address,
                String addressClass, long at) {
            this.name = name;
            this.trust = trust;
            this.address = address;
            this.addressClass = addressClass;
            this.at = at;
        }
    }

    /** One serialized upload item with its accounted size. */
    private static final class Item {
        final String kind;
        final JsonObject json;
        final int bytes;
        /** Time the item was created. */
        final long at;

        Item(String kind, JsonObject json, long at) {
            this.kind = kind;
            this.json = json;
            // UTF-8 length of the JSON plus one for the separating comma. These sizes are summed
            // against batchBytes when a batch is built.
            bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8).length + 1;
            this.at = at;
        }
    }

    private static final class Batch {
        /**
         * Fixed per Batch, so every retry of the same batch carries the same batch_id.
         */
        final String id = batchId();
        final List<Item> items;
        /** Probe batch: its item comes from no queue. */
        final boolean probe;
        final long createdAt;
        /**
         * Incremented in tick on each send and checked against MAX_ATTEMPTS and the backoff shift
         * in retryLater.
         */
        int attempts;

        Batch(List<Item> items, boolean probe, long createdAt) {
            this.items = items;
            this.probe = probe;
            this.createdAt = createdAt;
        }
    }

    /** {@code b_} followed by 128 random bits. */
    static String batchId() {
        // 16 bytes encode to 22 URL-safe characters without padding.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return "b_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A revocation of the ref {@code probe}, sent to learn what Intel Cloud accepts. */
    static JsonObject probe(long now) {
        // Uses the revocation kind with the fixed ref "probe". The batch's probe flag keeps its
        // answer out of the accepted, rejected and dropped counters.
        JsonObject item = new JsonObject();
        item.addProperty("kind", "punishment_revoked");
        item.addProperty("ref", "probe");
        item.addProperty("source", "connectionguard");
        item.addProperty("revoked_at", now);
        return item;
    }

    /**
     * A live uploader. The internal lock is not held while sending; a single worker thread
     * runs the uploads.
     */
    static final class Runtime {
        private final Sink sink;
        private final Logger log;
        /**
         * One thread runs every tick, so sends never overlap and inflight has one writer outside
         * the lock.
         */
        private final ScheduledThreadPoolExecutor worker;
        /**
         * Guards every mutable field below. It is held for bookkeeping only, never across
         * sink.send.
         */
        private final Object lock = new Object();

        private boolean contribute;
        /**
         * Insertion order makes the first key the oldest, which pending evicts when full.
         */
        private final LinkedHashMap<UUID, Pending> pending = new LinkedHashMap<>();
        private final ArrayDeque<Item> queue = new ArrayDeque<>();
        /**
         * Access order is off, so a key seen again does not move; the oldest inserted key is
         * evicted first.
         */
        private final LinkedHashMap<String, Boolean> recent = new LinkedHashMap<String, Boolean>(64, 0.75f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > RECENT_MAX;
            }
        };
        /**
         * The batch being sent or awaiting retry. answer and retryLater compare it by identity to
         * detect that clear dropped the batch meanwhile.
         */
        private Batch inflight;
        /** Negotiated {@code accept_kinds}: {@code null} until known. */
        private Set<String> kinds;
        /** Reason (opted_out / agreement_required / not_linked / unavailable / outdated), while standing still. */
        private String paused;
        /**
         * Only meaningful while paused is set; "outdated" never sets it and is never left by time
         * alone.
         */
        private long pausedUntil;
        /** No send before this time after a failed attempt. */
        private long retryAt;
        /** Time of the last 200 answer. */
        private long stateAt;
        /**
         * Lowered on every 413 answer and never raised again within this Runtime.
         */
        private int batchBytes = BATCH_BYTES;
        /** An early follow-up tick is already scheduled. */
        private boolean kicked;

        /**
         * Status counters shown by describe; probe answers never change accepted, rejected or
         * dropped.
         */
        private long accepted;
        private long rejected;
        private long dropped;
        private long batches;
        private long failures;
        private String lastFailure;

        Runtime(Sink sink, boolean contribute, Logger log) {
            this.sink = sink;
            this.contribute = contribute;
            this.log = log;
            // A daemon thread does not keep the JVM running at shutdown.
            worker = new ScheduledThreadPoolExecutor(1, task -> {
                Thread thread = new Thread(task, "ConnectionGuard-intel-uploads");
                thread.setDaemon(true);
                return thread;
            });
            worker.setRemoveOnCancelPolicy(true);
            long delay = flushMillis;
            // Fixed delay, so each tick starts flushMillis after the previous one ends, even after
            // a slow send.
            worker.scheduleWithFixedDelay(this::tickSafely, delay, delay, TimeUnit.MILLISECONDS);
        }

        /**
         * State is cleared under the lock before shutdownNow. An answer still arriving then finds
         * inflight changed and is ignored.
         */
        void close() {
            synchronized (lock) {
                clear();
            }
            worker.shutdownNow();
            sink.close();
        }

        /**
         * Switching off clears held data but keeps the negotiated kinds and any pause.
         */
        void contribute(boolean on) {
            synchronized (lock) {
                contribute = on;
                if (!on) {
                    clear();
                }
            }
        }

        /** Drops everything and forgets the negotiated kinds, pause and backoff. */
        void dropAll() {
            synchronized (lock) {
                clear();
                kinds = null;
                stateAt = 0;
                paused = null;
                pausedUntil = 0;
                retryAt = 0;
            }
        }

        private void clear() {
            // Queued items and a non-probe in-flight batch are counted as dropped; pending entries
            // and dedupe keys are discarded without counting.
            dropped += queue.size() + (inflight != null && !inflight.probe ? inflight.items.size() : 0);
            queue.clear();
            pending.clear();
            recent.clear();
            inflight = null;
        }

        /**
         * With kinds still null, every kind counts as collected, so data gathered before the first
         * answer is filtered later by tick and answer.
         */
        boolean collecting(String kind) {
            synchronized (lock) {
                return contribute && paused == null && (kinds == null || kinds.contains(kind))
                        && sink.ready();
            }
        }

        /**
         * Removing first moves a re-decided UUID to the end, and eviction happens only when a new
         * key would exceed PENDING_MAX.
         */
        void pending(UUID uuid, Pending p) {
            synchronized (lock) {
                pending.remove(uuid);
                if (pending.size() >= PENDING_MAX) {
                    Iterator<UUID> it = pending.keySet().iterator();
                    it.next();
                    it.remove();
                }
                pending.put(uuid, p);
            }
        }

        /**
         * The entry is removed whatever follows, so one decision yields at most one observation.
         */
        void joined(UUID uuid, String name, Textures textures) {
            long now = clock.getAsLong();
            Pending p;
            synchronized (lock) {
                p = pending.remove(uuid);
            }
            // Refused when the decision is older than 60 seconds, the join name is invalid, or it
            // differs from the decided name ignoring case.
            if (p == null || now - p.at > PENDING_MILLIS || !NAME.matcher(name).matches()
                    || p.name != null && !p.name.equalsIgnoreCase(name)) {
                return;
            }
            JsonObject item = new JsonObject();
            item.addProperty("kind", "login_observation");
            item.addProperty("uuid", uuid.toString());
            item.addProperty("name", name);
            item.addProperty("at", now);
            item.addProperty("trust", p.trust.name());
            if (p.address != null) {
                item.addProperty("address", p.address);
            }
            item.addProperty("address_class", p.addressClass);
            if (textures != null) {
                JsonObject t = new JsonObject();
                t.addProperty("value", textures.value);
                t.addProperty("signature", textures.signature);
                item.add("textures", t);
            }
            // Plan learns of the observation only once it was queued.
            if (offer("login_observation", null, item)) {
                // Observations carry no dedupe key, so each confirmed join is queued.
                PlanConnector.observed(uuid, now);
            }
        }

        boolean offer(String kind, String dedupe, JsonObject json) {
            // The item and its size are computed outside the lock. The checks below are repeated
            // under it because the state may have changed since collecting.
            Item item = new Item(kind, json, clock.getAsLong());
            boolean full;
            synchronized (lock) {
                if (!contribute || paused != null || kinds != null && !kinds.contains(kind)) {
                    return false;
                }
                // A key is recorded only once the earlier checks pass, so an item refused while
                // paused can be offered again later.
                if (dedupe != null && recent.put(dedupe, Boolean.TRUE) != null) {
                    return false;
                }
                if (queue.size() >= QUEUE_MAX) {
                    queue.pollFirst();
                    dropped++;
                }
                queue.addLast(item);
                // A full batch waiting with nothing in flight schedules one early tick.
                full = queue.size() >= BATCH_ITEMS && !kicked && inflight == null;
                // kicked keeps at most one early tick scheduled; tick resets it on entry.
                if (full) {
                    kicked = true;
                }
            }
            if (full) {
                followUp();
            }
            return true;
        }

        /** Schedules an early tick on the same single worker thread. */
        private void followUp() {
            try {
                // RejectedExecutionException is caught silently.
                worker.schedule(this::tickSafely, followUpMillis, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                // The worker is already shut down.
            }
        }

        /** Cloud answers may be malformed, but the worker thread must not die. */
        private void tickSafely() {
            // On a runtime error or linkage error the in-flight batch is discarded and its items
            // are not queued again, so the next tick starts afresh.
            try {
                tick();
            } catch (RuntimeException | LinkageError failure) {
                synchronized (lock) {
                    failures++;
                    lastFailure = failure.getClass().getSimpleName();
                    inflight = null;
                }
            }
        }

        /** One upload step: sends the in-flight batch again or builds and sends the next one. */
        void tick() {
            long now = clock.getAsLong();
            Batch batch;
            synchronized (lock) {
                kicked = false;
                // Expired pending entries are purged even while contribution is off or paused.
                pending.values().removeIf(p -> now - p.at > PENDING_MILLIS);
                // "outdated" stops all sending; only dropAll or a new start clears it.
                if (!contribute || "outdated".equals(paused)) {
                    return;
                }
                // Losing the link drops all held data and the negotiated state, so kinds are asked
                // for again once the link is back.
                if (!sink.ready()) {
                    if (kinds != null || !queue.isEmpty() || inflight != null) {
                        dropAll();
                    }
                    return;
                }
                // Once a pause has run out, the code below sends a probe instead of queued data.
                if (now < retryAt || paused != null && now < pausedUntil) {
                    return;
                }
                if (inflight != null) {
                    // A retried batch is sent again unchanged, with the same id and items.
                    batch = inflight;
                } else if (kinds == null || paused != null
                        || queue.isEmpty() && now - stateAt > STATE_MAX_AGE) {
                    // Not negotiated, paused, or stale state with nothing queued: ask with a probe.
                    batch = new Batch(Collections.singletonList(
                            new Item("punishment_revoked", probe(now), now)), true, now);
                } else {
                    List<Item> items = new ArrayList<>();
                    // 64 bytes are reserved for the request envelope around the items.
                    int bytes = 64;
                    Iterator<Item> it = queue.iterator();
                    while (it.hasNext() && items.size() < BATCH_ITEMS) {
                        Item item = it.next();
                        if (!kinds.contains(item.kind)) {
                            // Kinds Intel Cloud no longer takes are dropped.
                            it.remove();
                            dropped++;
                            continue;
                        }
                        // The first item is always taken, so an item larger than the limit travels
                        // alone and a 413 answer then drops it.
                        if (!items.isEmpty() && bytes + item.bytes > batchBytes) {
                            break;
                        }
                        it.remove();
                        items.add(item);
                        bytes += item.bytes;
                    }
                    // Nothing is sent when every queued item was of a kind no longer accepted.
                    if (items.isEmpty()) {
                        return;
                    }
                    batch = new Batch(items, false, now);
                }
                // Set before the lock is released so that answer and retryLater can tell whether
                // clear ran during the send.
                inflight = batch;
                batch.attempts++;
            }
            // The request is built and sent outside the lock, so offers and collecting checks are
            // not blocked by the network.
            JsonObject request = new JsonObject();
            request.addProperty("protocol", 1);
            request.addProperty("batch_id", batch.id);
            JsonArray items = new JsonArray();
            for (Item item : batch.items) {
                items.add(item.json);
            }
            request.add("items", items);
            Reply reply;
            try {
                reply = sink.send(request);
            } catch (IOException unreachable) {
                // An unreachable cloud gives no retry hint, so only the attempt backoff applies.
                retryLater(batch, now, 0, "unreachable");
                return;
            }
            answer(batch, reply, now);
        }

        private void answer(Batch batch, Reply reply, long now) {
            JsonObject body = reply.body;
            int status = reply.status;
            // An absent or non-primitive error field becomes the empty string, which matches none
            // of the error checks below.
            String error = body != null && body.has("error") && body.get("error").isJsonPrimitive()
                    ? body.get("error").getAsString() : "";
            long retry = retryIn(body, reply.retryAfterMillis);
            // A 200 without the account state is retried like a failed send.
            if (status == 200 && (body == null || !body.has("enabled") || !body.get("enabled").isJsonPrimitive())) {
                retryLater(batch, now, retry, "invalid_answer");
                return;
            }
            // 404, or intel_unavailable with at least an hour to wait, counts as unavailable.
            boolean unavailable = status == 404 || error.equals("intel_unavailable")
                    && retry >= TimeUnit.HOURS.toMillis(1);
            if (status == 429 || status >= 500 && !unavailable) {
                retryLater(batch, now, retry, status == 429 ? "rate_limited" : "http_" + status);
                return;
            }
            boolean more = false;
            synchronized (lock) {
                // The batch was dropped meanwhile: ignore the answer.
                if (inflight != batch) {
                    return;
                }
                inflight = null;
                // Non-primitive entries in accept_kinds are skipped, and a missing list yields an
                // empty set, so nothing more is collected.
                if (status == 200) {
                    Set<String> taken = new HashSet<>();
                    JsonElement list = body.get("accept_kinds");
                    if (list != null && list.isJsonArray()) {
                        for (JsonElement k : list.getAsJsonArray()) {
                            if (k.isJsonPrimitive()) {
                                taken.add(k.getAsString());
                            }
                        }
                    }
                    batches++;
                    stateAt = now;
                    retryAt = 0;
                    if (!batch.probe) {
                        accepted += number(body, "accepted");
                        rejected += number(body, "rejected");
                    }
                    // The enabled field was checked above to be a primitive, so getAsBoolean reads
                    // it directly.
                    if (!body.get("enabled").getAsBoolean()) {
                        clear();
                        // Nothing is taken while the account is opted out.
                        kinds = Collections.emptySet();
                        // Without retry_in, ask again in an hour.
                        pause("opted_out", now,
                                retry > 0 ? retry : TimeUnit.HOURS.toMillis(1));
                        return;
                    }
                    // Queued items of kinds no longer accepted are removed and counted as dropped;
                    // pending logins go too if observations are not accepted.
                    kinds = Collections.unmodifiableSet(taken);
                    paused = null;
                    pausedUntil = 0;
                    queue.removeIf(queued -> {
                        if (kinds.contains(queued.kind)) {
                            return false;
                        }
                        dropped++;
                        return true;
                    });
                    if (!kinds.contains("login_observation")) {
                        pending.clear();
                    }
                    // Queued data left over schedules an early tick instead of waiting a full
                    // flush interval.
                    more = !queue.isEmpty();
                } else if (status == 401 || error.equals("not_linked") || error.equals("forbidden")) {
                    clear();
                    kinds = null;
                    // kinds is reset, so the next probe after a minute negotiates again.
                    pause("not_linked", now, NOT_LINKED_PAUSE);
                } else if (error.equals("agreement_required")) {
                    clear();
                    kinds = null;
                    // Example: retry_in of 30 minutes is capped to 10, none gives 10, and 2
                    // minutes gives 2.
                    pause("agreement_required", now,
                            Math.min(retry > 0 ? retry : AGREEMENT_PAUSE, AGREEMENT_PAUSE));
                } else if (status == 426 || error.equals("unsupported_protocol")) {
                    clear();
                    kinds = null;
                    // No pausedUntil is set: tick returns early on every run from now on.
                    paused = "outdated";
                    log.warning("Connection Guard: Intel Cloud no longer accepts this "
                            + "plugin's contributions; update Connection Guard to contribute again.");
                } else if (unavailable) {
                    clear();
                    kinds = null;
                    // Asked again after at most a day.
                    pause("unavailable", now,
                            Math.min(retry > 0 ? retry : TimeUnit.HOURS.toMillis(1), TimeUnit.DAYS.toMillis(1)));
                } else if (status == 413 && !batch.probe) {
                    if (batch.items.size() == 1) {
                        // A single item that is too large cannot be split, so it is discarded and
                        // counted.
                        dropped++;
                    } else {
                        // The items go back to the head of the queue in their original order.
                        List<Item> back = new ArrayList<>(batch.items);
                        Collections.reverse(back);
                        for (Item i : back) {
                            queue.addFirst(i);
                        }
                    }
                    // Halve the batch size limit, down to 16 KiB.
                    batchBytes = Math.max(16 * 1024, batchBytes / 2);
                    more = true;
                } else {
                    // Any other answer: count the failure and drop the batch.
                    failures++;
                    // The server's error string is preferred; otherwise the status, e.g. http_400.
                    lastFailure = error.isEmpty() ? "http_" + status : error;
                    if (!batch.probe) {
                        dropped += batch.items.size();
                    }
                }
            }
            if (more) {
                followUp();
            }
        }

        private void pause(String why, long now, long millis) {
            paused = why;
            // retryAt is cleared so that only pausedUntil gates the next probe.
            pausedUntil = now + millis;
            retryAt = 0;
        }

        private void retryLater(Batch batch, long now, long retry, String why) {
            synchronized (lock) {
                // The batch was already settled or dropped.
                if (inflight != batch) {
                    return;
                }
                failures++;
                lastFailure = why;
                // Give-up rule: 48 attempts or two days since the batch was built, counted from
                // the first send.
                if (batch.attempts >= MAX_ATTEMPTS || now - batch.createdAt > MAX_BATCH_AGE) {
                    // Give up on the batch.
                    inflight = null;
                    if (!batch.probe) {
                        dropped += batch.items.size();
                    }
                    return;
                }
                // Example: attempt 1 waits 30s, attempt 3 waits 120s, and attempt 6 would be 960s
                // but is capped at 900s; the shift stops at 10 to prevent overflow.
                long backoff = Math.min(MAX_BACKOFF, TimeUnit.SECONDS.toMillis(30) << Math.min(10, batch.attempts - 1));
                // A server hint longer than the backoff wins, e.g. retry 20 minutes against a
                // 4-minute backoff.
                retryAt = now + Math.max(retry, backoff);
            }
        }

        /** Non-negative counter from the answer, 0 when missing or not a number. */
        private static long number(JsonObject body, String key) {
            JsonElement e = body.get(key);
            // Negative counters from the answer are read as 0 so the totals never decrease.
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                    ? Math.max(0, e.getAsLong()) : 0;
        }

        /**
         * The body's {@code retry_in} seconds when within one day, otherwise the
         * {@code Retry-After} header, otherwise 0.
         */
        private static long retryIn(JsonObject body, long header) {
            JsonElement value = body == null ? null : body.get("retry_in");
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                long seconds = value.getAsLong();
                // Example: retry_in 120 gives 120000 ms, while 100000 seconds is out of range and
                // the Retry-After header is used instead.
                if (seconds > 0 && seconds <= 24 * 3600) {
                    return TimeUnit.SECONDS.toMillis(seconds);
                }
            }
            return header > 0 ? header : 0;
        }

        /** Status line with the uploads' state and counters. */
        String describe(String connectors) {
            synchronized (lock) {
                long now = clock.getAsLong();
                String state;
                if (!contribute) {
                    state = "off (cloud.contribute-player-intel: false)";
                } else if (!sink.ready()) {
                    state = "waiting for the cloud link (nothing is collected before)";
                } else if ("outdated".equals(paused)) {
                    state = "stopped (update Connection Guard)";
                } else if (paused != null && now < pausedUntil) {
                    // Remaining time is rounded up to whole seconds, e.g. 1500 ms shows as 2s.
                    state = "paused=" + paused + " for " + (pausedUntil - now + 999) / 1000 + "s";
                } else if (paused != null) {
                    state = "paused=" + paused + ", checking again";
                } else if (kinds == null) {
                    state = "asking Intel Cloud what it takes";
                } else {
                    state = "on kinds=" + (kinds.isEmpty() ? "none" : String.join(",", new TreeSet<>(kinds)));
                }
                return "Player Intelligence contributions: " + state
                        + " ban plugins: " + connectors
                        + " queued=" + queue.size()
                        + (inflight == null || inflight.probe ? "" : "+" + inflight.items.size())
                        + " accepted=" + accepted + " rejected=" + rejected
                        + " dropped=" + dropped + " batches=" + batches
                        + " failures=" + failures
                        + (lastFailure == null ? "" : " lastFailure=" + lastFailure);
            }
        }

        // Test hooks (package-private).
        int queuedForTest() {
            synchronized (lock) {
                return queue.size();
            }
        }

        int pendingForTest() {
            synchronized (lock) {
                return pending.size();
            }
        }

        Set<String> kindsForTest() {
            synchronized (lock) {
                // Returns the stored set itself, which is either null or unmodifiable.
                return kinds;
            }
        }

        String pausedForTest() {
            synchronized (lock) {
                return paused;
            }
        }

        /** Clears backoff and pause time: the next tick may send immediately. */
        void retryNowForTest() {
            synchronized (lock) {
                // Both gates are cleared; an "outdated" pause still blocks tick.
                retryAt = 0;
                pausedUntil = 0;
            }
        }
    }
}
