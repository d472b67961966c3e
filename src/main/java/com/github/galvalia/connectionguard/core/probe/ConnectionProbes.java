/*
 * Measures each player's TCP state and ping times during login and reports whether a
 * TCP-terminating proxy seems to sit in front of the client; it never blocks a connection. A
 * connection moves through the calls in this order: handshake stores a timestamp by socket key,
 * preLogin turns it into a Pending entry with an optional TCP reading, and joined moves that entry
 * into a Probe keyed by player UUID. Each sample call adds a ping to that Probe, and the last
 * sample or left ends it through finish. finish writes a console line and, when a journal is
 * installed, a record that also carries the latest onDecision verdict for the address. expire
 * records attempts that never joined and bounds the shared maps.
 */
package com.github.galvalia.connectionguard.core.probe;

import com.github.galvalia.connectionguard.api.v1.DecisionObservation;
import com.github.galvalia.connectionguard.api.v1.DecisionObserver;
import com.github.galvalia.connectionguard.api.v1.DetectionMetadata;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonArray;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Connection probe: reads the TCP state of every player that logs in.
 *
 * <p>The peer's advertised segment size and the kernel's round-trip estimate are compared
 * with the client's ping replies; a ping floor well above the kernel RTT hints at a
 * TCP-terminating proxy. The probe only measures and reports, it never gates a connection.
 *
 * <p>With a {@link ProbeJournal} installed, each attempt is also written as a record with
 * hashed network, account and skin values, folded together with the plugin's own decision
 * for the address; with {@link ProbeCounts} active the records are additionally counted.
 */
public final class ConnectionProbes implements DecisionObserver {

    /** Most pings kept per probe. */
    public static final int MAX_PINGS = 12;

    /** How long a login or observation waits for its follow-up before it is forgotten. */
    static final long PENDING_MILLIS = 60_000L;

    /** How long a verdict stays removable from the verdict map once the map is full. */
    static final long VERDICT_MILLIS = 5 * 60_000L;

    /** Hard cap on tracked state, so a misbehaving caller can never grow this without bound. */
    private static final int MAX_PENDING = 10_000;

    /**
     * Segment-size class of the peer's MSS; IPv6 values are shifted by 20 to compare
     * them with the IPv4 values. {@link #TUNNEL} covers other values up to 1420 and
     * {@link #UNKNOWN} everything else.
     */
    public enum Mss {
        STANDARD,
        PPPOE,
        DS_LITE,
        WIREGUARD,
        TUNNEL,
        UNKNOWN
    }

    /** Identifiers the client reported about itself. */
    public static final class ClientInfo {
        /**
         * Any of these may be null; record clips the text values and hashes the skin URL, and
         * skips whichever are missing.
         */
        final String brand;
        final String locale;
        final String bedrockOs;
        final String skinUrl;

        public ClientInfo(final String brand, final String locale, final String bedrockOs, final String skinUrl) {
            this.brand = brand;
            this.locale = locale;
            this.bedrockOs = bedrockOs;
            this.skinUrl = skinUrl;
        }
    }

    /** Maps a peer MSS to its segment-size class. */
    public static Mss classify(final long peerMss, final boolean ipv6) {
        // The IPv6 shift makes an IPv6 MSS of 1440 count as 1460, so it is classified as STANDARD
        // like an IPv4 peer advertising 1460.
        final long adjusted = ipv6 ? peerMss + 20L : peerMss;
        // The check uses the raw value rather than the shifted one, so a zero or negative MSS is
        // always UNKNOWN, even for IPv6.
        if (peerMss <= 0L) {
            return Mss.UNKNOWN;
        }
        if (adjusted == 1460L) {
            return Mss.STANDARD;
        }
        if (adjusted == 1452L) {
            return Mss.PPPOE;
        }
        // DS_LITE is only chosen for IPv4. An IPv6 MSS of 1400 also shifts to 1420, but it falls
        // through to TUNNEL.
        if (adjusted == 1420L && !ipv6) {
            return Mss.DS_LITE;
        }
        if (adjusted == 1380L) {
            return Mss.WIREGUARD;
        }
        // Any other value up to 1420 is TUNNEL, such as 1400 on IPv4. Anything above 1420 that is
        // not 1452 or 1460 is UNKNOWN, such as 1500.
        return adjusted <= 1420L ? Mss.TUNNEL : Mss.UNKNOWN;
    }

    /** Everything one measurement concluded, kept together so the console line and the journal record agree. */
    public static final class Assessment {

        /** Classification of the segment size the peer advertised. */
        public final Mss mss;

        /** The segment size as the peer advertised it. */
        public final long peerMss;

        /** Smoothed kernel round trip of the sample. */
        public final double tcpRttMillis;

        /** Lowest ping seen during the probe window, -1 if none arrived. */
        public final long minPingMillis;

