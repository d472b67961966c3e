/*
 * Sends gzip-compressed JSON POSTs to the endpoint named in an IntelAccess and turns the response
 * into a Reply holding the status, parsed JSON body and Retry-After delay. Each instance owns its
 * own OkHttp client with short timeouts, redirects disabled and retries on connection failure.
 * close cancels calls, shuts down the client's executor and evicts pooled connections.
 */
package com.github.galvalia.connectionguard.core.cloud;

import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;
import com.github.galvalia.connectionguard.libs.okhttp3.MediaType;
import com.github.galvalia.connectionguard.libs.okhttp3.OkHttpClient;
import com.github.galvalia.connectionguard.libs.okhttp3.Request;
import com.github.galvalia.connectionguard.libs.okhttp3.RequestBody;
import com.github.galvalia.connectionguard.libs.okhttp3.Response;
import com.github.galvalia.connectionguard.libs.okhttp3.ResponseBody;
import com.github.galvalia.connectionguard.libs.okio.Buffer;
import com.github.galvalia.connectionguard.libs.okio.BufferedSink;
import com.github.galvalia.connectionguard.libs.okio.BufferedSource;
import com.github.galvalia.connectionguard.libs.okio.GzipSink;
import com.github.galvalia.connectionguard.libs.okio.Okio;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

final class IntelCloudHttp {

    /**
     * 1024 × 1024 = 1,048,576 bytes is the largest response body accepted.
     */
    static final long MAX_RESPONSE = 1024 * 1024;
    private static final MediaType JSON = MediaType.get("application/json");

    static final class Reply {
        final int status;
        final JsonObject body;
        final long retryAfterMillis;

        Reply(int status, JsonObject body, long retryAfterMillis) {
            this.status = status;
            this.body = body;
            this.retryAfterMillis = retryAfterMillis;
        }
    }

    private final OkHttpClient http = new OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(true)
        .build();

    Reply post(CloudSync.IntelAccess access, String path, JsonObject requestBody) throws IOException {
        Buffer compressed = new Buffer();
        // Closing the gzip sink writes the gzip trailer, so compressed must not be read until this
        // block ends.
        try (BufferedSink body = Okio.buffer(new GzipSink(compressed))) {
            body.writeUtf8(CloudClient.GSON.toJson(requestBody));
        }
        Request request = new Request.Builder()
            .url(access.endpoint + path)
            .header("User-Agent", access.userAgent)
            .header("Content-Encoding", "gzip")
            .header("Authorization", access.bearer)
            .post(RequestBody.create(compressed.readByteString(), JSON))
            .build();

        try (Response response = http.newCall(request).execute()) {
            JsonObject responseBody = null;
            ResponseBody body = response.body();
            if (body != null) {
                BufferedSource source = body.source();
                // Buffering one byte past the limit reveals an oversized response.
                if (source.request(MAX_RESPONSE + 1)) {
                    throw new IOException("Intel Cloud response too large.");
                }
                // At this point request returned false, so the source reached end of stream and
                // the buffer holds the entire body, at most 1,048,576 bytes.
                String text = source.getBuffer().readUtf8();
                try {
                    responseBody = CloudClient.GSON.fromJson(text, JsonObject.class);
                } catch (RuntimeException malformed) {
                    responseBody = null;
                }
            }
            long retryAfter = 0;
            String header = response.header("Retry-After");
            // Only 1 to 5 digit second counts are accepted, so "120" becomes 120,000 ms. Date
            // forms or longer values leave 0.
            if (header != null && header.matches("[0-9]{1,5}")) {
                retryAfter = TimeUnit.SECONDS.toMillis(Long.parseLong(header));
            }
            // Error statuses are returned, not thrown. Only transport failures and oversized
            // bodies raise IOException.
            return new Reply(response.code(), responseBody, retryAfter);
        }
    }

    void close() {
        http.dispatcher().cancelAll();
        http.dispatcher().executorService().shutdownNow();
        http.connectionPool().evictAll();
    }
}
