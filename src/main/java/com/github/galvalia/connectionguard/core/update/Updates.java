/*
 * Runs the plugin's update cycle: it fetches a signed release list, decides what to offer, stages
 * a verified jar for the platform installer, and keeps a backup for rollback. start() builds a
 * single instance, publishes it in the static current field and schedules periodic check() calls
 * on a one-thread daemon executor. The static command methods (status, checkNow, install, cancel,
 * rollback, auto, notes) read that instance and push slow work onto the same executor, so staging
 * and state changes run one after another. Persistent data lives in UpdateState and in files under
 * the data directory's "updates" folder: the cached list, its signature, downloads and backups.
 */
package com.github.galvalia.connectionguard.core.update;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.cloud.CloudSync;
import com.github.galvalia.connectionguard.core.messages.ChatWidth;
import com.github.galvalia.connectionguard.core.messages.Lines;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;
import com.github.galvalia.connectionguard.core.notice.ChatLine;
import com.github.galvalia.connectionguard.libs.okhttp3.HttpUrl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * Version checks, staged installation and rollback inside the plugin. Nothing is scheduled until
 * {@link #start(Platform)} is called.
 */
public final class Updates {

    public static final String PERMISSION_COMMAND = "connectionguard.command.update";
    public static final String PERMISSION_NOTIFY = "connectionguard.notify.update";
    public static final String PROPERTY_ENDPOINT = "connectionguard.updates.endpoint";
    /**
     * Only read when PROPERTY_ENDPOINT is set; it names a PEM file whose key replaces the pinned
     * trust.
     */
    public static final String PROPERTY_TRUST_KEY = "connectionguard.updates.trust-key";
    /**
     * Base URL used for the INTEL source; release paths are added to it as segments.
     */
    static final String INTEL_HOST = "https://intel.example/";
    /**
     * Release page base; command replies append "/tag/" plus a version to link one release.
     */
    static final String RELEASES_PAGE = "https://releases.example/releases";

    /**
     * Chooses the wording of staff notices; role() reports SERVER when nothing has been started.
     */
    public enum Role { SERVER, PROXY }

    /**
     * Host-side inputs passed once to start(); every field is read by the update instance for its
     * whole life.
     */
    public static final class Platform {
        final Path dataDir;
        /**
         * Config lookup by key; settle() treats a null result as an option the admin has not set
         * yet.
         */
        final Function<String, Object> config;
        /**
         * Stages, unstages and replaces jars; a null runningJar() from it turns installation into
         * a manual-download hint.
         */
        final UpdateInstaller installer;
        /**
         * Running version string as the host reports it; Version.running() may fail to parse it,
         * and then most comparisons are skipped.
         */
        final String running;
        final Role role;
        final Logger logger;

        public Platform(Path dataDir, Function<String, Object> config, UpdateInstaller installer,
                String running, Role role, Logger logger) {
            this.dataDir = dataDir;
            this.config = config;
            this.installer = installer;
            this.running = running;
            this.role = role;
            this.logger = logger;
        }
    }

    /** What the check currently offers, after withdrawal redirection. */
    public static final class Offer {
        /**
         * Version being offered; after a withdrawal redirect it is the replacement release, not
         * the newest one.
         */
        public final String version;
        public final String current;
        public final ReleaseIndex.Severity severity;
        public final boolean withdrawn;
        public final String withdrawnReason;
        public final int minJava;
        /**
         * True when the offered release's minJava exceeds javaVersion(); autoPrepare() then never
         * stages it.
         */
        public final boolean javaTooOld;

        public Offer(String version, String current, ReleaseIndex.Severity severity, boolean withdrawn,
                String withdrawnReason, int minJava, boolean javaTooOld) {
            this.version = version;
            this.current = current;
            this.severity = severity;
            this.withdrawn = withdrawn;
            this.withdrawnReason = withdrawnReason;
            this.minJava = minJava;
            this.javaTooOld = javaTooOld;
        }

        /**
         * A withdrawn running release always counts as urgent, so SECURITY auto mode installs its
         * replacement as well.
         */
        public boolean urgent() { return withdrawn || severity.urgent(); }
    }

    /** Result of settling after a JVM start. */
    public static final class Startup {
        public final String updatedFrom;     // version we came from, when a staged update was applied
        public final String notApplied;      // staged version that did not take, when it did not
        /**
         * Result of DuplicateJars.find() on the running jar, reported once at startup.
         */
        public final List<String> duplicates;
        /**
         * Up to four "key (default)" entries for options added by releases since updatedFrom that
         * the config does not set yet.
         */
        public final List<String> newOptions;
        public final Offer offer;            // only when notifications are enabled

        public Startup(String updatedFrom, String notApplied, List<String> duplicates,
                List<String> newOptions, Offer offer) {
            this.updatedFrom = updatedFrom;
            this.notApplied = notApplied;
            this.duplicates = duplicates;
            this.newOptions = newOptions;
            this.offer = offer;
        }
    }

    /** Localised, clickable staff hint. Notes and install are two separate buttons. */
    public static final class StaffNotice {
        /**
         * Version that was announced; the button texts below are resolved from the catalog when
         * the notice is built.
         */
        public final String version;
        public final String text;
        public final String hover;
        public final String notes;
        public final String notesHover;
        public final String install;
        public final String installHover;
        public final boolean urgent;

        /**
         * Resolves all four button labels up front, so lines() needs no catalog.
         */
        StaffNotice(MessageCatalog messages, String version, String text, String hover, boolean urgent) {
            this.version = version;
            this.text = text;
            this.hover = hover;
            this.urgent = urgent;
            this.notes = messages.text("update.staff-notes");
            this.notesHover = messages.text("update.staff-hover-notes");
            this.install = messages.text("update.staff-install");
            this.installHover = messages.text("update.staff-hover-install");
        }

        /** Inline when it fits, otherwise the text takes one row and the buttons the next. */
        public List<ChatLine> lines(boolean install) {
            // Urgent notices get a different colour prefix from normal ones.
            String colour = urgent ? "§e" : "§f";
            // The text is fitted to 320 minus the width of the mark prefix, so text plus mark
            // never exceeds the 320 budget used for the whole line.
            String shortened = colour + ChatWidth.fit(Lines.clean(text), ChatWidth.CHAT - ChatWidth.width("⛨ "));
            // When shortened, the full text joins the hover.
            String shownHover = shortened.endsWith(ChatWidth.ELLIPSIS) ? Lines.clean(text) + "\n" + hover : hover;
            // Kept without buttons so it can still be returned on its own if the buttons do not
            // fit.
            ChatLine.Builder inline = ChatLine.builder().mark().text(shortened, shownHover);
            // A second, throwaway builder is measured here because buttons() appends to the
            // builder it receives; measuring on inline would put the buttons on it twice.
            if (buttons(ChatLine.builder().mark().text(shortened, shownHover), install).width()
                    <= ChatWidth.CHAT) {
                return Collections.singletonList(buttons(inline, install).build());
            }
            // Two lines: the text row, then an indented row holding only the buttons.
            return Arrays.asList(inline.build(), buttons(ChatLine.builder().indent(), install).build());
        }

        /**
         * Appends the notes button and, when install is true, the install button that runs the
         * install subcommand.
         */
        private ChatLine.Builder buttons(ChatLine.Builder line, boolean install) {
            line.run(this.notes, notesHover, "cg update");
            return install ? line.run(this.install, installHover, "cg update install") : line;
        }
    }

    /**
     * The one active instance; swapped under the class lock in start, stop and shutdown, and read
     * without locking by the commands.
     */
    private static volatile Updates current;

    /**
     * First check 30 000 ms after start; package-visible and non-final so it can be changed before
     * start().
     */
    static long firstCheckMillis = 30_000L;
    /**
     * 12 × 60 × 60 000 = 43 200 000 ms, so later checks run twelve hours after the previous one
     * ends.
     */
    static long intervalMillis = 12L * 60L * 60_000L;

    private final Platform platform;
    private final Path dir;
    /**
     * Persisted state; check() locks on it while it compares and updates issued.
     */
    private final UpdateState state;
    private final Version running;
    private final ReleaseTrust trust;
    /**
     * Non-null only when the local endpoint property was accepted; it overrides every other
     * source.
     */
    private final HttpUrl override;
    private final ScheduledExecutorService executor;
    /**
     * Held by prepare() so a manual install and an automatic one never stage at the same time.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    private final Startup startup;
    private volatile UpdateSettings settings;
    /**
     * Last verified release list, from the disk cache or the latest check; null until one of them
     * succeeds.
     */
    private volatile ReleaseIndex index;
    private volatile UpdateConsole console;
    /**
     * Last version passed to console.available(), so each version is announced once per instance.
     */
    private volatile String announced;
    /**
     * Localised reason for the last failed check; cleared once a list downloads, verifies and
     * parses.
     */
    private volatile String lastProblem;

    /**
     * The order matters: state must be loaded before cached() compares against state.issued, and
     * index must be set before settle() uses it for new options and the offer.
     */
    private Updates(Platform platform, UpdateSettings settings, ReleaseTrust trust, HttpUrl override) {
        this.platform = platform;
        this.settings = settings;
        this.trust = trust;
        this.override = override;
        this.dir = platform.dataDir.resolve("updates");
        this.state = new UpdateState(dir);
        this.running = Version.running(platform.running);
        // A failed load is logged and the run continues with whatever the state holds.
        try {
            state.load();
        } catch (IOException e) {
            platform.logger.warning(text("update.console.state-reset"));
        }
        this.index = cached();
        this.startup = settle();
        // Created last because settle() never uses it; daemon threads keep the executor from
        // holding the JVM open.
        this.executor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "ConnectionGuard-updates");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Stops any previous instance before building the next one, so at most one scheduler runs.
     */
    public static void start(Platform platform) {
        stop();
        try {
            UpdateSettings parsed;
            try {
                // Invalid settings are not fatal: a warning is logged and a fallback of true,
                // STABLE and null is used.
                parsed = UpdateSettings.read(platform.config);
            } catch (IllegalArgumentException e) {
                platform.logger.warning(text("update.console.settings-invalid", sentence(e.getMessage())));
                parsed = new UpdateSettings(true, ReleaseIndex.Channel.STABLE, null);
            }
            HttpUrl override = null;
            ReleaseTrust trust = null;
            // The endpoint override is checked before anything is built; a rejected value throws
            // and ends in the catch below.
            String raw = System.getProperty(PROPERTY_ENDPOINT);
            if (raw != null && !raw.trim().isEmpty()) {
                override = HttpUrl.parse(raw.trim());
                if (override == null || !override.scheme().equals("http")
                        || !override.host().equals("127.0.0.1")) {
                    throw new IllegalArgumentException(PROPERTY_ENDPOINT + " must be http://127.0.0.1:PORT/.");
                }
                String key = System.getProperty(PROPERTY_TRUST_KEY);
                if (key != null) {
                    trust = ReleaseTrust.fromPem(new String(Files.readAllBytes(Paths.get(key)),
                            StandardCharsets.US_ASCII));
                }
                platform.logger.warning(text("update.console.development-host", override));
            }
            // Without an override key, release lists are verified against the pinned key.
            if (trust == null) trust = ReleaseTrust.pinned();
            Updates next = new Updates(platform, parsed, trust, override);
            // Published only after construction and settle() have finished, so commands never see
            // a half-built instance.
            synchronized (Updates.class) { current = next; }
            // Writes ConfigReference into the data directory, stamped with the running version.
            ConfigReference.write(platform.dataDir, platform.running);
            // Fixed delay, not fixed rate: the next check is timed from the end of the previous
            // one, so checks never overlap.
            next.executor.scheduleWithFixedDelay(() -> next.check(false, null), firstCheckMillis,
                    intervalMillis, TimeUnit.MILLISECONDS);
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure here is only logged.
            platform.logger.warning(text("update.console.unavailable", problem(e, null)));
        }
    }

    /**
     * Parses only; throws IllegalArgumentException for bad settings without touching the running
     * instance.
     */
    public static void validate(Function<String, Object> config) {
        UpdateSettings.read(config);
    }

    /**
     * Swaps in new settings on the live instance; a parse failure throws to the caller and leaves
     * the old settings in place.
     */
    public static void reload(Function<String, Object> config) {
        Updates updates = current;
        if (updates == null) return;
        updates.settings = UpdateSettings.read(config);
    }

    /**
     * The console receives the startup result computed in the constructor, so an attach after
     * start still reports it.
     */
    public static void attach(UpdateConsole presentation) {
        Updates updates = current;
        if (updates == null) return;
        updates.console = presentation;
        if (presentation != null) presentation.startup(updates.startup);
    }

    /**
     * Cancels the scheduled checks and drops the instance without touching staged files.
     */
    public static void stop() {
        Updates previous;
        synchronized (Updates.class) { previous = current; current = null; }
        if (previous != null) previous.executor.shutdownNow();
    }

    /**
     * Unlike stop(), this hands any staged jar to the installer for replacement at shutdown.
     */
    public static void shutdown() {
        Updates updates;
        synchronized (Updates.class) { updates = current; current = null; }
        if (updates == null) return;
        updates.executor.shutdownNow();
        // When replacing the jar fails, log everything needed to recover by hand.
        UpdateState.Staged staged = updates.state.staged;
        if (staged != null) {
            // The callback is given the jar path and logs the version, path and release link for
            // recovery by hand.
            updates.platform.installer.shutdown(staged.sha256, jar -> updates.platform.logger.warning(
                    text("update.console.replace-failed", staged.version, jar,
                            RELEASES_PAGE + "/tag/" + staged.version)));
        }
    }

    /** Applies or clears the remembered staged version. Never rolls back on its own. */
    private Startup settle() {
        String updatedFrom = null;
        String notApplied = null;
        UpdateState.Staged staged = state.staged;
        // Staged entries are always consumed here: an update counts as applied only when the
        // running version equals the staged one.
        if (staged != null && running != null) {
            if (running.toString().equals(staged.version)) {
                updatedFrom = staged.from;
            } else {
                notApplied = staged.version;
            }
            // Unstaging failures are ignored; the staged entry is dropped either way.
            try {
                platform.installer.unstage(staged.sha256);
            } catch (IOException ignored) {
            }
            state.staged = null;
        } else if (state.lastRun != null && running != null) {
            Version last = Version.running(state.lastRun);
            if (last != null && running.newerThan(last)) updatedFrom = state.lastRun;
        }
        // Recorded before saving so the next start compares against this run.
        if (running != null) state.lastRun = running.toString();
        save();

        // Example: releases between 1.2.0 and 1.3.0 adding keys a, b and a again, with a unset,
        // give ["a (default)"] once; the list is capped at four.
        List<String> options = new ArrayList<>();
        Version from = updatedFrom == null ? null : Version.running(updatedFrom);
        if (from != null && index != null && running != null) {
            for (ReleaseIndex.Release release : index.between(from, running)) {
                for (ReleaseIndex.ConfigChange change : release.config) {
                    if (platform.config.apply(change.key) == null
                            && !options.contains(change.key + " (" + change.defaultValue + ")")
                            && options.size() < 4) {
                        options.add(change.key + " (" + change.defaultValue + ")");
                    }
                }
            }
        }
        // Duplicate jars are looked up next to the installer's running jar.
        List<String> duplicates = DuplicateJars.find(platform.installer.runningJar());
        // The offer is only computed when notifications are on; Startup.offer is null otherwise.
        return new Startup(updatedFrom, notApplied, duplicates, options,
                settings.notify ? offer() : null);
    }

    /**
     * Loads the disk copy of the list, returning null for anything missing, oversized, unsigned,
     * unparsable or older than state.issued.
     */
    private ReleaseIndex cached() {
        try {
            Path json = dir.resolve("releases.json");
            Path sig = dir.resolve("releases.json.sig");
            // Symlinks are refused, and sizes are capped at 256 × 1024 = 262 144 bytes for the
            // list and 256 bytes for the signature, the same limits check() downloads with.
            if (!Files.isRegularFile(json, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isRegularFile(sig, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(json) > ReleaseIndex.MAX_BYTES || Files.size(sig) > 256L) return null;
            byte[] list = Files.readAllBytes(json);
            // verify() is expected to throw on a bad signature, which the catch turns into null.
            trust.verify(list, Files.readAllBytes(sig));
            ReleaseIndex parsed = ReleaseIndex.parse(list);
            // A cached list older than the remembered one is not used.
            return parsed.issued >= state.issued ? parsed : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Where a check fetches from; NONE means no automatic checks happen.
     */
    enum Source { INTEL, CLOUD, OVERRIDE, NONE }

    /** @param explicit whether a manual check may fall back to intel when no source is configured */
    private Source source(boolean explicit) {
        if (override != null) return Source.OVERRIDE;
        // Intel is used when the active draft enables it; it is checked before cloud sync, so it
        // wins when both are available.
        if (ConnectionGuard.getActiveDraft() != null && ConnectionGuard.getActiveDraft().intelSettings.enabled) {
            return Source.INTEL;
        }
        if (CloudSync.endpoint().isPresent()) return Source.CLOUD;
        // A manual check with nothing configured still tries the intel host; scheduled checks stay
        // off.
        return explicit ? Source.INTEL : Source.NONE;
    }

    /**
     * Maps a source to the directory that holds releases.json; null means no check.
     */
    private HttpUrl base(Source source) {
        switch (source) {
            case OVERRIDE: return override;
            case INTEL: return HttpUrl.parse(INTEL_HOST);
            case CLOUD: {
                URI endpoint = CloudSync.endpoint().orElse(null);
                // Non-https cloud endpoints give null, which check() reports as the check being
                // off.
                HttpUrl cloud = endpoint == null ? null : HttpUrl.get(endpoint);
                // The endpoint's path is replaced by "/v1/", so only its scheme, host and port are
                // kept.
                return cloud != null && cloud.scheme().equals("https")
                        ? cloud.newBuilder().encodedPath("/v1/").build() : null;
            }
            default: return null;
        }
    }

    /** One check, run on the update executor. */
    void check(boolean explicit, Consumer<String> reply) {
        String host = null;
        try {
            Source source = source(explicit);
            HttpUrl base = base(source);
            // With no base, a manual check gets a reply and a scheduled one stops without output.
            if (base == null) {
                if (reply != null) reply.accept(text("update.check-off"));
                return;
            }
            host = base.host();
            // The downloader is allowed the list host on top of its fixed download hosts.
            UpdateDownloader downloader = downloader(base.host());
            // Both files come from the same base; the list is capped at 262 144 bytes and the
            // signature at 256, so oversized responses never reach verify().
            byte[] list = downloader.small(base.newBuilder().addPathSegment("releases.json").build(), ReleaseIndex.MAX_BYTES);
            byte[] signature = downloader.small(base.newBuilder().addPathSegment("releases.json.sig").build(), 256);
            // The signature is verified before parsing, so unsigned bytes are never parsed.
            trust.verify(list, signature);
            ReleaseIndex parsed;
            try {
                parsed = ReleaseIndex.parse(list);
            } catch (IllegalArgumentException malformed) {
                throw new UpdateProblem("update.problem.list-invalid");
            }
            // Cleared before the freshness check, so a list that is too old sets lastProblem again
            // through the catch.
            lastProblem = null;
            // Locked so the issued comparison, the file writes and the state update happen as one
            // step.
            synchronized (state) {
                if (parsed.issued < state.issued) {
                    throw new UpdateProblem("update.problem.list-older");
                }
                // Equal issued values only rewrite the cache when nothing is in memory, e.g. after
                // a cache read failed at startup.
                if (parsed.issued > state.issued || index == null) {
                    Files.createDirectories(dir);
                    write(dir.resolve("releases.json"), list);
                    write(dir.resolve("releases.json.sig"), signature);
                    state.issued = parsed.issued;
                    index = parsed;
                    save();
                }
            }
            Offer offer = offer();
            // Manual checks answer with the full status and skip announcements and automatic
            // staging.
            if (reply != null) {
                describe(reply);
                return;
            }
            // Announced once per offered version; a later check with the same offer stays quiet.
            if (offer != null && settings.notify && !offer.version.equals(announced)) {
                announced = offer.version;
                UpdateConsole presentation = console;
                if (presentation != null) presentation.available(offer);
            }
            // Runs on every scheduled check, so an auto mode switched on later still stages the
            // pending offer.
            autoPrepare(offer);
        } catch (IOException | RuntimeException problem) {
            // Both IO and runtime failures become a sentence naming the host when it is known.
            lastProblem = problem(problem, host);
            if (reply != null) reply.accept(text("update.check-failed", lastProblem));
        }
    }

    /** Turns a failure into a localised sentence. */
    static String problem(Throwable problem, String host) {
        // Known problems carry their own message key and arguments.
        if (problem instanceof UpdateProblem) {
            UpdateProblem known = (UpdateProblem) problem;
            return text(known.key, known.args);
        }
        // Network failures name the host; with no host yet, a generic release-host wording is
        // used.
        String where = host == null || host.isEmpty() ? text("update.problem.release-host") : host;
        if (problem instanceof InterruptedIOException) {
            return text("update.problem.timeout", where);
        }
        if (problem instanceof UnknownHostException
                || problem instanceof ConnectException
                || problem instanceof NoRouteToHostException) {
            return text("update.problem.unreachable", where);
        }
        if (problem instanceof SSLException) {
            return text("update.problem.tls", where);
        }
        if (problem instanceof FileSystemException) {
            String file = ((FileSystemException) problem).getFile();
            // Falls back to the updates directory path when the exception names no file.
            return text("update.problem.file", file == null ? "plugins/ConnectionGuard/updates" : file);
        }
        // Example: an IllegalStateException with "Bad state." gives "IllegalStateException: Bad
        // state".
        String detail = problem.getMessage() == null ? "" : ": " + sentence(problem.getMessage());
        return text("update.problem.other", problem.getClass().getSimpleName() + detail);
    }

    /** Cleans a message and strips its trailing full stops. */
    static String sentence(String problem) {
        // Example: " Timed out.. " is trimmed and loses both stops, giving "Timed out".
        String clean = Lines.clean(problem).trim();
        while (clean.endsWith(".")) clean = clean.substring(0, clean.length() - 1).trim();
        return clean;
    }

    /**
     * A new downloader for each call, since the allowed host set depends on the list host.
     */
    private UpdateDownloader downloader(String listHost) {
        Set<String> hosts = new HashSet<>(UpdateDownloader.DOWNLOAD_HOSTS);
        hosts.add(listHost);
        // The second argument is true only when the local endpoint override is active.
        return new UpdateDownloader(hosts, override != null,
                "ConnectionGuard/" + platform.running + " (update check)");
    }

    /** The best offer for this installation, or null when nothing applies. */
    Offer offer() {
        // Reads index once, so a concurrent check swapping it cannot mix two lists.
        ReleaseIndex list = index;
        if (list == null || running == null) return null;
        Optional<ReleaseIndex.Release> mine = list.find(running);
        // A withdrawn running release is redirected before the normal newest-release logic.
        if (mine.isPresent() && mine.get().withdrawn()) {
            ReleaseIndex.Release withdrawn = mine.get();
            // The release's own replacement is preferred; if it is missing from the list, the
            // newest release on the channel is used.
            ReleaseIndex.Release instead = withdrawn.use == null ? null : list.find(withdrawn.use).orElse(null);
            // Falls back to the newest release on the configured channel.
            if (instead == null) instead = list.latest(settings.channel).orElse(null);
            // If the replacement is the running version itself, no withdrawal offer is made and
            // the normal path below runs.
            if (instead != null && !instead.version.equals(running)) {
                return new Offer(instead.version.toString(), running.toString(),
                        ReleaseIndex.Severity.CRITICAL, true, withdrawn.withdrawnReason(language()),
                        instead.minJava, instead.minJava > javaVersion());
            }
        }
        // Only newer releases are offered; a newer running build than the channel's latest gets no
        // offer.
        ReleaseIndex.Release latest = list.latest(settings.channel).orElse(null);
        if (latest != null && latest.version.newerThan(running)) {
            ReleaseIndex.Severity severity = ReleaseIndex.Severity.NORMAL;
            // The reported severity is the highest by ordinal among the releases between running
            // and latest, so a security fix in a skipped release still shows.
            for (ReleaseIndex.Release between : list.between(running, latest.version)) {
                if (between.severity.ordinal() > severity.ordinal()) severity = between.severity;
            }
            return new Offer(latest.version.toString(), running.toString(), severity, false, null,
                    latest.minJava, latest.minJava > javaVersion());
        }
        return null; // already on the newest release of the channel
    }

    // ---- automatic installation ----

    private void autoPrepare(Offer offer) {
        // Nothing is staged for a missing offer, an offer needing a newer Java, or an installation
        // without a replaceable jar.
        if (offer == null || offer.javaTooOld || platform.installer.runningJar() == null) return;
        UpdateState.Auto auto = effectiveAuto();
        if (auto == UpdateState.Auto.OFF) return;
        // SECURITY mode only stages urgent offers, withdrawals included.
        if (auto == UpdateState.Auto.SECURITY && !offer.urgent()) return;
        UpdateState.Staged staged = state.staged;
        // Skips downloading again when the offered version is already staged.
        if (staged != null && staged.version.equals(offer.version)) return; // already waiting
        String problem = prepare(offer.version);
        if (problem == null) {
            UpdateConsole presentation = console;
            if (presentation != null) presentation.prepared(offer.version, platform.installer.mechanism());
        } else {
            platform.logger.warning(problem);
        }
    }

    /**
     * Config setting wins when present; otherwise the value stored by the auto command; OFF when
     * neither exists.
     */
    UpdateState.Auto effectiveAuto() {
        UpdateSettings s = settings;
        if (s.auto != null) return s.auto; // config governs and the command locks
        return state.auto == null ? UpdateState.Auto.OFF : state.auto;
    }

    /**
     * Downloads, verifies and stages one version, replacing any other staged version.
     * Returns an already localised explanation of a failure, or null on success. Only one
     * preparation runs at a time, manual or automatic.
     */
    private String prepare(String version) {
        // If another preparation holds the flag, the caller gets the busy message instead of
        // waiting.
        if (!busy.compareAndSet(false, true)) return text("update.busy");
        try {
            ReleaseIndex list = index;
            ReleaseIndex.Release release = list == null ? null
                    : list.find(Version.parse(version)).orElse(null);
            // Only versions present in the current list can be staged.
            if (release == null) return text("update.none");
            Path jar = platform.installer.runningJar();
            // Without a running jar, a link to the release page is returned instead.
            if (jar == null) return text("update.manual", RELEASES_PAGE + "/tag/" + version);
            if (release.minJava > javaVersion()) {
                return text("update.java", version, release.minJava, javaVersion());
            }
            UpdateState.Staged staged = state.staged;
            // Already prepared and present.
            if (staged != null && staged.version.equals(version)
                    && platform.installer.staged(staged.sha256)) return null;

            Path downloads = dir.resolve("downloads");
            // The first jar URL's host is allowed for the download and named in error messages; an
            // empty URL list gives "".
            String host = release.jar.urls.isEmpty() ? "" : HttpUrl.get(release.jar.urls.get(0)).host();
            Path verified;
            try {
                // Mismatch is caught before IOException, so a checksum failure gets its own
                // message.
                verified = downloader(host).jar(release.jar, downloads);
            } catch (UpdateDownloader.Mismatch mismatch) {
                return text("update.mismatch");
            } catch (IOException download) {
                return text("update.download-failed", problem(download, host), RELEASES_PAGE + "/tag/" + version);
            }
            try {
                // The running jar is backed up before the old staged jar is removed and the new
                // one staged, so a rollback copy exists before anything changes.
                backup(jar);
                if (staged != null) platform.installer.unstage(staged.sha256);
                platform.installer.stage(verified);
                // Recorded only after stage() succeeds; the last argument is false for an upgrade,
                // while rollback passes true.
                state.staged = new UpdateState.Staged(version, release.jar.sha256,
                        running == null ? platform.running : running.toString(), System.currentTimeMillis(), false);
                save();
            } finally {
                // The verified download is deleted whether staging succeeded or threw.
                Files.deleteIfExists(verified);
            }
            return null;
        } catch (IOException | RuntimeException failure) {
            return text("update.stage-failed", problem(failure, null));
        } finally {
            // Always released, even on an early return or a thrown error.
            busy.set(false);
        }
    }

    /** Keeps a copy of the running jar and removes every other backup. */
    private void backup(Path jar) throws IOException {
        // Skips the backup when the running version is unknown or the jar is not a regular file.
        if (running == null || !Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) return;
        Path previous = dir.resolve("previous");
        Files.createDirectories(previous);
        Path target = previous.resolve("connection-guard-" + running + ".jar");
        // An existing backup of the same version is kept, so repeated preparations do not copy
        // again.
        if (!Files.exists(target)) UpdateInstaller.copyAtomically(jar, target);
        // Keeps only the running version's backup, e.g. with 1.3.0 running, a leftover 1.1.0
        // backup is deleted.
        try (DirectoryStream<Path> old = Files.newDirectoryStream(previous, "connection-guard-*.jar")) {
            for (Path file : old) {
                if (!file.equals(target)) Files.deleteIfExists(file);
            }
        }
    }

    /**
     * Picks the first backup whose name parses to a version other than the running one.
     */
    private Optional<Path> backupFile() {
        Path previous = dir.resolve("previous");
        if (!Files.isDirectory(previous, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(previous, "connection-guard-*.jar")) {
            for (Path file : files) {
                // Example: "connection-guard-1.2.0.jar" is stripped to "1.2.0" before parsing.
                Version version = Version.running(file.getFileName().toString()
                        .replaceFirst("^connection-guard-", "").replaceFirst("\\.jar$", ""));
                // A backup of the running version itself is never offered for rollback.
                if (version != null && running != null && !version.equals(running)) return Optional.of(file);
            }
        } catch (IOException ignored) {
        }
        return Optional.empty();
    }

    // ---- commands ----

    static Updates current() { return current; }

    /**
     * Runs on the caller's thread and reads only memory and the installer.
     */
    public static void status(Consumer<String> reply) {
        Updates updates = current;
        if (updates == null) { reply.accept(text("update.unavailable")); return; }
        updates.describe(reply);
    }

    /**
     * Sends several replies in order: staged state, offer or up to date, notes, new options,
     * install hint, then auto mode.
     */
    private void describe(Consumer<String> reply) {
        Offer offer = offer();
        ReleaseIndex list = index;
        // Without a list, the reply says whether the last check failed, whether checks are off, or
        // only that no list is known yet.
        if (list == null) {
            // Says what went wrong, not just that something did.
            reply.accept(lastProblem != null
                    ? text("update.status-unknown-failed", platform.running, lastProblem)
                    : source(false) == Source.NONE
                    ? text("update.status-unknown-off", platform.running)
                    : text("update.status-unknown", platform.running));
            return;
        }
        // Takes the first ten characters of the ISO-8601 instant, its date part.
        String asOf = Instant.ofEpochMilli(list.issued).toString().substring(0, 10);
        UpdateState.Staged staged = state.staged;
        if (staged != null) {
            // Mentioned first so a pending restart is not missed.
            reply.accept(text("update.status-staged", staged.version, text(platform.installer.mechanism())));
        }
        // A null offer means the running version is the newest on the channel.
        if (offer == null) {
            reply.accept(text("update.status-current", platform.running, asOf));
        } else {
            ReleaseIndex.Release release = list.find(Version.parse(offer.version)).orElse(null);
            if (offer.withdrawn) {
                reply.accept(text("update.status-withdrawn", platform.running, offer.withdrawnReason, offer.version));
            } else {
                reply.accept(text("update.status-available", offer.version, platform.running,
                        text("update.severity-" + offer.severity.name().toLowerCase(Locale.ROOT)),
                        release == null ? asOf : release.published));
            }
            if (release != null) {
                for (String note : release.notes(language())) reply.accept("  · " + note);
            }
            // Unlike settle(), every option is listed, including ones already set and duplicates.
            List<String> options = new ArrayList<>();
            if (release != null && running != null) {
                for (ReleaseIndex.Release between : list.between(running, release.version)) {
                    for (ReleaseIndex.ConfigChange change : between.config) {
                        options.add(change.key + " (" + change.defaultValue + ")");
                    }
                }
            }
            if (!options.isEmpty()) {
                reply.accept(text("update.status-options", String.join(", ", options)));
            }
            // When Java is too old, the Java hint replaces the install hint.
            if (offer.javaTooOld) {
                reply.accept(text("update.java", offer.version, offer.minJava, javaVersion()));
            } else if (staged == null || !staged.version.equals(offer.version)) {
                reply.accept(platform.installer.runningJar() == null
                        ? text("update.manual", RELEASES_PAGE + "/tag/" + offer.version)
                        : text("update.status-install", text(platform.installer.mechanism())));
            }
        }
        // The last reply shows the effective mode and whether the config or the command decides
        // it.
        reply.accept(text("update.status-auto", text("update.auto-" + effectiveAuto().name().toLowerCase(Locale.ROOT)),
                settings.auto != null ? text("update.auto-config") : text("update.auto-command")));
    }

    /**
     * The check runs on the update executor, so it waits behind any scheduled check or
     * preparation.
     */
    public static void checkNow(Consumer<String> reply) {
        Updates updates = current;
        if (updates == null) { reply.accept(text("update.unavailable")); return; }
        reply.accept(text("update.checking"));
        // Passing explicit true lets the check fall back to the intel host when nothing is
        // configured.
        updates.executor.execute(() -> updates.check(true, reply));
    }

    /**
     * The offer is chosen on the caller's thread; the download and staging happen on the executor.
     */
    public static void install(Consumer<String> reply) {
        Updates updates = current;
        if (updates == null) { reply.accept(text("update.unavailable")); return; }
        // Always installs the current offer, which for a withdrawn release is its replacement.
        Offer offer = updates.offer();
        if (offer == null) {
            reply.accept(updates.index == null ? text("update.status-unknown", updates.platform.running)
                    : text("update.none"));
            return;
        }
        // Acknowledged right away because the download may take a while.
        reply.accept(text("update.downloading", offer.version));
        updates.executor.execute(() -> {
            String problem = updates.prepare(offer.version);
            if (problem != null) {
                reply.accept(problem);
                return;
            }
            reply.accept(text("update.prepared", offer.version, text(updates.platform.installer.mechanism())));
        });
    }

    /**
     * Runs on the executor so it cannot interleave with a staging in progress.
     */
    public static void cancel(Consumer<String> reply) {
        Updates updates = current;
        if (updates == null) { reply.accept(text("update.unavailable")); return; }
        // A failed unstage keeps the staged entry, so a later cancel can try again.
        updates.executor.execute(() -> {
            UpdateState.Staged staged = updates.state.staged;
            if (staged == null) { reply.accept(text("update.cancel-none")); return; }
            try {
                updates.platform.installer.unstage(staged.sha256);
            } catch (IOException failed) {
                reply.accept(text("update.stage-failed", problem(failed, null)));
                return;
            }
            updates.state.staged = null;
            updates.save();
            reply.accept(text("update.cancelled", staged.version, updates.platform.running));
        });
    }

    /**
     * Stages the backup jar as the next version, but only when the running release declares the
     * backup's version safe.
     */
    public static void rollback(Consumer<String> reply) {
        Updates updates = current;
        if (updates == null) { reply.accept(text("update.unavailable")); return; }
        updates.executor.execute(() -> {
            // The backup is looked up on the executor, after any staging that might replace it.
            Optional<Path> backup = updates.backupFile();
            if (!backup.isPresent()) { reply.accept(text("update.rollback-none")); return; }
            String name = backup.get().getFileName().toString();
            Version target = Version.running(name.replaceFirst("^connection-guard-", "")
                    .replaceFirst("\\.jar$", ""));
            ReleaseIndex list = updates.index;
            // Without a list entry for the running version, rollback is refused as unsafe.
            ReleaseIndex.Release mine = list == null || updates.running == null
                    ? null : list.find(updates.running).orElse(null);
            // The running release names the oldest version it can safely roll back to.
            if (target == null || mine == null || mine.rollbackSafeTo == null
                    || mine.rollbackSafeTo.newerThan(target)) {
                reply.accept(text("update.rollback-unsafe", updates.platform.running, String.valueOf(target)));
                return;
            }
            // The safety check runs first, so an unsafe target is refused even when only a manual
            // path exists.
            if (updates.platform.installer.runningJar() == null) {
                reply.accept(text("update.manual", RELEASES_PAGE));
                return;
            }
            try {
                UpdateState.Staged staged = updates.state.staged;
                // Any staged upgrade is removed first so only the backup is staged.
                if (staged != null) updates.platform.installer.unstage(staged.sha256);
                String sha = UpdateDownloader.sha256(backup.get());
                updates.platform.installer.stage(backup.get());
                // Marked true as a rollback, recorded with the running version as where it came
                // from.
                updates.state.staged = new UpdateState.Staged(target.toString(), sha,
                        updates.platform.running, System.currentTimeMillis(), true);
                updates.save();
                reply.accept(text("update.rollback-prepared", target, text(updates.platform.installer.mechanism())));
            } catch (IOException failed) {
                reply.accept(text("update.stage-failed", problem(failed, null)));
            }
        });
    }

    /**
     * Sets the command-controlled auto mode; a mode set in the config locks it.
     */
    public static void auto(String mode, Consumer<String> reply) {
        Updates updates = current;
        if (updates == null) { reply.accept(text("update.unavailable")); return; }
        final UpdateState.Auto chosen;
        try {
            // Case-insensitive, e.g. "security" becomes SECURITY; unknown names reply with usage.
            chosen = UpdateState.Auto.valueOf(mode.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            reply.accept(text("update.usage"));
            return;
        }
        // A config value makes the command read-only, so the stored value stays unchanged.
        if (updates.settings.auto != null) {
            reply.accept(text("update.auto-locked", updates.settings.auto.name().toLowerCase(Locale.ROOT)));
            return;
        }
        updates.state.auto = chosen;
        updates.save();
        reply.accept(text("update.auto-set-" + chosen.name().toLowerCase(Locale.ROOT)));
        // Enabling a mode stages the current offer at once instead of waiting for the next check.
        if (chosen != UpdateState.Auto.OFF) {
            updates.executor.execute(() -> updates.autoPrepare(updates.offer()));
        }
    }

    /**
     * Runs on the caller's thread and reads only the in-memory list.
     */
    public static void notes(String version, Consumer<String> reply) {
        Updates updates = current;
        if (updates == null) { reply.accept(text("update.unavailable")); return; }
        // No argument means the running version; an unparsable argument gives null and the
        // missing-notes reply.
        Version wanted = version == null ? updates.running : Version.running(version);
        ReleaseIndex list = updates.index;
        ReleaseIndex.Release release = list == null || wanted == null
                ? null : list.find(wanted).orElse(null);
        if (release == null) {
            reply.accept(text("update.notes-missing", String.valueOf(wanted), RELEASES_PAGE));
            return;
        }
        reply.accept(text("update.notes-title", release.version, release.published));
        for (String note : release.notes(updates.language())) reply.accept("  · " + note);
        // Each added option is listed with its default and, when present, a localised note.
        for (ReleaseIndex.ConfigChange change : release.config) {
            reply.accept("  " + change.key + " (" + change.defaultValue + ")"
                    + (change.note(updates.language()).isEmpty() ? "" : ": " + change.note(updates.language())));
        }
        reply.accept(text("update.notes-more", RELEASES_PAGE + "/tag/" + release.version));
    }

    /** Once-a-day staff announcement. */
    public static Optional<StaffNotice> takeStaffNotice(UUID uuid) {
        Updates updates = current;
        // Staff get nothing when updates are off, no uuid is given, or notifications are disabled.
        if (updates == null || uuid == null || !updates.settings.notify) return Optional.empty();
        Offer offer = updates.offer();
        if (offer == null) return Optional.empty();
        UpdateState.Staged staged = updates.state.staged;
        // No reminder is given for a version already staged for the next restart.
        if (staged != null && staged.version.equals(offer.version)) return Optional.empty();
        // Day number since the epoch, e.g. 172 800 000 ms gives day 2, so notices reset when the
        // UTC day changes.
        long day = System.currentTimeMillis() / 86_400_000L;
        // UpdateState decides whether this player may get a notice for this version, urgency and
        // day.
        if (!updates.state.reserveStaff(uuid, offer.version, offer.urgent(), day)) return Optional.empty();
        // Saving runs on the executor so the calling thread does no file IO.
        updates.executor.execute(updates::save);
        String where = text(updates.platform.role == Role.PROXY ? "update.staff-where-proxy" : "update.staff-where-server");
        String key = offer.withdrawn ? "update.staff-withdrawn"
                : offer.urgent() ? "update.staff-urgent" : "update.staff-available";
        return Optional.of(new StaffNotice(ConnectionGuard.getMessages(), offer.version,
                text(key, offer.version, where, updates.platform.running),
                text("update.staff-hover", offer.version, updates.platform.running), offer.urgent()));
    }

    /**
     * Reports SERVER when updates are not started.
     */
    public static Role role() {
        Updates updates = current;
        return updates == null ? Role.SERVER : updates.platform.role;
    }

    // ---- files ----

    private void save() {
        // A save failure is only logged; the in-memory state stays authoritative until the next
        // save.
        try {
            state.save();
        } catch (IOException unwritable) {
            platform.logger.warning(text("update.console.state-unsaved"));
        }
    }

    /**
     * Writes through a temp file in the same directory, so the atomic move stays on one file
     * system and readers never see a partial list.
     */
    private static void write(Path target, byte[] bytes) throws IOException {
        // Created in the target's directory; check() creates that directory first.
        Path temp = Files.createTempFile(target.getParent(), ".cg-list-", ".tmp");
        try {
            Files.write(temp, bytes, StandardOpenOption.TRUNCATE_EXISTING);
            // After a successful move the temp path no longer exists and the finally has nothing
            // to delete.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * The catalog's current language picks localised release notes and withdrawal reasons.
     */
    private String language() {
        return ConnectionGuard.getMessages().language();
    }

    /**
     * All user-facing strings go through the current message catalog.
     */
    static String text(String key, Object... args) {
        return ConnectionGuard.getMessages().text(key, args);
    }

    /** Java 8 from "1.8", later runtimes by their major version. */
    static int javaVersion() {
        // Defaults to "8" when the property is missing.
        String spec = System.getProperty("java.specification.version", "8");
        try {
            // Examples: "1.8" gives 8, "17" gives 17, and anything unparsable falls back to 8.
            return spec.startsWith("1.") ? Integer.parseInt(spec.substring(2)) : Integer.parseInt(spec);
        } catch (NumberFormatException unknown) {
            return 8;
        }
    }
}
