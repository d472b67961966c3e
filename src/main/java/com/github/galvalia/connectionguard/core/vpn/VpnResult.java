/*
 * The combined VPN verdict for one address: the votes of every source asked and the status they
 * add up to. decide holds the rule: under failover the first source that answers decides; under
 * consensus an address is flagged at threshold positive votes, clean once the unknown votes could
 * no longer reach it, and unknown otherwise. A Tor exit is flagged whatever the others say.
 */
package com.github.galvalia.connectionguard.core.vpn;

import com.github.galvalia.connectionguard.core.lookup.DetectionDetails;
import com.github.galvalia.connectionguard.core.lookup.ProviderVote;

import java.util.List;

public final class VpnResult {

    private final ProviderVote.Status status;
    private final List<ProviderVote> votes;
    private final boolean fromCache;
    private final long cachedOn;

    public VpnResult(ProviderVote.Status status, List<ProviderVote> votes, boolean fromCache, long cachedOn) {
        this.status = status;
        this.votes = List.copyOf(votes);
        this.fromCache = fromCache;
        this.cachedOn = cachedOn;
    }

    public static ProviderVote.Status decide(List<ProviderVote> votes, boolean failover, int threshold) {
        int positive = 0;
        int unknown = 0;
        ProviderVote.Status first = ProviderVote.Status.UNKNOWN;
        for (ProviderVote vote : votes) {
            if (vote.getStatus() == ProviderVote.Status.POSITIVE && vote.getDetails().flags(DetectionDetails.Type.TOR)) {
                return ProviderVote.Status.POSITIVE;
            }
            if (!vote.isVoting()) {
                continue;
            }
            if (vote.getStatus() == ProviderVote.Status.UNKNOWN) {
                unknown++;
            } else {
                if (first == ProviderVote.Status.UNKNOWN) first = vote.getStatus();
                if (vote.getStatus() == ProviderVote.Status.POSITIVE) positive++;
            }
        }
        if (failover) {
            return first;
        }
        if (positive >= threshold) {
            return ProviderVote.Status.POSITIVE;
        }
        boolean answered = votes.stream().anyMatch(v -> v.isVoting() && v.getStatus() == ProviderVote.Status.NEGATIVE);
        return answered && positive + unknown < threshold ? ProviderVote.Status.NEGATIVE : ProviderVote.Status.UNKNOWN;
    }

    public ProviderVote.Status getStatus() {
        return status;
    }

    public List<ProviderVote> getVotes() {
        return votes;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    /** Epoch milliseconds the result was stored in the cache; 0 when that is unknown. */
    public long getCachedOn() {
        return cachedOn;
    }

    /** The same result as it comes out of the cache. */
    public VpnResult cached() {
        return new VpnResult(status, votes, true, cachedOn);
    }
}
