/*
 * Runs the link to the cloud dashboard. start configures Player Intelligence, reads the cloud
 * settings and keeps the server's identity, a random secret, in the data folder's cloud folder.
 * A daemon thread then says hello to the cloud with that secret: an unlinked server is answered
 * with the link URL an admin opens, a linked one with its network name. Each answer reaches the
 * attached CloudConsole, decides whether the bearer is handed to the player lookups and the
 * contribution uploads through intelAccess, and settles the network-signal default. When the link
 * ends, the uploads drop what they held. Linked servers that contribute network signals send the
 * drained probe counts every six hours and put them back when the send fails.
 */
package com.github.galvalia.connectionguard.core.cloud;

import com.github.galvalia.connectionguard.core.config.GuardSettings;
import com.github.galvalia.connectionguard.core.lookup.SourceHttp;
import com.github.galvalia.connectionguard.core.player.PlayerIntelSettings;
import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;
import com.github.galvalia.connectionguard.core.player.PlayerIntelligence;
import com.github.galvalia.connectionguard.core.probe.ProbeCounts;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonElement;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;

/** The cloud dashboard link: its state, its access for Intel Cloud, and its console notices. */
public final class CloudSync {

    /** Overrides the cloud's base URL; only http://127.0.0.1:PORT/ is accepted. */
    public static final String PROPERTY_ENDPOINT = "connectionguard.cloud.endpoint";
    /** Base URL of the cloud; its paths start with /v1/. */
    static final String CLOUD_HOST = "https://cloud.example/";
    /** Largest identity file read back. */
    static final int MAX_IDENTITY = 4096;
    /** Time between hellos while the server is not linked, or after a failed one. */
    static volatile long pollMillis = TimeUnit.SECONDS.toMillis(15);
    /** Time between hellos while linked, which notice a link that ended. */
    static volatile long linkedMillis = TimeUnit.MINUTES.toMillis(5);
    /** Network signals are sent this often. */
    static final long SIGNAL_MILLIS = TimeUnit.HOURS.toMillis(6);

    /** The connection probe's counts; kept across restarts of the link. */
    private static final ProbeCounts SIGNALS = new ProbeCounts();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The running link; null while the cloud is off or stopped. */
    private static volatile Link link;
    /** Why the cloud is off, for a console attached later; null while on or stopped. */
    private static volatile String offReason;
    private static volatile CloudConsole console;
    /** The uploads run from the first start with the cloud on until stop. */
    private static boolean uploads;

    private CloudSync() {
    }

    /** What the doctor shows about the link. */
    public static final class Status {
        public final boolean on;
        public final boolean linked;
        /** Null while unlinked, or for a network without a name. */
        public final String networkName;
        /** The last failed exchange, cleared by the next answer. */
        public final String lastError;

        Status(boolean on, boolean linked, String networkName, String lastError) {
            this.on = on;
            this.linked = linked;
            this.networkName = networkName;
            this.lastError = lastError;
        }
    }

    /** Where and as whom Intel Cloud requests are sent. */
    public static final class IntelAccess {
        /** Base URL without a trailing slash; request paths are appended. */
        final String endpoint;
        final String userAgent;
        /** The complete Authorization header value. */
        final String bearer;

        IntelAccess(String endpoint, String userAgent, String bearer) {
            this.endpoint = endpoint;
            this.userAgent = userAgent;
            this.bearer = bearer;
        }
    }

    /**
     * Starts Player Intelligence and, when cloud.enabled, the link and the uploads; a running
     * link is stopped first.
     */
    public static synchronized void start(Path dataFolder, Function<String, Object> config, Logger logger,
                                          String pluginVersion) {
        // The old link is closed first, so only the new link goes on saying hello.
        halt();
        try {
            PlayerIntelligence.configure(new PlayerIntelSettings(config));
        } catch (IllegalArgumentException invalid) {
            logger.warning("Connection Guard: " + invalid.getMessage() + " Player Intelligence keeps its previous settings.");
        }
        String reason = null;
        URI endpoint = null;
        try {
            endpoint = endpoint(System.getProperty(PROPERTY_ENDPOINT));
        } catch (IllegalArgumentException rejected) {
            logger.warning("Connection Guard: " + rejected.getMessage());
            // A rejected override keeps the cloud off rather than falling back to the default host.
            reason = rejected.getMessage();
        }
        if (reason == null && !GuardSettings.bool(config, "cloud.enabled", true)) {
            reason = "cloud.enabled: false";
        }
        if (reason != null) {
            offReason = reason;
            CloudConsole target = console;
            if (target != null) target.off(reason);
            return;
        }
        Path folder = dataFolder.resolve("cloud");
        // An unset contribute-signals follows the saved default; a set one overrides it.
        Boolean signals = config.apply("cloud.contribute-signals") == null ? null
                : GuardSettings.bool(config, "cloud.contribute-signals", false);
        Link next = new Link(endpoint, folder, logger, pluginVersion, signals);
        link = next;
        CloudConsole target = console;
        if (target != null) target.on(endpoint.getHost());
        // Uploads collect nothing before the sink is ready, that is before the link. A reload
        // only applies the consent to the running uploader: what it holds was reported once.
        boolean contribute = GuardSettings.bool(config, "cloud.contribute-player-intel", true);
        if (uploads) {
            PlayerIntelUploads.configure(contribute);
        } else {
            PlayerIntelUploads.start(new IntelCloudContributionSink(), contribute, logger);
            uploads = true;
        }
        next.begin();
    }