        /** How many pings actually arrived. */
        public final int pings;

        /** Whether a TCP-terminating proxy is suspected. */
        public final boolean proxySuspected;

        /** {@code ping_floor - kernel_rtt}, 0 without pings. */
        public final long gapMillis;

        /**
         * Only code in this package builds assessments, through assess and Probe.assessment. The
         * values are stored exactly as those methods computed them.
         */
        Assessment(final Mss mss, final long peerMss, final double tcpRttMillis,
                   final long minPingMillis, final long gapMillis,
                   final int pings, final boolean proxySuspected) {
            this.mss = mss;
            this.peerMss = peerMss;
            this.tcpRttMillis = tcpRttMillis;
            this.minPingMillis = minPingMillis;
            this.gapMillis = gapMillis;
            this.pings = pings;
            this.proxySuspected = proxySuspected;
        }

        /**
         * Builds the one-line console summary. For example, it produces "peerMSS=1420 (ds-lite)
         * tcpRTT=12.4ms minPing=45ms gap=33ms pings=2", with underscores in the class name turned
         * into hyphens. With no pings, "ping=pending" replaces the ping figures.
         */
        public String describe() {
            return "peerMSS=" + peerMss + " (" + mss.name().toLowerCase(Locale.ROOT).replace('_', '-') + ")"
                    + " tcpRTT=" + String.format(Locale.ROOT, "%.1f", tcpRttMillis) + "ms"
                    + (pings == 0 ? " ping=pending"
                    : " minPing=" + minPingMillis + "ms gap=" + gapMillis + "ms pings=" + pings)
                    + (proxySuspected ? " -> TCP-terminating proxy suspected" : "");
        }
    }

    /**
     * Compares kernel RTT and ping. {@code thresholdMillis} sets how far the lowest ping
     * must lie above the kernel RTT before a proxy is suspected.
     */
    public static Assessment assess(final TcpSample sample, final List<Long> pings,
                                    final boolean ipv6, final long thresholdMillis) {
        // Negative entries mark pings that did not arrive. They are skipped, so they count neither
        // towards the minimum nor towards the number of pings.
        long minPing = -1L;
        int arrived = 0;
        for (final long ping : pings) {
            if (ping < 0L) {
                continue;
            }
            arrived++;
            if (minPing < 0L || ping < minPing) {
                minPing = ping;
            }
        }
        // The gap is the ping floor minus the kernel RTT, rounded to whole milliseconds. For pings
        // [-1, 48, 45] and an RTT of 12.4, arrived is 2, minPing is 45 and the gap is round(32.6)
        // = 33. With a threshold of 30 this sets proxy to true.
        final long gap = minPing < 0L ? 0L : Math.round(minPing - sample.rttMillis());
        // At least two pings are needed before a gap counts.
        final boolean proxy = arrived >= 2 && gap >= thresholdMillis;
        // The MSS class comes from this sample. Probe.assessment replaces it with the class of the
        // login-time reading.
        return new Assessment(classify(sample.peerMss(), ipv6), sample.peerMss(),
                sample.rttMillis(), minPing, gap, arrived, proxy);
    }

    /**
     * Minimum gap in milliseconds between the ping floor and the kernel RTT before a proxy is
     * suspected; every assess call uses it.
     */
    private final long thresholdMillis;
    /**
     * Receives one console line per completed probe that had a TCP reading.
     */
    private final Consumer<String> log;

    /** Optional journal, {@code null} without one. */
    private final ProbeJournal journal;

    /** Runs PTR lookups off the login path; {@code null} when disabled. */
    private final ExecutorService reverseDns;

    /** Whether this instance is active regardless of the count aggregation. */
    private final boolean explicit;

    /**
     * When counts is non-null, counting is asked on every check, so count collection can turn on
     * or off while the server runs.
     */
    private final ProbeCounts counts;
    private final BooleanSupplier counting;

    /** Socket key -> time of the handshake. */
    private final Map<String, Long> handshakes = new ConcurrentHashMap<>();

    /** Socket key -> reading from the pre-login stage, waiting for the join. */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    /** In-flight probes, so samples can arrive after the join returned. */
    private final Map<UUID, Probe> probes = new ConcurrentHashMap<>();

    /** Latest decision observation by address; a later one overwrites an earlier one. */
    private final Map<InetAddress, Verdict> verdicts = new ConcurrentHashMap<>();

    /**
     * Filled with a zero counter for every Mss value in the constructor, so finish can call get
     * without a null check. After that the map is only read.
     */
    private final Map<Mss, AtomicLong> mssCounts = new EnumMap<>(Mss.class);
    private final AtomicLong measured = new AtomicLong();
    private final AtomicLong suspected = new AtomicLong();
    private final AtomicLong unavailable = new AtomicLong();

    /** Player came in through another TCP proxy, so the local TCP state belongs to that proxy. */
    private final AtomicLong behindProxy = new AtomicLong();

