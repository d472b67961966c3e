/*
 * The hub every part reads: the message catalog, the logger, the settings loaded from the data
 * folder, the access rules and the detection engine. load copies the bundled config.yml and
 * English language file into the data folder when they are missing, then reads both with the
 * rules; the state is swapped in whole, so readers see either the old or the new settings. start
 * loads and starts the engine and the cloud link, reload loads again, stop ends them. enable,
 * reloadAll and disable add the updater and the startup console: they are what each host's
 * plugin calls.
 */
package com.github.galvalia.connectionguard.core;

import com.github.galvalia.connectionguard.core.cache.StartingCacheProvider;
import com.github.galvalia.connectionguard.core.cloud.CloudSync;
import com.github.galvalia.connectionguard.core.config.GuardSettings;
import com.github.galvalia.connectionguard.core.config.ProviderConfiguration;
import com.github.galvalia.connectionguard.core.local.IntelSnapshot;
import com.github.galvalia.connectionguard.core.lookup.Admissions;
import com.github.galvalia.connectionguard.core.lookup.ApiLookupBudget;
import com.github.galvalia.connectionguard.core.lookup.DetectionEngine;
import com.github.galvalia.connectionguard.core.lookup.FailureReason;
import com.github.galvalia.connectionguard.core.lookup.GeoLookup;
import com.github.galvalia.connectionguard.core.lookup.ProviderHealth;
import com.github.galvalia.connectionguard.core.messages.LanguageFiles;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;
import com.github.galvalia.connectionguard.core.notice.RecentDecisions;
import com.github.galvalia.connectionguard.core.startup.ConsoleLine;
import com.github.galvalia.connectionguard.core.startup.StartupConsole;
import com.github.galvalia.connectionguard.core.update.UpdateInstaller;
import com.github.galvalia.connectionguard.core.update.Updates;
import com.github.galvalia.connectionguard.core.policy.ConnectionPolicy;
import com.github.galvalia.connectionguard.core.rules.AccessRule;
import com.github.galvalia.connectionguard.core.rules.AccessRuleStore;
import com.github.galvalia.connectionguard.core.rules.EvidencePolicy;
import com.github.galvalia.connectionguard.core.vpn.VpnResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;

public final class ConnectionGuard {

    private static volatile Logger logger = Logger.getLogger("ConnectionGuard");
    private static volatile MessageCatalog messages = MessageCatalog.english();
    private static volatile ProviderConfiguration draft;
    private static volatile Function<String, Object> config = key -> null;
    private static volatile Path dataFolder;
    private static volatile LanguageFiles.Parser<?> languageParser;
    private static volatile AccessRuleStore ruleStore;
    private static volatile DetectionEngine engine;
    private static volatile Object cacheProvider = new StartingCacheProvider();
    private static volatile String pluginVersion;
    /** Static, so both counters keep counting across reloads and across stop and start. */
    private static final Admissions UNCHECKED_VPN = new Admissions();
    private static final Admissions LOCAL_ADDRESSES = new Admissions();

    private ConnectionGuard() {
    }