    /** Stops the link, the uploads and Player Intelligence. */
    public static synchronized void stop() {
        halt();
        PlayerIntelUploads.stop();
        uploads = false;
        PlayerIntelligence.shutdown();
    }

    private static void halt() {
        // The field is cleared before close, so calls arriving meanwhile see the cloud as off.
        Link current = link;
        link = null;
        offReason = null;
        if (current != null) current.close();
    }

    /** The configured base URL, or the property's override. */
    static URI endpoint(String property) {
        return SourceHttp.base(PROPERTY_ENDPOINT, property, CLOUD_HOST).uri();
    }

    public static Status status() {
        Link current = link;
        if (current == null) return new Status(false, false, null, null);
        synchronized (current) {
            return new Status(true, current.linked, current.network, current.lastError);
        }
    }

    /** The cloud's base URL while the cloud is on. */
    public static Optional<URI> endpoint() {
        Link current = link;
        return current == null ? Optional.empty() : Optional.of(current.endpoint);
    }

    /** The access for Intel Cloud requests; null unless linked. */
    public static IntelAccess intelAccess() {
        Link current = link;
        if (current == null) return null;
        synchronized (current) {
            return current.linked ? current.access : null;
        }
    }

    /** Attaches the console and tells it the state known so far. */
    public static void setConsole(CloudConsole next) {
        console = next;
        if (next == null) return;
        Link current = link;
        if (current == null) {
            String reason = offReason;
            if (reason != null) next.off(reason);
            return;
        }
        next.on(current.endpoint.getHost());
        boolean linked;
        String network;
        String url;
        // Copied under the lock and told outside it, so a slow console never holds up the hellos.
        synchronized (current) {
            linked = current.linked;
            network = current.network;
            url = current.url;
        }
        if (linked) next.linked(network, false);
        else if (url != null) next.link(url);
    }

    /** The counts the connection probe adds to; what is counted is sent as network signals. */
    public static ProbeCounts probeCounts() {
        return SIGNALS;
    }

    /** Whether network signals are collected now: linked, and contributing them. */
    public static boolean signalsOn() {
        Link current = link;
        return current != null && current.signals();
    }

    /** One run of the link, from start to stop. */
    private static final class Link {
        final URI endpoint;
        final Logger log;
        final String version;
        /** cloud.contribute-signals, or null when unset. */
        final Boolean signalsSet;
        final CloudSignalDefaults defaults;
        final IntelCloudHttp http = new IntelCloudHttp();
        final ScheduledThreadPoolExecutor worker;
        final IntelAccess access;
        /** The identity was made on this start. */
        final boolean newIdentity;

        /** Guarded by this link's monitor. */
        boolean observed;
        boolean linked;
        String network;
        String url;
        String lastError;

        Link(URI endpoint, Path folder, Logger log, String version, Boolean signalsSet) {
            this.endpoint = endpoint;
            this.log = log;
            this.version = version;
            this.signalsSet = signalsSet;
            this.defaults = new CloudSignalDefaults(folder, log);
            defaults.load();
            Path file = folder.resolve("identity.json");
            String secret = null;
            try {
                secret = secret(CloudFiles.read(file, MAX_IDENTITY));
            } catch (IOException | RuntimeException unreadable) {
                log.warning("Connection Guard: the cloud identity could not be read (" + unreadable.getMessage()
                        + "); this server starts a new link.");
            }
            newIdentity = secret == null;
            if (newIdentity) {
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                secret = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                JsonObject json = new JsonObject();
                json.addProperty("secret", secret);
                try {
                    CloudFiles.write(file, CloudClient.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
                } catch (IOException failure) {
                    // The link still works until the next start, which will need a new one.
                    lastError = "identity not saved (" + failure.getMessage() + ")";
                }
            }
            String base = endpoint.toString();
            access = new IntelAccess(base.endsWith("/") ? base.substring(0, base.length() - 1) : base,
                    "ConnectionGuard/" + version, "Bearer " + secret);
            // One thread runs both the hellos and the signals, so the two never overlap.
            worker = new ScheduledThreadPoolExecutor(1, task -> {
                Thread thread = new Thread(task, "ConnectionGuard-cloud");
                thread.setDaemon(true);
                return thread;
            });
        }

        /** The saved secret, or null when there is none; malformed content throws. */
        static String secret(byte[] bytes) {
            if (bytes == null) return null;
            JsonObject json = CloudClient.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonObject.class);
            String secret = json.get("secret").getAsString();
            if (!secret.matches("[A-Za-z0-9_-]{32,128}")) throw new IllegalArgumentException("malformed secret");
            return secret;
        }

