/*
 * Blackbox: an API that answers Y when an address belongs to a VPN, proxy, Tor, hosting or cloud
 * network it lists, and N otherwise. It names no type, so a positive vote carries none.
 */
package com.github.galvalia.connectionguard.core.vpn;

import com.github.galvalia.connectionguard.core.lookup.FailureReason;
import com.github.galvalia.connectionguard.core.lookup.ProviderVote;
import com.github.galvalia.connectionguard.core.lookup.SourceHttp;

public final class BlackboxSource {

    public static final String PROPERTY_ENDPOINT = "connectionguard.blackbox.endpoint";
    static final String HOST = "https://blackbox.ipinfo.app/";
    static final long VALID_MILLIS = 24L * 60 * 60 * 1000;

    private BlackboxSource() {
    }

    public static ProviderVote lookup(String ip) {
        long started = System.currentTimeMillis();
        try {
            String answer = SourceHttp.get(SourceHttp.base(PROPERTY_ENDPOINT, HOST).newBuilder()
                    .addPathSegment("lookup").addPathSegment(ip).build(), 16).trim();
            long now = System.currentTimeMillis();
            if (!answer.equals("Y") && !answer.equals("N")) {
                return ProviderVote.unknown("blackbox", FailureReason.INVALID_RESPONSE, now - started);
            }
            return new ProviderVote("blackbox", answer.equals("Y") ? ProviderVote.Status.POSITIVE : ProviderVote.Status.NEGATIVE,
                    FailureReason.NONE, null, now - started, null, now + VALID_MILLIS, true);
        } catch (SourceHttp.Failure failure) {
            return ProviderVote.unknown("blackbox", failure.reason, System.currentTimeMillis() - started);
        }
    }
}
