/*
 * The detection sources in effect and how their votes combine, read from config.yml together with
 * the policy settings. keys lists the source ids in configured order; under lookup.api-policy
 * LOCAL_ONLY the API sources are left out. With two or more sources, failover asks them in turn
 * until one answers, while consensus asks all and flags at threshold positive votes.
 */
package com.github.galvalia.connectionguard.core.config;

import com.github.galvalia.connectionguard.core.local.IntelSettings;
import com.github.galvalia.connectionguard.core.local.IntelSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

public final class ProviderConfiguration {

    /** The sources this build can ask; the last two are API sources. */
    public static final Set<String> KNOWN = Set.of("connectionguard-intel", "blackbox", "ipapi");
    public static final Set<String> API = Set.of("blackbox", "ipapi");

    public final List<String> keys;
    public final boolean failover;
    public final int threshold;
    public final boolean localOnly;
    public final int dailyBudget;
    public final GuardSettings settings;
    public final IntelSettings intelSettings;
    public final IntelSnapshot intelSnapshot;

    public ProviderConfiguration(Function<String, Object> value, IntelSnapshot intelSnapshot) {
        this.intelSnapshot = intelSnapshot;
        this.settings = new GuardSettings(value);
        this.intelSettings = new IntelSettings(value);
        this.localOnly = GuardSettings.string(value, "lookup.api-policy", "CONFIGURED").trim().equalsIgnoreCase("LOCAL_ONLY");
        this.dailyBudget = Math.max(0, GuardSettings.integer(value, "lookup.api-daily-budget", 0));
        List<String> ids = new ArrayList<>();
        for (String id : GuardSettings.list(value, "provider.sources")) {
            String key = id.trim().toLowerCase(Locale.ROOT);
            if (!KNOWN.contains(key)) {
                settings.warnings.add("config.unknown-source|" + id);
            } else if (!ids.contains(key) && !(localOnly && API.contains(key))
                    && !(key.equals("connectionguard-intel") && !intelSettings.enabled)) {
                ids.add(key);
            }
        }
        this.keys = Collections.unmodifiableList(ids);
        this.failover = !GuardSettings.string(value, "provider.strategy", "failover").trim().equalsIgnoreCase("consensus");
        this.threshold = Math.max(1, Math.min(Math.max(1, ids.size()), GuardSettings.integer(value, "provider.threshold", 1)));
    }
}
