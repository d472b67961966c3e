/*
 * IP-API: one call gives an address's country and ISP for the geo lookup, and its proxy and
 * hosting flags for a VPN vote. A proxy votes positive; a network flagged only as hosting
 * follows the Intel hosting setting, as the snapshot's hosting networks do.
 */
package com.github.galvalia.connectionguard.core.geo;

import com.github.galvalia.connectionguard.core.local.IntelSettings;
import com.github.galvalia.connectionguard.core.lookup.DetectionDetails;
import com.github.galvalia.connectionguard.core.lookup.FailureReason;
import com.github.galvalia.connectionguard.core.lookup.GeoLookup;
import com.github.galvalia.connectionguard.core.lookup.ProviderVote;
import com.github.galvalia.connectionguard.core.lookup.SourceHttp;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonParser;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class IpApiSource {

    public static final String PROPERTY_ENDPOINT = "connectionguard.ipapi.endpoint";
    static final String HOST = "http://ip-api.com/";
    /**
     * Twenty-four hours, 86,400,000 ms; each vote's valid-until is the answer time plus this,
     * while the geo half carries no such bound here.
     */
    static final long VALID_MILLIS = 24L * 60 * 60 * 1000;

    /** One answer, seen as a geo lookup and as a vote. */
    public static final class Answer {
        public final GeoLookup geo;
        public final ProviderVote vote;

        public Answer(GeoLookup geo, ProviderVote vote) {
            this.geo = geo;
            this.vote = vote;
        }
    }

    private IpApiSource() {
    }

    /**
     * One request feeds both halves of the Answer, and every failure, whether transport, service
     * or parsing, comes back as a failed Answer rather than an exception.
     */
    public static Answer lookup(String ip, IntelSettings.Hosting hosting) {
        long started = System.currentTimeMillis();
        try {
            String body = SourceHttp.get(SourceHttp.base(PROPERTY_ENDPOINT, HOST).newBuilder()
                    .addPathSegment("json").addPathSegment(ip)
                    .addQueryParameter("fields", "status,message,countryCode,country,isp,proxy,hosting").build(), 4096);
            long now = System.currentTimeMillis();
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // A reply whose status is not "success" means the service answered without a verdict,
            // so it becomes NO_EVIDENCE, which DetectionEngine.record counts as a success.
            if (!"success".equals(json.get("status").getAsString())) {
                return failed(FailureReason.NO_EVIDENCE, now - started);
            }
            // countryCode and country are required: if either is missing, json.get gives null, the
            // call throws, and the catch below turns it into INVALID_RESPONSE; isp may be absent.
            GeoResult result = new GeoResult(json.get("countryCode").getAsString(), json.get("country").getAsString(),
                    json.has("isp") ? json.get("isp").getAsString() : null);
            // A flag that is absent reads as false.
            boolean proxy = json.has("proxy") && json.get("proxy").getAsBoolean();
            boolean host = json.has("hosting") && json.get("hosting").getAsBoolean();
            Map<DetectionDetails.Type, Boolean> types = new EnumMap<>(DetectionDetails.Type.class);
            if (proxy) types.put(DetectionDetails.Type.PROXY, true);
            if (host) types.put(DetectionDetails.Type.HOSTING, true);
            // For example, hosting without proxy under FLAG gives POSITIVE but not voting, so
            // failover moves on; under ALLOW it gives NEGATIVE, not voting; under BLOCK it gives
            // POSITIVE, voting. A proxy always votes POSITIVE.
            boolean hostingOnly = host && !proxy;
            ProviderVote.Status status = proxy || (host && hosting != IntelSettings.Hosting.ALLOW)
                    ? ProviderVote.Status.POSITIVE : ProviderVote.Status.NEGATIVE;
            // dataAsOf is null because this is a live answer.
            ProviderVote vote = new ProviderVote("ipapi", status, FailureReason.NONE,
                    new DetectionDetails(types, result.getIspName(), List.of(), null), now - started, null,
                    now + VALID_MILLIS, !hostingOnly || hosting == IntelSettings.Hosting.BLOCK);
            return new Answer(new GeoLookup(result, FailureReason.NONE, false, now - started, now), vote);
        } catch (SourceHttp.Failure failure) {
            return failed(failure.reason, System.currentTimeMillis() - started);
        } catch (RuntimeException invalid) {
            // Any other runtime error, such as malformed JSON or a field of the wrong type, counts
            // as an invalid response.
            return failed(FailureReason.INVALID_RESPONSE, System.currentTimeMillis() - started);
        }
    }

    public static Answer failed(FailureReason reason, long millis) {
        // Both halves carry the same reason and elapsed time.
        return new Answer(GeoLookup.failed(reason, millis), ProviderVote.unknown("ipapi", reason, millis));
    }
}
