/*
 * Checks results, often cached ones, against the time they are used. A vote whose validUntil has
 * passed stops counting: it becomes UNKNOWN with STALE_DATA and the status is decided again. A
 * geo result older than the geo cache lifetime is reported as stale.
 */
package com.github.galvalia.connectionguard.core.lookup;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.config.ProviderConfiguration;
import com.github.galvalia.connectionguard.core.vpn.VpnResult;

import java.util.ArrayList;
import java.util.List;

public final class LookupFreshness {

    private LookupFreshness() {
    }

    public static VpnResult vpn(VpnResult result, long now) {
        List<ProviderVote> votes = new ArrayList<>();
        boolean changed = false;
        for (ProviderVote vote : result.getVotes()) {
            if (vote.getStatus() != ProviderVote.Status.UNKNOWN && vote.getValidUntil() > 0 && vote.getValidUntil() < now) {
                votes.add(new ProviderVote(vote.getProvider(), ProviderVote.Status.UNKNOWN, FailureReason.STALE_DATA,
                        vote.getDetails(), vote.getDurationMillis(), vote.getSourceVersion(), vote.getValidUntil(), vote.isVoting()));
                changed = true;
            } else {
                votes.add(vote);
            }
        }
        if (!changed) {
            return result;
        }
        ProviderConfiguration draft = ConnectionGuard.getActiveDraft();
        return new VpnResult(VpnResult.decide(votes, draft == null || draft.failover, ConnectionGuard.getRequiredPositiveFlags()),
                votes, result.isFromCache(), result.getCachedOn());
    }

    public static GeoLookup geo(GeoLookup lookup, long now) {
        long limit = DetectionEngine.expiryMillis(ConnectionGuard.config(), "geo", 1440);
        if (lookup.getResult().isPresent() && lookup.getCachedOn() > 0 && now - lookup.getCachedOn() > limit) {
            return new GeoLookup(null, FailureReason.STALE_DATA, lookup.isCached(), lookup.getDurationMillis(), lookup.getCachedOn());
        }
        return lookup;
    }
}
