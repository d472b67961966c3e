/*
 * Builds a read-only health report from the global ConnectionGuard state and changes nothing.
 * write takes one timestamp, gathers the findings, prints them numbered with any hints, then
 * prints summary rows and a closing hint. findings checks a fixed sequence of conditions and
 * returns the problems in that order. summary reads the same state again for display. cacheState
 * reduces the cache provider's self-description to one word, which both triggers a finding and
 * picks a message key.
 */
package com.github.galvalia.connectionguard.core.commands;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.cache.ResilientRedisCacheProvider;
import com.github.galvalia.connectionguard.core.cache.StartingCacheProvider;
import com.github.galvalia.connectionguard.core.cache.TieredCacheProvider;
import com.github.galvalia.connectionguard.core.cloud.CloudSync;
import com.github.galvalia.connectionguard.core.config.GuardSettings;
import com.github.galvalia.connectionguard.core.config.ProviderConfiguration;
import com.github.galvalia.connectionguard.core.local.IntelSnapshot;
import com.github.galvalia.connectionguard.core.lookup.ApiLookupBudget;
import com.github.galvalia.connectionguard.core.lookup.FailureReason;
import com.github.galvalia.connectionguard.core.lookup.ProviderHealth;
import com.github.galvalia.connectionguard.core.messages.Lines;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;
import com.github.galvalia.connectionguard.core.messages.SourceNames;
import com.github.galvalia.connectionguard.core.rules.AccessRule;
import com.github.galvalia.connectionguard.core.rules.AccessRuleStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * The doctor command: a read-only health check that lists findings and a summary of the current state.
 */
final class DoctorCommand {
    private DoctorCommand() {
    }

    /** One diagnosed problem: what happened and an optional hint on what to do about it. */
    static final class Finding {
        /**
         * Message shown after the item number.
         */
        final String text;
        /**
         * May be null; write then prints no hint line under the finding.
         */
        final String hint;

        Finding(String text, String hint) {
            this.text = text;
            this.hint = hint;
        }
    }

    static void write(Lines.Out out, MessageCatalog messages) {
        // One timestamp is shared by findings and summary, so data ages and rule expiry are judged
        // at the same instant.
        long now = System.currentTimeMillis();
        List<Finding> findings = findings(messages, now);

        out.title(messages, messages.getString("doctor.title"));
        if (findings.isEmpty()) {
            out.line("§f" + messages.getString("doctor.fine"));
        } else {
            // The message key is chosen by count: exactly one finding uses the singular text, two
            // or more use the plural.
            out.line("§e" + messages.text(
                    findings.size() == 1 ? "doctor.attention-one" : "doctor.attention-many", findings.size()));
            // Numbering starts at 1 and the post-increment advances it once per finding, giving 1,
            // 2, 3 in list order.
            int number = 1;
            for (Finding finding : findings) {
                out.line("  §e" + number++ + "  " + "§f" + finding.text);
                if (finding.hint != null) {
                    out.line("     §7" + finding.hint);
                }
            }
        }
        summary(out, messages, now);
        out.hint(messages.getString("doctor.full-hint"));
    }

