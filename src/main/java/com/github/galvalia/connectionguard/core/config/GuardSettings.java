/*
 * The login policy's settings, read once from config.yml through a key lookup, plus the static
 * readers every settings class uses. A value of the wrong type or out of range falls back to its
 * default and leaves a warning, stored as a message key with its arguments after '|', which the
 * doctor lists.
 */
package com.github.galvalia.connectionguard.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

public final class GuardSettings {

    /** What a login gets when a lookup cannot answer: OPEN lets it in, CLOSED refuses it. */
    public enum FailurePolicy { OPEN, CLOSED }

    /** The JDK's ISO 3166 codes, so an alias such as UK is refused as unknown; GB is the code. */
    private static final Set<String> COUNTRIES = Set.of(Locale.getISOCountries());

    /** operation.mode OBSERVE: refusals are reported as "would refuse" and the player gets in. */
    public final boolean observe;
    public final boolean kickVpn;
    public final boolean kickGeo;
    public final FailurePolicy vpnFailure;
    public final FailurePolicy geoFailure;
    /** Upper-case ISO country codes. */
    public final List<String> countries;
    /** True when countries lists the only ones let in, false when it lists the refused ones. */
    public final boolean geoWhitelist;
    /** Left mutable: ProviderConfiguration adds its source warnings after construction. */
    public final List<String> warnings;

    public GuardSettings(Function<String, Object> value) {
        List<String> warn = new ArrayList<>();
        String mode = string(value, "operation.mode", "OBSERVE").trim().toUpperCase(Locale.ROOT);
        // A missing or unknown mode falls back to OBSERVE, so a typo never starts refusing players.
        if (!mode.equals("OBSERVE") && !mode.equals("ENFORCE")) {
            warn.add("config.invalid-mode|" + mode);
            mode = "OBSERVE";
        }
        this.observe = mode.equals("OBSERVE");
        this.kickVpn = bool(value, "behavior.kick-vpn", true);
        this.kickGeo = bool(value, "behavior.kick-geo", true);
        this.vpnFailure = failure(value, "lookup.failure.vpn", warn);
        this.geoFailure = failure(value, "lookup.failure.geo", warn);
        // Any value but whitelist, a typo included, means blacklist and leaves no warning.
        this.geoWhitelist = string(value, "behavior.countries.mode", "blacklist").trim().equalsIgnoreCase("whitelist");
        List<String> codes = new ArrayList<>();
        for (String code : list(value, "behavior.countries.list")) {
            String upper = code.trim().toUpperCase(Locale.ROOT);
            // Unknown codes are left out; if none remain, the country check is off, in whitelist
            // mode too.
            if (COUNTRIES.contains(upper)) {
                codes.add(upper);
            } else {
                warn.add("config.unknown-country|" + code);
            }
        }
        this.countries = Collections.unmodifiableList(codes);
        this.warnings = warn;
    }

    private static FailurePolicy failure(Function<String, Object> value, String key, List<String> warn) {
        String text = string(value, key, "OPEN").trim().toUpperCase(Locale.ROOT);
        try {
            return FailurePolicy.valueOf(text);
        } catch (IllegalArgumentException invalid) {
            // OPEN as the fallback, so a typo never refuses logins while a source is down.
            warn.add("config.invalid-failure|" + key);
            return FailurePolicy.OPEN;
        }
    }

    public static boolean bool(Function<String, Object> value, String key, boolean fallback) {
        Object raw = value.apply(key);
        if (raw instanceof Boolean b) {
            return b;
        }
        // A quoted "true" or "false" is read too; any other value falls back without a warning.
        if (raw instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s);
        }
        return fallback;
    }

    public static String string(Function<String, Object> value, String key, String fallback) {
        Object raw = value.apply(key);
        // A list or section has no single text, so it falls back rather than printing as [a, b].
        return raw == null || raw instanceof Iterable || raw instanceof java.util.Map ? fallback : String.valueOf(raw);
    }

    public static int integer(Function<String, Object> value, String key, int fallback) {
        Object raw = value.apply(key);
        if (raw instanceof Number n) {
            // A decimal is truncated (1.5 gives 1); text that is no integer falls back without a
            // warning.
            return n.intValue();
        }
        try {
            return raw == null ? fallback : Integer.parseInt(String.valueOf(raw).trim());
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    /** A YAML list as strings; a single value counts as a list of one, absent as empty. */
    public static List<String> list(Function<String, Object> value, String key) {
        Object raw = value.apply(key);
        List<String> out = new ArrayList<>();
        if (raw instanceof Iterable<?> items) {
            for (Object item : items) {
                if (item != null) out.add(String.valueOf(item));
            }
        } else if (raw != null && !String.valueOf(raw).isBlank()) {
            out.add(String.valueOf(raw));
        }
        return out;
    }
}