    /**
     * Reads config.yml and the language file it names from the data folder, writing the bundled
     * defaults first where they are missing. Returns true when config.yml had to be written, that
     * is on a first start.
     */
    public static boolean load(Path folder, Logger log, LanguageFiles.Parser<?> parser) throws Exception {
        logger = log;
        dataFolder = folder;
        languageParser = parser;
        Files.createDirectories(folder);
        boolean first = copyDefault("/config.yml", folder.resolve("config.yml"));
        Function<String, Object> values = read(LanguageFiles.YAML, folder.resolve("config.yml"));
        String language = GuardSettings.string(values, "language", "en").trim();
        Path languageFile = folder.resolve("lang").resolve(language + ".yml");
        // Only a bundled language is copied; for any other, a file the admin placed is read, and
        // keys missing from it fall back to English.
        copyDefault("/lang/" + language + ".yml", languageFile);
        MessageCatalog catalog = new MessageCatalog(language,
                Files.isRegularFile(languageFile) ? LanguageFiles.load(parser, languageFile) : null);
        DetectionEngine running = engine;
        // A reload keeps the running engine's snapshot, so its networks stay without a new
        // download; only a start without an engine begins with an empty one.
        ProviderConfiguration next = new ProviderConfiguration(values,
                running != null ? running.intel : new IntelSnapshot());
        AccessRuleStore rules = new AccessRuleStore(folder.resolve("rules.json"));
        rules.load();
        // The running budget keeps today's counts; a reload only changes its daily limit.
        if (running != null) {
            running.budget.configure(next.dailyBudget);
        }
        // Nothing is swapped in until every read above has succeeded, so a failed reload leaves the
        // previous settings, messages and rules in force.
        config = values;
        messages = catalog;
        ruleStore = rules;
        draft = next;
        return first;
    }

    /**
     * Loads the data folder and starts the detection engine and the cloud link; returns true on a
     * first start. version is the plugin's, as the host reports it.
     */
    public static boolean start(Path folder, Logger log, LanguageFiles.Parser<?> parser, String version) throws Exception {
        boolean first = load(folder, log, parser);
        pluginVersion = version;
        DetectionEngine started = new DetectionEngine(draft.intelSnapshot);
        started.budget.configure(draft.dailyBudget);
        started.start();
        // Published only once started: a login before this finds no engine and gets the
        // internal-error decision.
        engine = started;
        cacheProvider = started.cache;
        RecentDecisions.open(folder);
        CloudSync.start(folder, config, log, version);
        return first;
    }

    /** Reads config.yml, the language file and the rules again, and applies the cloud settings. */
    public static void reload() throws Exception {
        load(dataFolder, logger, languageParser);
        // The engine is kept, with its cache, Tor list and source health; only the cloud link
        // starts again, and CloudSync.start closes the running one first.
        CloudSync.start(dataFolder, config, logger, pluginVersion);
    }

    /**
     * The start every host makes: the data folder, the engine and the cloud, then the updater and
     * the startup console, which prints through console. The host then registers its command and
     * listeners and calls StartupConsole.ready().
     */
    public static void enable(Path folder, Logger log, LanguageFiles.Parser<?> parser, String version,
                              UpdateInstaller installer, Updates.Role role, Consumer<List<ConsoleLine>> console) throws Exception {
        boolean first = start(folder, log, parser, version);
        Updates.start(new Updates.Platform(folder, key -> config.apply(key), installer, version, role, log));
        StartupConsole.begin(StartupConsole.Facts.of(version, first, draft), messages, console);
    }

    /** cg reload: checks the update settings, then reads everything again and applies it. */
    public static void reloadAll() throws Exception {
        Function<String, Object> next = read(LanguageFiles.YAML, dataFolder.resolve("config.yml"));
        // Invalid update settings throw here, before anything is read again, so a failed cg reload
        // changes nothing.
        Updates.validate(next);
        reload();
        Updates.reload(config);
    }

    /** The stop every host makes; a staged update is handed to the installer. */
    public static void disable() {
        Updates.shutdown();
        StartupConsole.shutdown();
        stop();
    }

    public static void stop() {
        CloudSync.stop();
        RecentDecisions.close();
        // The field is cleared before the engine stops, so lookups asked meanwhile fail as not
        // started instead of reaching its shut-down executors.
        DetectionEngine running = engine;
        engine = null;
        cacheProvider = new StartingCacheProvider();
        if (running != null) {
            running.stop();
        }
    }

    private static <T> Function<String, Object> read(LanguageFiles.Parser<T> parser, Path file) throws Exception {
        T document = parser.parse(file);
        return key -> parser.value(document, key);
    }