    /** The individual problems, each with a hint where one applies. */
    static List<Finding> findings(MessageCatalog messages, long now) {
        List<Finding> out = new ArrayList<>();
        ProviderConfiguration draft = ConnectionGuard.getActiveDraft();
        GuardSettings settings = ConnectionGuard.getSettings();

        // The Tor layer counts as a detection source, so an empty key list alone is not reported
        // when it is on; a null draft skips the check.
        if (draft != null && draft.keys.isEmpty() && !ConnectionGuard.torLayer()) {
            out.add(new Finding(messages.getString("doctor.no-source"), messages.getString("doctor.no-source-hint")));
        }

        long[] tor = ConnectionGuard.torList();
        // tor[1] is used as a millisecond timestamp, and a zero value is reported as missing by
        // the branch below. A finding appears when tor[2] is 1, which selects the failed wording,
        // or when the list is over 24 hours old. For example, a list loaded 25 hours ago yields
        // "doctor.tor-old" with a 25-hour span. A null array produces no finding.
        if (tor != null && tor[1] > 0 && (tor[2] == 1L || now - tor[1] > TimeUnit.HOURS.toMillis(24))) {
            out.add(new Finding(
                    messages.text(tor[2] == 1L ? "doctor.tor-old-failed" : "doctor.tor-old",
                            Lines.span(messages, now - tor[1])),
                    messages.getString("doctor.tor-old-hint")));
        } else if (tor != null && tor[1] == 0) {
            out.add(new Finding(messages.getString("doctor.tor-missing"), messages.getString("doctor.tor-old-hint")));
        }

        if (draft != null && draft.intelSettings.enabled) {
            IntelSnapshot intel = draft.intelSnapshot;
            // Only NO_EVIDENCE and STALE_DATA are reported; any other readiness result adds
            // nothing.
            FailureReason readiness = intel.readiness(now);
            if (readiness == FailureReason.NO_EVIDENCE) {
                out.add(new Finding(messages.getString("doctor.intel-missing"), messages.getString("doctor.intel-hint")));
            } else if (readiness == FailureReason.STALE_DATA) {
                out.add(new Finding(
                        messages.text("doctor.intel-old", Lines.span(messages, now - intel.asOf)),
                        messages.getString("doctor.intel-hint")));
            }
        }

        ApiLookupBudget.View budget = ConnectionGuard.apiBudget();
        // A limit of zero or less skips the check; reserved 100 against a limit of 100 is reported
        // as exhausted.
        if (budget.limit > 0 && budget.reserved >= budget.limit) {
            out.add(new Finding(messages.text("doctor.budget", budget.reserved, budget.limit),
                    messages.getString("doctor.budget-hint")));
        }

        // Copying into a TreeMap orders sources by key so the numbering is stable between runs.
        for (Map.Entry<String, ProviderHealth> entry : new TreeMap<>(ConnectionGuard.providerHealth()).entrySet()) {
            ProviderHealth.Snapshot health = entry.getValue().snapshot();
            // A source counts as failing if it is paused, its last failure was authentication or
            // budget, or it has made at least 5 attempts without a single success.
            boolean failing = health.paused || health.lastReason == FailureReason.AUTHENTICATION
                    || health.lastReason == FailureReason.BUDGET_EXHAUSTED
                    || (health.attempts >= 5 && health.successes == 0);
            // A failing source whose last reason is NONE is skipped, because no reason text exists
            // for it.
            if (failing && health.lastReason != FailureReason.NONE) {
                // The key comes from the enum name: BUDGET_EXHAUSTED becomes
                // "explain.reason-budget-exhausted".
                String reason = messages.getString("explain.reason-"
                        + health.lastReason.name().toLowerCase(Locale.ROOT).replace('_', '-'));
                // Authentication points to the key hint, and budget or rate-limit reasons point to
                // the limit hint. RATE_LIMIT only reaches this line when the source failed by
                // pause or by the attempt count.
                String hint = health.lastReason == FailureReason.AUTHENTICATION
                        ? "doctor.source-key-hint"
                        : health.lastReason == FailureReason.BUDGET_EXHAUSTED
                                || health.lastReason == FailureReason.RATE_LIMIT
                                        ? "doctor.source-limit-hint" : "doctor.source-retry-hint";
                out.add(new Finding(messages.text("doctor.source", SourceNames.of(entry.getKey()), reason),
                        messages.getString(hint)));
            }
        }

        long unchecked = ConnectionGuard.uncheckedVpnAdmissions().snapshot().total;
        if (unchecked > 0) {
            out.add(new Finding(messages.text("doctor.unchecked", unchecked), messages.getString("doctor.unchecked-hint")));
        }

        long local = ConnectionGuard.localAddresses().total();
        if (local > 0) {
            out.add(new Finding(messages.text("doctor.local", local), messages.getString("doctor.local-hint")));
        }

        String cache = cacheState();
        // Matches the exact word cacheState returns for a null, failed or unavailable provider.
        if (cache.equals("unavailable")) {
            out.add(new Finding(messages.getString("doctor.cache"), messages.getString("doctor.cache-hint")));
        }

        CloudSync.Status cloud = CloudSync.status();
        // A stored error is reported only while cloud sync is on.
        if (cloud.on && cloud.lastError != null) {
            out.add(new Finding(messages.text("doctor.cloud", Lines.clean(cloud.lastError)),
                    messages.getString("doctor.cloud-hint")));
        }

        // Configuration warnings are listed as findings without a hint.
        for (String warning : settings.warnings) {
            // Warnings are stored as message keys or templates and translated at display time.
            out.add(new Finding(messages.translate(warning), null));
        }
        return out;
    }