    /** Pre-login states that expired without a join. */
    private final AtomicLong neverJoined = new AtomicLong();

    /**
     * No journal, no reverse lookups and no count aggregation; the instance is explicitly active.
     */
    public ConnectionProbes(final long thresholdMillis, final Consumer<String> log) {
        this(thresholdMillis, log, null, false);
    }

    public ConnectionProbes(final long thresholdMillis, final Consumer<String> log,
                            final ProbeJournal journal, final boolean reverseLookup) {
        // Explicitly active with a supplier that never counts, so only the journal and the console
        // see the probes.
        this(thresholdMillis, log, journal, reverseLookup, true, null, () -> false);
    }

    /**
     * @param explicit  whether the probe is active on its own, independent of the counts
     * @param counts    count aggregation; {@code null} disables it
     * @param counting  whether the count aggregation currently collects
     */
    public ConnectionProbes(final long thresholdMillis, final Consumer<String> log,
                            final ProbeJournal journal, final boolean reverseLookup,
                            final boolean explicit, final ProbeCounts counts,
                            final BooleanSupplier counting) {
        this.thresholdMillis = thresholdMillis;
        this.log = log;
        this.journal = journal;
        this.explicit = explicit;
        this.counts = counts;
        this.counting = counting;
        // Two daemon threads with a queue of 256 tasks. With DiscardPolicy, a lookup that finds
        // the queue full is dropped without notice, and that probe's record then has no ptr field.
        this.reverseDns = reverseLookup
                ? new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
                        new ArrayBlockingQueue<>(256), work -> {
                    final Thread thread = new Thread(work, "ConnectionGuard-probe-rdns");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.DiscardPolicy())
                : null;
        // Every enum value needs a counter before finish runs, since finish increments the counter
        // for whatever class the reading produced.
        for (final Mss mss : Mss.values()) {
            mssCounts.put(mss, new AtomicLong());
        }
    }

    /** Whether any phase needs to run: either explicitly enabled or counting. */
    public boolean active() {
        // && binds tighter than ||, so this reads as explicit || (counts != null && counting).
        // When explicit is false, the instance is active only while counting collects.
        return explicit || counts != null && counting.getAsBoolean();
    }

    /** Whether records currently go to the count aggregation. */
    private boolean countingNow() {
        return counts != null && counting.getAsBoolean();
    }

