/*
 * Adapts the shared cloud HTTP client to the contribution upload sink. Each send reads the current
 * access from CloudSync, posts the payload to the contributions path and copies the status, parsed
 * body and retry delay into the sink's own Reply.
 */
package com.github.galvalia.connectionguard.core.cloud;

import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;

import java.io.IOException;

final class IntelCloudContributionSink implements PlayerIntelUploads.Sink {

    private final IntelCloudHttp http = new IntelCloudHttp();

    @Override
    public boolean ready() {
        return CloudSync.intelAccess() != null;
    }

    @Override
    public PlayerIntelUploads.Reply send(JsonObject payload) throws IOException {
        CloudSync.IntelAccess access = CloudSync.intelAccess();
        // Access can vanish between ready and send. In that case a 401 reply with no body and no
        // delay is returned instead of an exception.
        if (access == null) return new PlayerIntelUploads.Reply(401, null, 0L);
        IntelCloudHttp.Reply reply = http.post(access, "/v1/intel/contributions", payload);
        return new PlayerIntelUploads.Reply(reply.status, reply.body, reply.retryAfterMillis);
    }

    @Override
    public void close() {
        http.close();
    }
}