        void begin() {
            schedule(this::hello, 0);
            try {
                // The first send waits a full window; SIGNALS is static, so counts left by an
                // earlier link go out with this one.
                worker.scheduleWithFixedDelay(this::signalsSafely, SIGNAL_MILLIS, SIGNAL_MILLIS, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException stopped) {
                // Stopped meanwhile.
            }
        }

        void close() {
            worker.shutdownNow();
            http.close();
        }

        private void schedule(Runnable task, long delay) {
            try {
                worker.schedule(task, delay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException stopped) {
                // Stopped: nothing more is asked.
            }
        }

        synchronized boolean signals() {
            return linked && (signalsSet != null ? signalsSet : defaults.enabled());
        }

        /** One hello; schedules the next one. */
        private void hello() {
            long next;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("protocol", 1);
                body.addProperty("version", version);
                IntelCloudHttp.Reply reply = http.post(access, "/v1/hello", body);
                next = reply.status == 200 && reply.body != null ? answer(reply.body)
                        : failed("hello answered " + reply.status, reply.retryAfterMillis);
            } catch (IOException | RuntimeException unreachable) {
                // RuntimeException is caught too: the next hello is scheduled only below, so one
                // escaping would end the loop.
                next = failed("cloud unreachable (" + unreachable.getMessage() + ")", 0);
            }
            schedule(this::hello, next);
        }

        private long answer(JsonObject body) {
            // A missing or non-boolean linked reads as unlinked, which after a linked answer drops
            // what the uploads held.
            boolean nowLinked = body.has("linked") && body.get("linked").isJsonPrimitive()
                    && body.get("linked").getAsBoolean();
            String name = nowLinked ? text(body, "network") : null;
            String linkUrl = nowLinked ? null : text(body, "link");
            boolean first;
            boolean wasLinked;
            boolean changed;
            synchronized (this) {
                first = !observed;
                wasLinked = linked;
                // The console hears only changes; a linked server says hello every five minutes.
                changed = first || nowLinked != linked || !Objects.equals(name, network) || !Objects.equals(linkUrl, url);
                observed = true;
                linked = nowLinked;
                network = name;
                url = linkUrl;
                lastError = null;
            }
            // Linked now after an unlinked answer in this run: the admin has just opened the link.
            boolean justLinked = nowLinked && !wasLinked && !first;
            defaults.observe(nowLinked, newIdentity, justLinked);
            if (wasLinked && !nowLinked) {
                PlayerIntelUploads.unlinked();
                // Counts gathered under the ended link are dropped, not sent once a link returns.
                SIGNALS.clear();
            }
            CloudConsole target = console;
            if (changed && target != null) {
                if (nowLinked) target.linked(name, justLinked);
                else if (linkUrl != null) target.link(linkUrl);
            }
            return nowLinked ? linkedMillis : pollMillis;
        }

        private long failed(String error, long retryAfter) {
            synchronized (this) {
                lastError = error;
            }
            // Retry-After can only lengthen the wait, never bring it under the poll interval.
            return Math.max(pollMillis, retryAfter);
        }

        private void signalsSafely() {
            // Catches what sendSignals lets through, since a run that throws cancels the
            // fixed-delay schedule; a window drained before such a failure is lost.
            try {
                sendSignals();
            } catch (RuntimeException failure) {
                failed("signals not sent (" + failure.getMessage() + ")", 0);
            }
        }

        /** Sends the drained window; a failed send puts it back for the next window. */
        void sendSignals() {
            if (!signals()) return;
            JsonObject window = SIGNALS.drain();
            if (window == null) return;
            JsonObject body = new JsonObject();
            body.addProperty("protocol", 1);
            body.add("window", window);
            try {
                IntelCloudHttp.Reply reply = http.post(access, "/v1/signals", body);
                if (reply.status == 200) return;
                failed("signals answered " + reply.status, 0);
            } catch (IOException unreachable) {
                failed("cloud unreachable (" + unreachable.getMessage() + ")", 0);
            }
            SIGNALS.restore(window);
        }

        private static String text(JsonObject body, String key) {
            JsonElement value = body.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
        }
    }
}