    /** Records the decision for an address so later journal lines can carry it. */
    @Override
    public void onDecision(final DecisionObservation observation) {
        // While inactive, verdicts are not stored, so they cannot appear in later records.
        if (!active()) {
            return;
        }
        // The address is parsed as a literal only. A value that is not a literal is ignored rather
        // than resolved.
        final InetAddress address = literal(observation.getIp());
        if (address == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Stale verdicts are pruned only once the map reaches its cap. Below the cap, entries stay
        // until they are overwritten by a later decision for the same address.
        if (verdicts.size() >= MAX_PENDING) {
            verdicts.values().removeIf(verdict -> now - verdict.at > VERDICT_MILLIS);
        }
        // If pruning leaves the map still full, an address already present can still be updated,
        // but new addresses are dropped.
        if (verdicts.size() < MAX_PENDING || verdicts.containsKey(address)) {
            verdicts.put(address, new Verdict(observation, now));
        }
    }

    /** Remembers when the handshake for a socket happened; only with a journal. */
    public void handshake(final String socketKey) {
        // The handshake time only feeds the journal's handshake_to_login_ms field, so nothing is
        // stored without a journal.
        if (journal == null || !active()) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Same cap pattern as the verdicts. Entries older than PENDING_MILLIS are dropped only
        // when the map is full, and a new socket is skipped if the map stays full.
        if (handshakes.size() >= MAX_PENDING) {
            handshakes.values().removeIf(at -> now - at > PENDING_MILLIS);
        }
        if (handshakes.size() < MAX_PENDING) {
            handshakes.put(socketKey, now);
        }
    }

    /**
     * Picks up the handshake time and takes the pre-login measurement.
     *
     * @return the pre-login reading for the console, empty when probes are off
     */
    public Optional<TcpSample> preLogin(final String socketKey, final Object channel) {
        return preLogin(socketKey, null, channel, null, null);
    }

    public Optional<TcpSample> preLogin(final String socketKey, final InetAddress address,
                                        final Object channel, final Integer protocol,
                                        final String vhost) {
        if (!active()) {
            return Optional.empty();
        }
        // Running expiry here bounds the maps on every login, and it also journals any timed-out
        // pre-login entries.
        expire();
        final long now = System.currentTimeMillis();
        // The handshake entry is removed whatever happens next, so each handshake time is used at
        // most once.
        final Long handshake = handshakes.remove(socketKey);
        final Optional<TcpSample> sample = TcpSample.read(channel);
        // With the journal active, the entry is kept even without a TCP reading,
        // so its timing fields and address still reach the record.
        if (sample.isPresent() || journal != null && address != null) {
            // Past the cap, the entry is simply not kept. The later join then finds no Pending and
            // records no pre-login timing.
            if (pending.size() < MAX_PENDING) {
                pending.put(socketKey, new Pending(sample.orElse(null), address, now,
                        handshake == null ? null : now - handshake,
                        protocol, hostKind(vhost)));
            }
        }
        return sample;
    }

    /**
     * Starts the probe for a joined player. Behind another TCP proxy the local TCP state
     * belongs to that proxy, so no reading is taken.
     */
    public void joined(final UUID uuid, final String name, final String socketKey,
                       final boolean ipv6, final boolean behindTcpProxy, final Object channel) {
        joined(uuid, name, socketKey, null, ipv6, behindTcpProxy, channel);
    }

    public void joined(final UUID uuid, final String name, final String socketKey,
                       final InetAddress address, final boolean ipv6,
                       final boolean behindTcpProxy, final Object channel) {
        if (!active()) {
            return;
        }
        // The Pending entry is consumed here, so expire will not later record this socket as never
        // joined.
        final Pending before = pending.remove(socketKey);
        final Optional<TcpSample> sample = behindTcpProxy
                ? Optional.empty() : TcpSample.read(channel);
        if (behindTcpProxy) {
            behindProxy.incrementAndGet();
        } else if (!sample.isPresent()) {
            unavailable.incrementAndGet();
        }
        // Without a journal, a probe only makes sense with a reading.
        final boolean journaled = journal != null && address != null;
        if (!sample.isPresent() && !journaled) {
            return;
        }
        // The pre-login segment sizes take precedence over the live read whenever they exist.
        final TcpSample login = !sample.isPresent() ? null
                : before != null && before.sample != null ? before.sample : sample.get();
        // joinMillis measures from the pre-login stage to now. It is null when no Pending entry
        // existed, for example after the 60-second expiry.
        final Probe probe = new Probe(name, address, ipv6, behindTcpProxy, login, sample.orElse(null),
                before, before == null ? null : System.currentTimeMillis() - before.at);
        // A second join with the same UUID replaces the earlier probe, and that earlier probe is
        // never finished.
        probes.put(uuid, probe);
        if (journaled) {
            // The lookup result is written into the probe on a pool thread. If finish runs first,
            // the record goes out without ptr.
            lookUp(address, ptr -> probe.ptr = ptr);
        }
    }

    /** One ping landed; the latest TCP reading is refreshed along with it. */
    public void sample(final UUID uuid, final long pingMillis,
                       final Object channel, final boolean last) {
        sample(uuid, pingMillis, channel, last, null);
    }

    /** Ping sample, optionally with the client's identifiers. */
    public void sample(final UUID uuid, final long pingMillis,
                       final Object channel, final boolean last, final ClientInfo client) {
        // Pings for a player without an active probe, or after left removed it, are ignored.
        final Probe probe = probes.get(uuid);
        if (probe == null) {
            return;
        }
        // The lock is the probe's monitor, the same one Probe.assessment uses. This keeps pings
        // and latest consistent while another thread assesses them.
        synchronized (probe) {
            // After MAX_PINGS entries, further pings are dropped. The TCP refresh and the
            // end-of-window handling below still run.
            if (pingMillis >= 0L && probe.pings.size() < MAX_PINGS) {
                probe.pings.add(pingMillis);
            }
            // latest is refreshed only when the join produced a reading. Because of this, a probe
            // kept only for the journal never gains TCP figures later.
            if (probe.latest != null) {
                // A failed read leaves the last value in place.
                TcpSample.read(channel).ifPresent(sample -> probe.latest = sample);
            }
            if (client != null) {
                probe.client = client;
            }
            // The done flag makes sure finish runs once, whether the last sample or left arrives
            // first.
            if (!last || probe.done) {
                return;
            }
            probe.done = true;
        }
        // finish runs outside the lock. The probe stays in the map until left removes it, so
        // probing still returns true after the last sample.
        finish(uuid, probe, true);
    }

    /** Whether this player is still inside the probe window. */
    public boolean probing(final UUID uuid) {
        // True from the join until left, including the time after the last sample already finished
        // the probe.
        return probes.containsKey(uuid);
    }

    /** The window also ends when the client disconnects; the line is then written as incomplete. */
    public void left(final UUID uuid) {
        left(uuid, null);
    }

    /** @see #sample(UUID, long, Object, boolean, ClientInfo) */
    public void left(final UUID uuid, final ClientInfo client) {
        // Removing the probe first means later samples for this UUID find nothing.
        final Probe probe = probes.remove(uuid);
        if (probe == null) {
            return;
        }
        synchronized (probe) {
            // Already finished by the last sample; writing here would duplicate the line.
            if (probe.done) {
                return;
            }
            probe.done = true;
            // Client details from an earlier sample take precedence over those passed at
            // disconnect.
            if (client != null && probe.client == null) {
                probe.client = client;
            }
        }
        finish(uuid, probe, false);
    }

    /** Drops handshake and pre-login states whose follow-up never came. */
    public void expire() {
        expire(System.currentTimeMillis());
    }

    /** Clock injectable for tests. */
    void expire(final long now) {
        // Unlike the capped pruning in handshake, this always drops handshake times older than
        // PENDING_MILLIS.
        handshakes.values().removeIf(at -> now - at > PENDING_MILLIS);
        // Iterating a ConcurrentHashMap entry set is allowed while other threads add or remove
        // entries.
        for (final Map.Entry<String, Pending> entry : pending.entrySet()) {
            // The two-argument remove only succeeds if the entry is still the same Pending. Only
            // the thread that actually removed it writes the never-joined record, so a concurrent
            // join or expire cannot produce a duplicate.
            if (now - entry.getValue().at > PENDING_MILLIS
                    && pending.remove(entry.getKey(), entry.getValue())) {
                final Pending gone = entry.getValue();
                if (journal != null && gone.address != null && journal.ready()) {
                    // The attempt never joined; it is still recorded.
                    neverJoined.incrementAndGet();
                    // There is no UUID, join time, pings or assessment. The pre-login reading
                    // serves as both the login and the latest sample, and the record is marked
                    // incomplete.
                    keep(record(null, gone.address, gone, null, gone.sample, gone.sample,
                            Collections.emptyList(), null, null, null, false));
                }
            }
        }
    }

    private void finish(final UUID uuid, final Probe probe, final boolean complete) {
        // latest is non-null only when the join took a reading, and in that case login is non-null
        // too. Probe.assessment depends on this.
        final Assessment result = probe.latest == null ? null : probe.assessment(thresholdMillis);
        if (result != null) {
            // The counters and the console line only count probes whose window ended with the last
            // sample. Disconnects before that are journaled but not counted.
            if (complete) {
                measured.incrementAndGet();
                mssCounts.get(result.mss).incrementAndGet();
                if (result.proxySuspected) {
                    suspected.incrementAndGet();
                }
                log.accept("Connection probe " + probe.name + ": " + result.describe());
            }
        }
        // The journal record is written whether or not the probe completed and whether or not
        // there is a TCP reading.
        if (journal != null && probe.address != null && journal.ready()) {
            final List<Long> pings;
            // The ping list is copied under the probe lock, so a late sample cannot change it
            // while record iterates.
            synchronized (probe) {
                pings = new ArrayList<>(probe.pings);
            }
            final JsonObject line = record(uuid, probe.address, probe.before, probe.joinMillis,
                    probe.login, probe.latest, pings, result, probe.ptr, probe.client,
                    complete);
            // behind_tcp_proxy is added here rather than in record, so the never-joined records
            // from expire do not carry it.
            line.addProperty("behind_tcp_proxy", probe.behindProxy);
            keep(line);
        }
    }

    /** Into the local journal and, while counting, into the count aggregation. */
    private void keep(final JsonObject record) {
        // Always called with a journal present, since both callers check journal first.
        journal.write(record);
        if (countingNow()) {
            counts.add(record);
        }
    }

    /** The record for one attempt; network, account and skin only as hashes. */
    JsonObject record(final UUID uuid, final InetAddress address, final Pending before,
                      final Long joinMillis, final TcpSample login, final TcpSample latest,
                      final List<Long> pings, final Assessment result, final PtrClass ptr,
                      final ClientInfo client, final boolean complete) {
        // A 16-byte address is IPv6. The family decides both the MSS shift and the network prefix
        // width.
        final boolean ipv6 = address.getAddress().length == 16;
        final JsonObject out = new JsonObject();
        out.addProperty("v", 1);
        // Seconds, truncated to the minute.
        out.addProperty("t", System.currentTimeMillis() / 60_000L * 60L);
        out.addProperty("days_running", journal.daysRunning());
        out.addProperty("joined", uuid != null);
        out.addProperty("complete", complete);
        out.addProperty("family", ipv6 ? 6 : 4);
        out.addProperty("net", journal.hash("net", prefix(address)));
        if (uuid != null) {
            final String account = journal.hash("acct", uuid.toString());
            out.addProperty("acct", account);
            // The hashed account is passed to firstSeen, which the record stores as new_acct.
            out.addProperty("new_acct", journal.firstSeen(account));
        }
        if (login != null) {
            final JsonObject tcp = new JsonObject();
            tcp.addProperty("peer_mss", login.peerMss());
            // This uses the plain lower-cased enum name, so DS_LITE appears as "ds_lite" here and
            // as "ds-lite" in the console line.
            tcp.addProperty("mss_class", classify(login.peerMss(), ipv6).name().toLowerCase(Locale.ROOT));
            tcp.addProperty("timestamps", login.timestamps);
            tcp.addProperty("sack", login.sack);
            tcp.addProperty("peer_wscale", login.peerWscale);
            // login_rtt_ms is the RTT of the login reading, taken at pre-login or at the join.
            // rtt_ms is taken from the latest reading.
            tcp.addProperty("login_rtt_ms", round(login.rttMillis()));
            if (latest != null) {
                tcp.addProperty("rtt_ms", round(latest.rttMillis()));
                tcp.addProperty("rttvar_ms", round(latest.rttVarMicros / 1000.0));
            }
            out.add("tcp", tcp);
        }
        final JsonObject ping = new JsonObject();
        // The list is copied before filtering and sorting, so the caller's list is left unchanged.
        final List<Long> sorted = new ArrayList<>(pings);
        sorted.removeIf(value -> value < 0L);
        Collections.sort(sorted);
        ping.addProperty("n", sorted.size());
        if (!sorted.isEmpty()) {
            ping.addProperty("min_ms", sorted.get(0));
            // size/2 takes the upper middle value for an even count. Pings [30, 10, 20, 40] sort
            // to [10, 20, 30, 40], and the median is 30.
            ping.addProperty("median_ms", sorted.get(sorted.size() / 2));
        }
        // The gap and the verdict are only written when pings arrived. Otherwise the gap would be
        // the placeholder 0.
        if (result != null && result.pings > 0) {
            ping.addProperty("gap_ms", result.gapMillis);
            ping.addProperty("proxy_suspected", result.proxySuspected);
        }
        out.add("ping", ping);
        if (ptr != null) {
            out.addProperty("ptr", ptr.name().toLowerCase(Locale.ROOT));
        }
        final JsonObject c = new JsonObject();
        if (before != null) {
            // vhost holds the value from hostKind ("ip" or "name"), never the host itself.
            c.addProperty("protocol", before.protocol);
            c.addProperty("vhost", before.vhost);
            c.addProperty("handshake_to_login_ms", before.handshakeMillis);
        }
        // login_to_join_ms is added even when it is null, so every record has a client object.
        c.addProperty("login_to_join_ms", joinMillis);
        if (client != null) {
            c.addProperty("brand", clip(client.brand, 32));
            c.addProperty("locale", clip(client.locale, 16));
            c.addProperty("bedrock_os", clip(client.bedrockOs, 24));
            // Only a hash of the skin URL is recorded.
            if (client.skinUrl != null) {
                c.addProperty("skin", journal.hash("skin", client.skinUrl));
            }
        }
        out.add("client", c);
        // Only the latest verdict stored for this exact address is attached. Verdicts older than
        // VERDICT_MILLIS can still appear if the map never filled up.
        final Verdict verdict = verdicts.get(address);
        if (verdict != null) {
            out.add("verdict", verdict.json());
        }
        return out;
    }

    /**
     * Fire and forget: classifies the address's PTR name on the rDNS pool and hands the
     * result to {@code result} on that thread. Nothing happens without the pool or when
     * it rejects the task.
     */
    private void lookUp(final InetAddress address, final Consumer<PtrClass> result) {
        if (reverseDns == null) {
            return;
        }
        try {
            // getCanonicalHostName performs a reverse lookup that can block, so it runs on the
            // pool rather than on the join path.
            reverseDns.execute(() -> {
                // The address is rebuilt from its literal text before the lookup. If parsing
                // fails, result is never called and ptr stays null.
                final InetAddress fresh = literal(address.getHostAddress());
                if (fresh != null) {
                    result.accept(PtrClass.of(fresh.getCanonicalHostName(), fresh.getHostAddress()));
                }
            });
        } catch (final RejectedExecutionException gone) {
            // Shut down in the meantime.
        }
    }

    /** Rounds to one decimal place. */
    private static Double round(final double value) {
        // Returns one decimal place, for example 12.345 becomes 123.45 after scaling, rounds to
        // 123, and gives 12.3.
        return Math.round(value * 10.0) / 10.0;
    }

    /** Length cap and printable ASCII only, so client input stays bounded. */
    static String clip(final String value, final int max) {
        if (value == null) {
            return null;
        }
        // Each character outside space to tilde becomes '?', and then the text is cut to max
        // characters. For example, "Fabric\n" becomes "Fabric?".
        final String clean = value.replaceAll("[^\\x20-\\x7e]", "?");
        return clean.length() > max ? clean.substring(0, max) : clean;
    }

    /** Whether the handshake carried a name or a literal address. Never the name itself. */
    static String hostKind(final String host) {
        if (host == null || host.isEmpty()) {
            return null;
        }
        // One trailing dot is removed first, so "play.example.net." counts as a name. An input of
        // just "." leaves an empty string, which neither matches the digit pattern nor contains a
        // colon, so it is reported as "name".
        final String h = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        return h.matches("[0-9.]+") || h.contains(":") ? "ip" : "name";
    }

    /** The aggregation granularity: a whole IPv4 /24, for IPv6 the /48. */
    static String prefix(final InetAddress address) {
        final byte[] b = address.getAddress();
        final StringBuilder out = new StringBuilder();
        if (b.length == 4) {
            out.append(b[0] & 0xff).append('.').append(b[1] & 0xff).append('.')
                    .append(b[2] & 0xff).append(".0/24");
        } else {
            // The first three 16-bit groups are written in lowercase hex without leading zeros.
            // For example, 2001:0db8:0000:… becomes "2001:db8:0::/48".
            for (int i = 0; i < 6; i += 2) {
                out.append(Integer.toHexString((b[i] & 0xff) << 8 | (b[i + 1] & 0xff))).append(':');
            }
            out.append(":/48");
        }
        return out.toString();
    }

    /**
     * Parses literal addresses only; the character filter keeps
     * {@code InetAddress.getByName} from resolving a host name over the network.
     */
    static InetAddress literal(final String ip) {
        // Only hex digits, dots and colons are accepted, and at least one dot or colon is
        // required. This rejects a bare number such as "12345", as well as empty input.
        if (ip == null || ip.isEmpty() || !ip.matches("[0-9A-Fa-f:.]+")
                || !ip.matches(".*[.:].*")) {
            return null;
        }
        try {
            // A failed parse returns null, so every caller treats that address as absent.
            return InetAddress.getByName(ip);
        } catch (final UnknownHostException | SecurityException invalid) {
            return null;
        }
    }

    /** The most recent measurement for a player still in the window. */
    public Optional<Assessment> assessment(final UUID uuid) {
        // Returns empty both for unknown players and for probes that only exist for the journal.
        final Probe probe = probes.get(uuid);
        return probe == null || probe.latest == null
                ? Optional.empty() : Optional.of(probe.assessment(thresholdMillis));
    }

    public List<String> describe() {
        final List<String> lines = new ArrayList<>();
        final StringBuilder mss = new StringBuilder();
        // Only the classes that were seen are listed, in enum order because the map is an EnumMap.
        mssCounts.forEach((kind, count) -> {
            if (count.get() > 0) {
                mss.append(' ').append(kind.name().toLowerCase(Locale.ROOT))
                        .append('=').append(count.get());
            }
        });
        lines.add("Connection probe (experimental, observe only):"
                + " measured=" + measured.get()
                + " proxy-suspected=" + suspected.get()
                + " no-tcp-info=" + unavailable.get()
                + " behind-tcp-proxy=" + behindProxy.get()
                + " threshold=" + thresholdMillis + "ms");
        if (mss.length() > 0) {
            lines.add("Segment sizes:" + mss);
        }
        // The journal line only appears when the journal writes lines. It also shows how many
        // attempts expired without a join.
        if (journal != null && journal.writesLines()) {
            lines.add("Journal: " + journal.directory()
                    + " lines=" + journal.written()
                    + " dropped=" + journal.dropped()
                    + " never-joined=" + neverJoined.get()
                    + " (local only, kept " + ProbeJournal.RETENTION_DAYS + " days)");
        }
        if (counts != null) {
            lines.add("Counts for Connection Guard Intel: "
                    + (countingNow()
                            ? "on (signal values per verdict, sent every six hours; never a record, address or account)"
                            : "off (only linked servers that contribute network signals)"));
        }
        // Lists at most 20 players still in the window that have a reading, sorted by name. These
        // show live figures rather than final ones.
        probes.values().stream().filter(probe -> probe.latest != null)
                .sorted(Comparator.comparing(probe -> probe.name)).limit(20)
                .forEach(probe -> lines.add(probe.name + ": "
                        + probe.assessment(thresholdMillis).describe()));
        return lines;
    }

    public void close() {
        if (reverseDns != null) {
            // shutdownNow also interrupts lookups that are already running. Any probe whose lookup
            // is cut off keeps a null ptr.
            reverseDns.shutdownNow();
        }
        if (journal != null) {
            journal.close();
        }
    }

    /** What the pre-login stage saw, kept until the join narrows it down to one player. */
    static final class Pending {
        /**
         * null when the pre-login read failed but a journal wanted the entry kept for its timing
         * and address.
         */
        final TcpSample sample;
        final InetAddress address;
        /**
         * Wall-clock time of pre-login. expire compares it with PENDING_MILLIS, and joined uses it
         * for joinMillis.
         */
        final long at;
        /** Milliseconds from handshake to pre-login, {@code null} without a recorded handshake. */
        final Long handshakeMillis;
        final Integer protocol;
        /** {@code null} when the client announced no host. */
        final String vhost;

        Pending(final TcpSample sample, final InetAddress address, final long at,
                final Long handshakeMillis, final Integer protocol, final String vhost) {
            this.sample = sample;
            this.address = address;
            this.at = at;
            this.handshakeMillis = handshakeMillis;
            this.protocol = protocol;
            this.vhost = vhost;
        }
    }

    /**
     * One decision's observations as the journal preserves them: what each source said,
     * with which status, plus their structured metadata.
     */
    private static final class Verdict {
        final DecisionObservation observation;
        final long at;

        /**
         * at is the time the decision arrived. onDecision uses it to prune entries older than
         * VERDICT_MILLIS once the map is full.
         */
        Verdict(final DecisionObservation observation, final long at) {
            this.observation = observation;
            this.at = at;
        }

        JsonObject json() {
            final JsonObject out = new JsonObject();
            out.addProperty("phase", observation.getPhase().name());
            out.addProperty("outcome", observation.getOutcome().name());
            out.addProperty("reason", observation.getReason().name());
            out.addProperty("vpn", observation.getVpnCheck().name());
            out.addProperty("geo", observation.getGeoCheck().name());
            final JsonArray flags = new JsonArray();
            observation.getFlags().forEach(flag -> flags.add(flag.name()));
            out.add("flags", flags);
            final JsonArray sources = new JsonArray();
            // Each source records only its own status and types. The ASN and country are taken
            // once for the whole decision.
            Long asn = null;
            String country = null;
            for (final DecisionObservation.Source source : observation.getSources()) {
                final JsonObject s = new JsonObject();
                s.addProperty("id", source.getId());
                s.addProperty("status", source.getObservation().getStatus().name());
                final DetectionMetadata meta = source.getObservation().getMetadata();
                if (meta != null) {
                    final JsonArray types = new JsonArray();
                    if (meta.getTypes() != null) {
                        // Only types mapped to TRUE are listed. A source with none gets no types
                        // array.
                        meta.getTypes().forEach((type, on) -> {
                            if (Boolean.TRUE.equals(on)) {
                                types.add(type.name());
                            }
                        });
                    }
                    if (types.size() > 0) {
                        s.add("types", types);
                    }
                    // Sources are checked in order, and each field keeps the first non-null value.
                    // A later source cannot replace it.
                    if (asn == null) {
                        asn = meta.getAsn();
                    }
                    if (country == null) {
                        country = meta.getCountry();
                    }
                }
                sources.add(s);
            }
            out.add("sources", sources);
            // The first ASN and country any source reported.
            out.addProperty("asn", asn);
            out.addProperty("country", country);
            return out;
        }
    }

    /** Accumulates the readings between join and disconnect. Synchronized because samples arrive asynchronously. */
    private static final class Probe {
        /**
         * Name used for the console line and for sorting in describe.
         */
        final String name;
        /** {@code null} without an address for the journal; journal collection then skips it. */
        final InetAddress address;
        final boolean ipv6;
        final boolean behindProxy;
        /** Segment sizes as they stood at pre-login, or at the join without a pre-login reading. */
        final TcpSample login;
        final Pending before;
        /** Milliseconds from pre-login to join. */
        final Long joinMillis;
        /**
         * Guarded by the probe's monitor. It holds at most MAX_PINGS non-negative values.
         */
        final List<Long> pings = new ArrayList<>();
        /**
         * Guarded by the probe's monitor. It starts as the join-time reading and is only replaced
         * by later successful reads.
         */
        TcpSample latest;
        /**
         * Set under the lock by whichever of the last sample or left comes first, so finish runs
         * once.
         */
        boolean done;
        /** Set by the reverse lookup once it finishes. */
        volatile PtrClass ptr;
        /**
         * Written by sample and left, and read in finish outside the lock, hence volatile.
         */
        volatile ClientInfo client;

        Probe(final String name, final InetAddress address, final boolean ipv6,
              final boolean behindProxy, final TcpSample login, final TcpSample initial,
              final Pending before, final Long joinMillis) {
            this.name = name;
            this.address = address;
            this.ipv6= ipv6;
            this.behindProxy = behindProxy;
            this.login = login;
            this.latest = initial;
            this.before = before;
            this.joinMillis = joinMillis;
        }

        /** Uses the same lock as the sample updates. */
        synchronized Assessment assessment(final long thresholdMillis) {
            // This is called only when latest is non-null, which implies login is non-null as
            // well.
            final Assessment current = assess(latest, pings, ipv6, thresholdMillis);
            // RTT and ping figures come from the latest reading, while the MSS class comes from
            // the login reading. The MSS is judged on what the peer advertised at login.
            return new Assessment(classify(login.peerMss(), ipv6), login.peerMss(), current.tcpRttMillis,
                    current.minPingMillis, current.gapMillis, current.pings, current.proxySuspected);
        }
    }
}