    /** Mode, detection, country scope, cache, rules, and dashboard as rows. */
    private static void summary(Lines.Out out, MessageCatalog messages, long now) {
        GuardSettings settings = ConnectionGuard.getSettings();
        ProviderConfiguration draft = ConnectionGuard.getActiveDraft();

        out.row(messages.getString("startup.label-mode"),
                messages.getString(settings.observe ? "doctor.mode-observe" : "doctor.mode-enforce")
                        + "§7 · "
                        + messages.getString(settings.vpnFailure == GuardSettings.FailurePolicy.CLOSED
                                ? "doctor.failure-closed" : "doctor.failure-open"));

        List<String> sources = new ArrayList<>();
        if (draft != null) {
            for (String key : draft.keys) {
                sources.add(SourceNames.of(key));
            }
        }
        // Adds the Tor layer by display name unless a configured key already maps to that same
        // name.
        if (ConnectionGuard.torLayer() && !sources.contains("Tor exit list")) {
            sources.add("Tor exit list");
        }
        String detection = sources.isEmpty() ? messages.getString("doctor.detection-none") : String.join(", ", sources);
        // The strategy suffix only appears with two or more keys; consensus shows the configured
        // threshold.
        if (draft != null && draft.keys.size() > 1) {
            detection += "§7 · " + (draft.failover
                    ? messages.getString("doctor.strategy-failover")
                    : messages.text("doctor.strategy-consensus", draft.threshold));
        }
        out.row(messages.getString("startup.label-detection"), detection);

        // Country scope reads as off when geo lookup is disabled or no countries are listed,
        // whichever list mode is set.
        String country = ConnectionGuard.isGeoDisabled() || settings.countries.isEmpty()
                ? messages.getString("doctor.country-off")
                : messages.text(settings.geoWhitelist ? "doctor.country-only" : "doctor.country-refused",
                        String.join(", ", settings.countries));
        out.row(messages.getString("doctor.label-country"), country);

        // The suffix from cacheState completes the key, for example "doctor.cache-redis".
        out.row(messages.getString("doctor.label-cache"), messages.getString("doctor.cache-" + cacheState()));

        AccessRuleStore store = ConnectionGuard.getRuleStore();
        int rules = 0;
        if (store != null) {
            for (AccessRule rule : store.snapshot()) {
                // An expiry of 0 means the rule never expires; other rules count only while their
                // expiry is after now.
                if (rule.getExpiresAt() == 0 || rule.getExpiresAt() > now) {
                    rules++;
                }
            }
        }
        out.row(messages.getString("doctor.label-rules"),
                rules == 0 ? messages.getString("doctor.rules-none") : messages.text("doctor.rules-some", rules));

        CloudSync.Status cloud = CloudSync.status();
        // Off takes precedence, then linked status; a linked network without a name gets its own
        // message.
        out.row(messages.getString("startup.label-dashboard"),
                !cloud.on ? messages.getString("doctor.dashboard-off")
                        : cloud.linked
                                ? (cloud.networkName == null ? messages.getString("cloud.state-linked-unnamed")
                                        : messages.text("cloud.state-linked", Lines.clean(cloud.networkName)))
                                : messages.getString("cloud.state-unlinked"));
    }

    /**
     * Checks run in a fixed order. "unavailable" and "failed" are tested first, so a description
     * such as "Redis unavailable" yields unavailable rather than redis. Anything that matches no
     * keyword falls back to memory.
     */
    private static String cacheState() {
        Object cache = ConnectionGuard.getCacheProvider();
        if (cache == null) {
            return "unavailable";
        }
        String described;
        if (cache instanceof StartingCacheProvider) {
            described = ((StartingCacheProvider) cache).describe();
        } else if (cache instanceof TieredCacheProvider) {
            described = ((TieredCacheProvider) cache).describe();
        } else if (cache instanceof ResilientRedisCacheProvider) {
            described = ((ResilientRedisCacheProvider) cache).describe();
        } else {
            // Other provider types are judged by their simple class name, which matches the
            // keywords only when the name contains them.
            described = cache.getClass().getSimpleName();
        }
        if (described.contains("unavailable") || described.contains("failed")) {
            return "unavailable";
        }
        if (described.contains("Redis")) {
            return "redis";
        }
        if (described.contains("SQLite")) {
            return "sqlite";
        }
        if (described.contains("starting")) {
            return "starting";
        }
        return "memory";
    }
}
