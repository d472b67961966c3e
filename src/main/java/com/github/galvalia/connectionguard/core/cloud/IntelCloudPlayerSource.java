/*
 * Looks up player reports through the cloud. lookup checks the UUID batch, builds a protocol 1
 * request, posts it with its own IntelCloudHttp and passes the reply to answer. answer either
 * parses a 200 body through PlayerReport or throws PlayerIntelUnavailable with a kind and a pause
 * in milliseconds, so callers know how long to back off. retryIn prefers the body's retry_in over
 * the header delay.
 */
package com.github.galvalia.connectionguard.core.cloud;

import com.github.galvalia.connectionguard.core.player.PlayerIntelSource;
import com.github.galvalia.connectionguard.core.player.PlayerIntelUnavailable;
import com.github.galvalia.connectionguard.core.player.PlayerReport;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonArray;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonElement;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class IntelCloudPlayerSource implements PlayerIntelSource {

    static final long MAX_RESPONSE = 1024 * 1024;
    /**
     * These pauses are 60,000 ms and 600,000 ms.
     */
    private static final long NOT_LINKED_PAUSE = TimeUnit.MINUTES.toMillis(1);
    private static final long AGREEMENT_PAUSE = TimeUnit.MINUTES.toMillis(10);

    private final IntelCloudHttp http = new IntelCloudHttp();

    @Override
    public boolean ready() {
        return CloudSync.intelAccess() != null;
    }

    @Override
    public PlayerIntelSource.Result lookup(List<UUID> uuids, boolean detail) {
        CloudSync.IntelAccess access = CloudSync.intelAccess();
        if (access == null) throw new PlayerIntelUnavailable(PlayerIntelUnavailable.Kind.NOT_LINKED, NOT_LINKED_PAUSE);
        // Detail lookups allow at most 5 UUIDs and summary lookups at most 100. An empty list is
        // always rejected.
        int maxLookups = detail ? 5 : 100;
        if (uuids.isEmpty() || uuids.size() > maxLookups) throw new IllegalArgumentException("Invalid lookup size.");

        JsonObject body = new JsonObject();
        body.addProperty("protocol", 1);
        JsonArray list = new JsonArray();
        for (UUID uuid : uuids) list.add(uuid.toString());
        body.add("uuids", list);
        body.addProperty("detail", detail ? "full" : "summary");
        IntelCloudHttp.Reply reply;
        try {
            reply = http.post(access, "/v1/intel/lookup", body);
        } catch (IOException unreachable) {
            throw new PlayerIntelUnavailable(PlayerIntelUnavailable.Kind.FAILED, 0);
        }
        return answer(reply.status, reply.body, reply.retryAfterMillis, uuids, System.currentTimeMillis());
    }

    static PlayerIntelSource.Result answer(int status, JsonObject body, long headerRetryAfter,
                                           List<UUID> requested, long now) {
        // A missing or non-primitive error gives an empty string, which matches none of the codes
        // below.
        String error = body != null && body.has("error") && body.get("error").isJsonPrimitive()
            ? body.get("error").getAsString() : "";
        long retryAfter = retryIn(body, headerRetryAfter);
        // A 200 is parsed even if the body also carries an error field.
        if (status == 200) return PlayerReport.parse(body, requested, now);
        // The order of checks decides the kind: 401 or not_linked wins over every later case.
        if (status == 401 || error.equals("not_linked")) {
            throw new PlayerIntelUnavailable(PlayerIntelUnavailable.Kind.NOT_LINKED, NOT_LINKED_PAUSE);
        }
        if (error.equals("agreement_required")) {
            // For example, a 30 minute retry is capped to 10 minutes, a 2 minute retry stays 2
            // minutes, and no retry hint gives 10 minutes.
            throw new PlayerIntelUnavailable(PlayerIntelUnavailable.Kind.AGREEMENT_REQUIRED,
                Math.min(retryAfter > 0 ? retryAfter : AGREEMENT_PAUSE, AGREEMENT_PAUSE));
        }
        if (status == 426 || error.equals("unsupported_protocol")) {
            // Retry hints are ignored here; the pause is always one day.
            throw new PlayerIntelUnavailable(PlayerIntelUnavailable.Kind.OUTDATED, TimeUnit.DAYS.toMillis(1));
        }
        if (status == 429) {
            throw new PlayerIntelUnavailable(PlayerIntelUnavailable.Kind.RATE_LIMITED,
                retryAfter > 0 ? retryAfter : TimeUnit.SECONDS.toMillis(30));
        }
        if (status == 404 || error.equals("intel_unavailable")) {
            throw new PlayerIntelUnavailable(PlayerIntelUnavailable.Kind.UNAVAILABLE,
                retryAfter > 0 ? retryAfter : TimeUnit.HOURS.toMillis(1));
        }
        // For example, a 500 with no hints throws FAILED with a pause of 0.
        throw new PlayerIntelUnavailable(PlayerIntelUnavailable.Kind.FAILED, retryAfter > 0 ? retryAfter : 0);
    }

    private static long retryIn(JsonObject body, long headerRetryAfter) {
        JsonElement element = body == null ? null : body.get("retry_in");
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            long seconds = element.getAsLong();
            // Only 1 to 86,400 seconds is accepted, so 90 becomes 90,000 ms. Zero, negative or
            // over-a-day values fall back to the header.
            if (seconds > 0 && seconds <= TimeUnit.DAYS.toSeconds(1)) return TimeUnit.SECONDS.toMillis(seconds);
        }
        // The header value is already in milliseconds.
        return headerRetryAfter > 0 ? headerRetryAfter : 0;
    }

    @Override
    public void close() {
        http.close();
    }
}
