/*
 * The public Tor exit list, downloaded at start and then every hour. An address on it is a Tor
 * exit whatever the other sources say. state gives the doctor the count, the time of the last
 * successful download and whether the latest attempt failed.
 */
package com.github.galvalia.connectionguard.core.lookup;

import com.github.galvalia.connectionguard.core.identity.Exemptions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TorExitList {

    public static final String PROPERTY_ENDPOINT = "connectionguard.tor.endpoint";
    static final String HOST = "https://check.torproject.org/";

    private volatile Set<String> exits = Set.of();
    private volatile long loadedAt;
    private volatile boolean failed;

    public void refresh() {
        try {
            String body = SourceHttp.get(SourceHttp.base(PROPERTY_ENDPOINT, HOST).resolve("torbulkexitlist"), 8 * 1024 * 1024);
            Set<String> next = new HashSet<>();
            for (String line : body.split("\n")) {
                try {
                    if (!line.isBlank() && !line.startsWith("#")) next.add(Exemptions.normalize(line));
                } catch (IllegalArgumentException notAnAddress) {
                    // Lines that are no address are skipped.
                }
            }
            exits = Set.copyOf(next);
            loadedAt = System.currentTimeMillis();
            failed = false;
        } catch (SourceHttp.Failure | IllegalArgumentException failure) {
            failed = true;
        }
    }

    /** A Tor vote for a listed address, null otherwise. */
    public ProviderVote vote(String ip) {
        if (!exits.contains(ip)) {
            return null;
        }
        return new ProviderVote("tor", ProviderVote.Status.POSITIVE, FailureReason.NONE,
                new DetectionDetails(Map.of(DetectionDetails.Type.TOR, true), null, java.util.List.of(), loadedAt),
                0L, null, 0L, true);
    }

    /** {number of exits, epoch millis of the last download or 0, 1 when the latest attempt failed}. */
    public long[] state() {
        return new long[]{exits.size(), loadedAt, failed ? 1L : 0L};
    }
}
