/*
 * The HTTP side shared by the detection sources: one OkHttp client with short timeouts, the base
 * URL of each outside service with its development override, and the mapping of a failed call to
 * a FailureReason. An override is read from a system property in the style of
 * Updates.PROPERTY_ENDPOINT and is accepted only as http://127.0.0.1:PORT/.
 */
package com.github.galvalia.connectionguard.core.lookup;

import com.github.galvalia.connectionguard.libs.okhttp3.HttpUrl;
import com.github.galvalia.connectionguard.libs.okhttp3.OkHttpClient;
import com.github.galvalia.connectionguard.libs.okhttp3.Request;
import com.github.galvalia.connectionguard.libs.okhttp3.Response;
import com.github.galvalia.connectionguard.libs.okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

public final class SourceHttp {

    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS).callTimeout(6, TimeUnit.SECONDS)
            .followRedirects(false).build();

    private SourceHttp() {
    }

    /** The service's base URL: the property's value when set, else the fallback. */
    public static HttpUrl base(String property, String fallback) {
        return base(property, System.getProperty(property), fallback);
    }

    /** The base URL from the property's value raw, checked, or the fallback when raw is unset. */
    public static HttpUrl base(String property, String raw, String fallback) {
        if (raw == null || raw.trim().isEmpty()) {
            return HttpUrl.get(fallback);
        }
        HttpUrl override = HttpUrl.parse(raw.trim());
        if (override == null || !override.scheme().equals("http") || !override.host().equals("127.0.0.1")) {
            throw new IllegalArgumentException(property + " must be http://127.0.0.1:PORT/.");
        }
        return override;
    }

    /** The body of a successful GET, at most max characters; anything else throws a Failure. */
    public static String get(HttpUrl url, int max) throws Failure {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).header("User-Agent", "ConnectionGuard").build()).execute()) {
            int code = response.code();
            if (code == 401 || code == 403) throw new Failure(FailureReason.AUTHENTICATION);
            if (code == 429) throw new Failure(FailureReason.RATE_LIMIT);
            ResponseBody body = response.body();
            if (code != 200 || body == null) throw new Failure(FailureReason.PROVIDER_ERROR);
            String text = body.string();
            if (text.length() > max) throw new Failure(FailureReason.INVALID_RESPONSE);
            return text;
        } catch (InterruptedIOException timeout) {
            throw new Failure(FailureReason.TIMEOUT);
        } catch (IOException network) {
            throw new Failure(FailureReason.NETWORK);
        }
    }

    /** A call that gave no usable answer, and why. */
    public static final class Failure extends Exception {
        public final FailureReason reason;

        public Failure(FailureReason reason) {
            super(reason.name(), null, false, false);
            this.reason = reason;
        }
    }
}
