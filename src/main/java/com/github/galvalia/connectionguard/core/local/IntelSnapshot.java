/*
 * The Connection Guard Intel snapshot: classified networks (VPN, proxy, Tor, hosting, relay, with
 * operator and label) downloaded from the intel host at start and then once a day. A lookup finds
 * the most specific network holding the address. Data more than three days old is stale and
 * answers nothing.
 */
package com.github.galvalia.connectionguard.core.local;

import com.github.galvalia.connectionguard.core.identity.AddressBlock;
import com.github.galvalia.connectionguard.core.lookup.DetectionDetails;
import com.github.galvalia.connectionguard.core.lookup.FailureReason;
import com.github.galvalia.connectionguard.core.lookup.ProviderVote;
import com.github.galvalia.connectionguard.core.lookup.SourceHttp;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonElement;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class IntelSnapshot {

    public static final String PROPERTY_ENDPOINT = "connectionguard.intel.endpoint";
    static final String INTEL_HOST = "https://intel.example/";
    /**
     * Measured from the data's own as_of, not from the download, so data that arrives already old
     * turns stale sooner.
     */
    static final long STALE_AFTER = TimeUnit.DAYS.toMillis(3);
    /** A longer body fails the refresh as an invalid response, and the loaded data stays. */
    static final int MAX_CHARS = 16 * 1024 * 1024;

    /** Epoch milliseconds the loaded data was current; 0 when none is loaded. */
    public volatile long asOf;
    private volatile List<Network> networks = List.of();
    private volatile String lastError;

    /** Downloads the current snapshot; failures leave the loaded data in place. */
    public void refresh() {
        try {
            apply(SourceHttp.get(SourceHttp.base(PROPERTY_ENDPOINT, INTEL_HOST).resolve("intel/snapshot.json"), MAX_CHARS));
            lastError = null;
        } catch (SourceHttp.Failure failure) {
            lastError = failure.reason.name();
        } catch (RuntimeException invalid) {
            lastError = "invalid snapshot";
        }
    }

    private void apply(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        long time = Instant.parse(root.get("as_of").getAsString()).toEpochMilli();
        // The list is built in full before the swap, so one bad entry, such as an unknown type
        // name, rejects the whole download.
        List<Network> parsed = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("networks")) {
            JsonObject entry = element.getAsJsonObject();
            Map<DetectionDetails.Type, Boolean> types = new EnumMap<>(DetectionDetails.Type.class);
            for (JsonElement type : entry.getAsJsonArray("types")) {
                types.put(DetectionDetails.Type.valueOf(type.getAsString().toUpperCase(Locale.ROOT)), true);
            }
            parsed.add(new Network(entry.get("cidr").getAsString(), types,
                    entry.has("operator") ? entry.get("operator").getAsString() : null,
                    entry.has("label") ? List.of(DetectionDetails.Label.valueOf(entry.get("label").getAsString())) : List.of()));
        }
        // networks is written before asOf, so a reader that sees the new asOf also sees the new
        // networks.
        networks = List.copyOf(parsed);
        asOf = time;
    }

    public FailureReason readiness(long now) {
        return asOf == 0 ? FailureReason.NO_EVIDENCE : now - asOf > STALE_AFTER ? FailureReason.STALE_DATA : FailureReason.NONE;
    }

    /**
     * The snapshot's vote. A network flagged only as hosting follows the hosting setting: BLOCK
     * votes, FLAG reports it without voting, ALLOW counts it as clean. An address in no network
     * is clean.
     */
    public ProviderVote vote(String ip, IntelSettings.Hosting hosting, long now) {
        long started = System.nanoTime();
        FailureReason ready = readiness(now);
        if (ready != FailureReason.NONE) {
            return ProviderVote.unknown("connectionguard-intel", ready, 0L);
        }
        Network best = null;
        byte[] address = AddressBlock.bytes(ip);
        for (Network network : networks) {
            // The longest prefix wins, so a smaller block can reclassify part of a larger one; on
            // equal lengths the first listed stays.
            if (network.block.contains(address) && (best == null || network.block.bits > best.block.bits)) best = network;
        }
        long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
        String version = Instant.ofEpochMilli(asOf).toString();
        // The same bound as readiness, so a vote held in the VPN cache turns stale in
        // LookupFreshness when the data itself would.
        long validUntil = asOf + STALE_AFTER;
        if (best == null) {
            return new ProviderVote("connectionguard-intel", ProviderVote.Status.NEGATIVE, FailureReason.NONE,
                    new DetectionDetails(Map.of(), null, List.of(), asOf), millis, version, validUntil, true);
        }
        DetectionDetails details = new DetectionDetails(best.types, best.operator, best.labels, asOf);
        // allMatch is true for an empty type list, so a network listed without types follows the
        // hosting setting too.
        boolean hostingOnly = best.types.keySet().stream().allMatch(t -> t == DetectionDetails.Type.HOSTING);
        ProviderVote.Status status = hostingOnly && hosting == IntelSettings.Hosting.ALLOW
                ? ProviderVote.Status.NEGATIVE : ProviderVote.Status.POSITIVE;
        boolean voting = !hostingOnly || hosting == IntelSettings.Hosting.BLOCK;
        return new ProviderVote("connectionguard-intel", status, FailureReason.NONE, details, millis, version, validUntil, voting);
    }

    public String describe(long now) {
        return "Intel snapshot networks=" + networks.size() + " asOf=" + (asOf == 0 ? "none" : Instant.ofEpochMilli(asOf))
                + " readiness=" + readiness(now) + (lastError == null ? "" : " lastError=" + lastError);
    }

    private static final class Network {
        final AddressBlock block;
        final Map<DetectionDetails.Type, Boolean> types;
        final String operator;
        final List<DetectionDetails.Label> labels;

        Network(String cidr, Map<DetectionDetails.Type, Boolean> types, String operator, List<DetectionDetails.Label> labels) {
            this.block = AddressBlock.parse(cidr);
            this.types = types;
            this.operator = operator;
            this.labels = labels;
        }
    }
}