    private static boolean copyDefault(String resource, Path target) throws IOException {
        if (Files.exists(target)) {
            return false;
        }
        try (InputStream in = ConnectionGuard.class.getResourceAsStream(resource)) {
            if (in == null) {
                return false;
            }
            Files.createDirectories(target.getParent());
            Files.copy(in, target);
            return true;
        }
    }

    public static MessageCatalog getMessages() {
        return messages;
    }

    public static Logger getLogger() {
        return logger;
    }

    /** The policy settings of the active configuration, or defaults before the first load. */
    public static GuardSettings getSettings() {
        ProviderConfiguration active = draft;
        return active == null ? new GuardSettings(key -> null) : active.settings;
    }

    /** The active provider configuration, null before the first load. */
    public static ProviderConfiguration getActiveDraft() {
        return draft;
    }

    /** Looks a dotted key up in the loaded config.yml. */
    public static Function<String, Object> config() {
        return config;
    }

    public static AccessRuleStore getRuleStore() {
        return ruleStore;
    }

    /** The cache in use; the doctor reads its description. */
    public static Object getCacheProvider() {
        return cacheProvider;
    }

    private static DetectionEngine engine() {
        DetectionEngine running = engine;
        if (running == null) {
            throw new IllegalStateException("Connection Guard has not started.");
        }
        return running;
    }

    public static CompletableFuture<VpnResult> getVpnResult(String ip) {
        return engine().vpn(ip, draft, torLayer(), config);
    }

    public static CompletableFuture<GeoLookup> getGeoLookup(String ip) {
        if (isGeoDisabled()) {
            return CompletableFuture.completedFuture(GeoLookup.failed(FailureReason.POLICY_SKIPPED, 0L));
        }
        return engine().geo(ip, draft, config);
    }

    /** Positive votes that flag an address: one under failover, the threshold under consensus. */
    public static int getRequiredPositiveFlags() {
        ProviderConfiguration active = draft;
        return active == null || active.failover ? 1 : active.threshold;
    }

    /** The id of the source the country check uses, null when no geo lookup may be made. */
    public static String policyGeoSource() {
        ProviderConfiguration active = draft;
        return active == null || active.localOnly ? null : "ipapi";
    }

    public static boolean isGeoDisabled() {
        return policyGeoSource() == null;
    }

    /** Whether the Tor exit list is checked (provider.tor). */
    public static boolean torLayer() {
        return GuardSettings.bool(config, "provider.tor", true);
    }

    /** {exits, epoch millis of the last download or 0, 1 when the latest download failed}; null before start. */
    public static long[] torList() {
        DetectionEngine running = engine;
        // Null while the Tor layer is off, so the doctor reports no old list for an unused layer.
        return running == null || !torLayer() ? null : running.tor.state();
    }

    public static ApiLookupBudget.View apiBudget() {
        DetectionEngine running = engine;
        return (running == null ? new ApiLookupBudget() : running.budget).snapshot();
    }

    public static Map<String, ProviderHealth> providerHealth() {
        DetectionEngine running = engine;
        return running == null ? Map.of() : Map.copyOf(running.health);
    }

    /** Logins let in while their VPN status was unknown. */
    public static Admissions uncheckedVpnAdmissions() {
        return UNCHECKED_VPN;
    }

    /** Logins from local addresses, which no source can judge. */
    public static Admissions localAddresses() {
        return LOCAL_ADDRESSES;
    }

    /** The access rule decision for one scope, as the policy makes it now. */
    public static EvidencePolicy.Decision evidenceRule(String ip, String name, boolean exempt, AccessRule.Scope scope,
                                                      VpnResult vpn, GeoLookup geo) {
        AccessRuleStore store = ruleStore;
        ConnectionPolicy.Evaluation evaluation = ConnectionPolicy.evaluate(getSettings(),
                store == null ? List.of() : store.snapshot(), ip, name, exempt, false, false, vpn, geo,
                policyGeoSource(), System.currentTimeMillis());
        return scope == AccessRule.Scope.VPN ? evaluation.vpnRule : evaluation.geoRule;
    }
}
