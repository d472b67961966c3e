/*
 * Runs the lookups behind ConnectionGuard.getVpnResult and getGeoLookup. A VPN check asks the Tor
 * list first, then the configured sources in order: under failover it stops at the first that
 * answers, under consensus it asks all. API sources pass the daily budget and their health
 * first. Answers are cached per address; local addresses are never looked up. The Tor list and
 * the Intel snapshot refresh on a daemon timer.
 */
package com.github.galvalia.connectionguard.core.lookup;

import com.github.galvalia.connectionguard.core.cache.TieredCacheProvider;
import com.github.galvalia.connectionguard.core.config.GuardSettings;
import com.github.galvalia.connectionguard.core.config.ProviderConfiguration;
import com.github.galvalia.connectionguard.core.geo.IpApiSource;
import com.github.galvalia.connectionguard.core.local.IntelSnapshot;
import com.github.galvalia.connectionguard.core.vpn.BlackboxSource;
import com.github.galvalia.connectionguard.core.vpn.VpnResult;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class DetectionEngine {

    public final TieredCacheProvider cache = new TieredCacheProvider();
    public final TorExitList tor = new TorExitList();
    public final IntelSnapshot intel;
    public final ApiLookupBudget budget = new ApiLookupBudget();
    public final Map<String, ProviderHealth> health = new ConcurrentHashMap<>();
    /** Four threads bound the lookups running at once; more wait in the queue behind them. */
    private final ExecutorService lookups = Executors.newFixedThreadPool(4, daemon("ConnectionGuard lookup"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("ConnectionGuard refresh"));

    public DetectionEngine(IntelSnapshot intel) {
        this.intel = intel;
    }

    /** Starts the refreshes, each with a download now: Tor hourly, the snapshot daily. */
    public void start() {
        // Both refreshes share the one timer thread, so a slow Tor download delays the first
        // snapshot download.
        timer.scheduleWithFixedDelay(tor::refresh, 0, 1, TimeUnit.HOURS);
        timer.scheduleWithFixedDelay(intel::refresh, 0, 24, TimeUnit.HOURS);
    }

    public void stop() {
        timer.shutdownNow();
        // Lookups still queued are dropped without running, so their futures never complete.
        lookups.shutdownNow();
    }

    public CompletableFuture<VpnResult> vpn(String ip, ProviderConfiguration draft, boolean torLayer, Function<String, Object> config) {
        return CompletableFuture.supplyAsync(() -> vpnNow(ip, draft, torLayer, config), lookups);
    }

    public CompletableFuture<GeoLookup> geo(String ip, ProviderConfiguration draft, Function<String, Object> config) {
        return CompletableFuture.supplyAsync(() -> {
            if (local(ip)) return GeoLookup.failed(FailureReason.NO_EVIDENCE, 0L);
            return ipApi(ip, draft, config).geo;
        }, lookups);
    }

    VpnResult vpnNow(String ip, ProviderConfiguration draft, boolean torLayer, Function<String, Object> config) {
        long now = System.currentTimeMillis();
        if (local(ip)) {
            return new VpnResult(ProviderVote.Status.NEGATIVE, List.of(), false, 0L);
        }
        TieredCacheProvider.Entry hit = cache.get("vpn", ip, expiryMillis(config, "vpn", 60), now);
        if (hit != null) {
            return ((VpnResult) hit.value).cached();
        }
        List<ProviderVote> votes = new ArrayList<>();
        // A Tor exit decides the result on its own (VpnResult.decide), so no other source, and no
        // budget, is spent on it.
        ProviderVote torVote = torLayer ? tor.vote(ip) : null;
        if (torVote != null) {
            votes.add(torVote);
        } else {
            for (String key : draft.keys) {
                ProviderVote vote = key.equals("connectionguard-intel") ? intel.vote(ip, draft.intelSettings.hosting, now)
                        : key.equals("blackbox") ? api("blackbox", () -> BlackboxSource.lookup(ip))
                        : ipApi(ip, draft, config).vote;
                votes.add(vote);
                // Failover goes on past an UNKNOWN vote or one that does not count, such as hosting
                // under FLAG.
                if (draft.failover && vote.isVoting() && vote.getStatus() != ProviderVote.Status.UNKNOWN) break;
            }
        }
        ProviderVote.Status status = VpnResult.decide(votes, draft.failover, draft.failover ? 1 : draft.threshold);
        VpnResult result = new VpnResult(status, votes, false, now);
        // An UNKNOWN result is not cached, so the next login asks the sources again.
        if (status != ProviderVote.Status.UNKNOWN) {
            cache.put("vpn", ip, result, now);
        }
        return result;
    }

    private IpApiSource.Answer ipApi(String ip, ProviderConfiguration draft, Function<String, Object> config) {
        long now = System.currentTimeMillis();
        // The geo tier holds the whole answer, so one ip-api request serves both the country and
        // the VPN vote.
        TieredCacheProvider.Entry hit = cache.get("geo", ip, expiryMillis(config, "geo", 1440), now);
        if (hit != null) {
            return (IpApiSource.Answer) hit.value;
        }
        if (draft.localOnly) {
            return IpApiSource.failed(FailureReason.POLICY_SKIPPED, 0L);
        }
        ProviderHealth source = health.computeIfAbsent("ipapi", id -> new ProviderHealth());
        FailureReason refused = budget.reserve(source);
        if (refused != FailureReason.NONE) {
            return IpApiSource.failed(refused, 0L);
        }
        IpApiSource.Answer answer = IpApiSource.lookup(ip, draft.intelSettings.hosting);
        record(source, answer.vote.getReason());
        if (answer.geo.getResult().isPresent()) {
            cache.put("geo", ip, new IpApiSource.Answer(answer.geo.cachedCopy(), answer.vote), now);
        }
        return answer;
    }

    private ProviderVote api(String id, java.util.function.Supplier<ProviderVote> call) {
        ProviderHealth source = health.computeIfAbsent(id, key -> new ProviderHealth());
        FailureReason refused = budget.reserve(source);
        if (refused != FailureReason.NONE) {
            return ProviderVote.unknown(id, refused, 0L);
        }
        ProviderVote vote = call.get();
        record(source, vote.getReason());
        return vote;
    }

    private static void record(ProviderHealth source, FailureReason reason) {
        // NO_EVIDENCE means the source answered without a verdict, so it counts as a success and
        // never pauses the source.
        if (reason == FailureReason.NONE || reason == FailureReason.NO_EVIDENCE) {
            source.succeeded();
        } else {
            source.failed(reason, System.currentTimeMillis());
        }
    }

    static long expiryMillis(Function<String, Object> config, String kind, int fallback) {
        // Read on every lookup, so a reload's new expiration applies to entries already cached.
        // LookupFreshness.geo reads the geo age with the same 1440 default.
        return GuardSettings.integer(config, "provider.cache.expiration." + kind, fallback) * 60_000L;
    }

    /** Loopback, private, link-local and unspecified addresses, which no source can judge. */
    public static boolean local(String ip) {
        try {
            InetAddress address = InetAddress.getByName(com.github.galvalia.connectionguard.core.identity.Exemptions.normalize(ip));
            // isSiteLocalAddress covers only the old fec0::/10, so IPv6 unique local fc00::/7 is
            // tested by hand.
            return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                    || address.isAnyLocalAddress() || (address.getAddress().length == 16 && (address.getAddress()[0] & 0xfe) == 0xfc);
        } catch (UnknownHostException | IllegalArgumentException invalid) {
            return false;
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
