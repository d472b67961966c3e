/*
 * Parses a JSON release list into immutable entries and answers update questions about it. parse
 * bounds the size, decodes UTF-8 and hands each array element to release. release checks every
 * field through the text, integer, clean and languages helpers, and any failure anywhere,
 * including Gson type errors, comes out as one IllegalArgumentException with a generic message.
 * The finished index is read-only: find looks up one version, latest picks the newest
 * recommendable entry for a channel, and between lists the span of an upgrade. Localized strings
 * fall back to English through localized.
 */
package com.github.galvalia.connectionguard.core.update;

import com.github.galvalia.connectionguard.libs.com.google.gson.JsonArray;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonElement;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The release list behind the update checker. Every release ships as one entry: the jar name,
 * the size and SHA-256 of the file, its minimum Java, the version it can be rolled back to, and,
 * when it was withdrawn, the replacement to recommend instead.
 *
 * <p>The file is parsed strictly: malformed or out-of-bounds values fail the parse.
 */
public final class ReleaseIndex {

    /** Accepted index size, as a resource-exhaustion bound for the download and parser. */
    public static final int MAX_BYTES = 262_144;

    /** Update channels. */
    public enum Channel {
        /**
         * BETA lets latest also pick prerelease entries; parse ties each channel to whether the
         * version is a prerelease.
         */
        STABLE, BETA
    }

    /**
     * How urgent an update is.
     */
    public enum Severity {
        /**
         * Ordered from least to most urgent; only SECURITY and CRITICAL count as urgent.
         */
        NORMAL, RECOMMENDED, SECURITY, CRITICAL;

        public boolean urgent() {
            return this == SECURITY || this == CRITICAL;
        }
    }

    /** One release entry. */
    public static final class Release {
        public final Version version;
        public final Channel channel;
        /**
         * Date text in a YYYY-MM-DD shape, kept unparsed.
         */
        public final String published;
        public final Severity severity;
        /**
         * Minimum Java release, from 8 to 99 after parse.
         */
        public final int minJava;
        public final Jar jar;
        /** The oldest version this one can be rolled back to safely, or null when none is given. */
        public final Version rollbackSafeTo;
        /** Reason per language, or null when the release was not withdrawn. */
        final Map<String, String> withdrawnReason;
        /** What to recommend instead, or null when none is given. */
        public final Version use;
        /** Highlight lines per language; English is always present. */
        final Map<String, List<String>> notes;
        /** Config keys whose default changed. */
        public final List<ConfigChange> config;

        Release(final Version version, final Channel channel, final String published, final Severity severity,
                final int minJava, final Jar jar, final Version rollbackSafeTo, final Map<String, String> withdrawnReason,
                final Version use, final Map<String, List<String>> notes, final List<ConfigChange> config) {
            this.version = version;
            this.channel = channel;
            this.published = published;
            this.severity = severity;
            this.minJava = minJava;
            this.jar = jar;
            this.rollbackSafeTo = rollbackSafeTo;
            this.withdrawnReason = withdrawnReason;
            this.use = use;
            this.notes = notes;
            this.config = config;
        }

        /**
         * Withdrawal is encoded solely by a reason map being present; parse sets it only when a
         * withdrawn object with an English reason exists.
         */
        public boolean withdrawn() {
            return withdrawnReason != null;
        }

        public String withdrawnReason(final String language) {
            return localized(withdrawnReason, language);
        }

        /**
         * Unknown languages fall back to the English lines, which parse requires with at least one
         * line, so a parsed release never returns an empty list here.
         */
        public List<String> notes(final String language) {
            final List<String> chosen = notes.get(language);
            return chosen != null ? chosen : notes.getOrDefault("en", Collections.emptyList());
        }
    }

    /** One downloadable file of a release. */
    public static final class Jar {
        public final String name;
        public final long size;
        public final String sha256;
        /** Download locations for the file, at most four. */
        public final List<String> urls;

        Jar(final String name, final long size, final String sha256, final List<String> urls) {
            this.name = name;
            this.size = size;
            this.sha256 = sha256;
            this.urls = urls;
        }
    }

    /** A config key that was added or whose default changed in this release. */
    public static final class ConfigChange {
        public final String key;
        public final String defaultValue;
        final Map<String, String> note;

        ConfigChange(final String key, final String defaultValue, final Map<String, String> note) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.note = note;
        }

        public String note(final String language) {
            return localized(note, language);
        }
    }

    /**
     * Epoch milliseconds of the index's issued instant.
     */
    public final long issued;
    public final List<Release> releases;

    private ReleaseIndex(final long issued, final List<Release> releases) {
        this.issued = issued;
        this.releases = releases;
    }

    /** The entry for one exact version, or empty when it was never indexed. */
    public Optional<Release> find(final Version version) {
        // Linear scan; parse rejects duplicate versions, so at most one entry can match.
        for (Release release : releases) {
            if (release.version.equals(version)) {
                return Optional.of(release);
            }
        }
        return Optional.empty();
    }

    /**
     * Newest recommendable release: not withdrawn, and stable unless the channel is BETA.
     */
    public Optional<Release> latest(final Channel channel) {
        Release best = null;
        for (Release release : releases) {
            if (release.withdrawn()) {
                continue;
            }
            // STABLE skips beta entries, while BETA considers both channels.
            if (channel == Channel.STABLE && release.channel != Channel.STABLE) {
                continue;
            }
            // Example: with stable 1.2.0, a withdrawn 1.3.0 and a beta entry newer than 1.2.0,
            // STABLE yields 1.2.0 and BETA yields the beta entry; an empty or fully withdrawn list
            // yields empty.
            if (best == null || release.version.newerThan(best.version)) {
                best = release;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Releases strictly newer than {@code from} and not newer than {@code to}, oldest first. */
    public List<Release> between(final Version from, final Version to) {
        final List<Release> result = new ArrayList<>();
        for (Release release : releases) {
            // Half-open range: from 1.2.0 to 1.4.0 includes 1.3.0 and 1.4.0 but not 1.2.0; the
            // sort is needed because the list keeps file order, which is not assumed to be
            // chronological.
            if (release.version.newerThan(from) && !release.version.newerThan(to)) {
                result.add(release);
            }
        }
        result.sort(Comparator.comparing(r -> r.version));
        return result;
    }

    /** Parses the index, throwing on anything malformed or out of bounds. */
    public static ReleaseIndex parse(final byte[] bytes) {
        // The byte bound is checked before decoding, so oversized input never reaches Gson.
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Release list is empty or too large.");
        }
        try {
            final JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // schema must be a JSON number from 1 to 1000.
            if (integer(json, "schema", 1, 1_000) < 1) {
                throw new IllegalArgumentException();
            }
            // issued is a string of at most 40 characters that Instant.parse must accept.
            final long issued = instant(text(json, "issued", 40));

            // A missing key gives null and a non-array value throws inside Gson, which is caught
            // below; at most 500 releases are accepted.
            final JsonArray array = json.getAsJsonArray("releases");
            if (array == null || array.size() > 500) {
                throw new IllegalArgumentException();
            }
            final List<Release> releases = new ArrayList<>();
            final Set<Version> seen = new HashSet<>();
            for (JsonElement element : array) {
                final Release release = release(element.getAsJsonObject());
                // Duplicates are found through Version equality and hashing, so two entries for
                // the same version fail the whole parse.
                if (!seen.add(release.version)) {
                    throw new IllegalArgumentException();
                }
                releases.add(release);
            }
            return new ReleaseIndex(issued, Collections.unmodifiableList(releases));
        } catch (RuntimeException ex) {
            // Every runtime failure, from a helper, Gson or Version.parse, becomes this one
            // message, so callers learn nothing about which field was wrong.
            throw new IllegalArgumentException("Release list is invalid.");
        }
    }

    private static Release release(final JsonObject json) {
        final Version version = Version.parse(text(json, "version", 24));
        final Channel channel = Channel.valueOf(text(json, "channel", 10).toUpperCase(Locale.ROOT));
        // The channel must agree with the version: STABLE with a prerelease gives true == true and
        // throws, as does BETA with a plain version.
        if ((channel == Channel.STABLE) == version.prerelease()) {
            throw new IllegalArgumentException();
        }
        final String published = text(json, "published", 10);
        // Only the shape of the date is checked; it is stored as text and never parsed.
        if (!published.matches("20[0-9]{2}-[01][0-9]-[0-3][0-9]")) {
            throw new IllegalArgumentException();
        }
        final Severity severity = Severity.valueOf(text(json, "severity", 12).toUpperCase(Locale.ROOT));
        final int minJava = integer(json, "min_java", 8, 99);

        final JsonObject jar = json.getAsJsonObject("jar");
        final String name = text(jar, "name", 80);
        // Letters, digits, dots, underscores and hyphens only, ending in .jar, so the name holds
        // no path separator.
        if (!name.matches("[A-Za-z0-9._-]+\\.jar")) {
            throw new IllegalArgumentException();
        }
        // A missing size makes jar.get return null and the call throw, which becomes a parse
        // failure; the accepted range is 1,024 bytes to 64 MiB, that is 67,108,864 bytes.
        final long size = jar.get("size").getAsLong();
        if (size < 1_024 || size > UpdateDownloader.MAX_BYTES) {
            throw new IllegalArgumentException();
        }
        final String sha256 = text(jar, "sha256", 64);
        // Exactly 64 lowercase hex digits, the hex length of a SHA-256 digest; uppercase is
        // rejected.
        if (!sha256.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException();
        }
        final JsonArray urlArray = jar.getAsJsonArray("urls");
        // One to four download locations, each a non-empty string of at most 400 characters that
        // passes clean.
        if (urlArray == null || urlArray.size() == 0 || urlArray.size() > 4) {
            throw new IllegalArgumentException();
        }
        final List<String> urls = new ArrayList<>();
        for (JsonElement url : urlArray) {
            urls.add(clean(url.getAsString(), 400));
        }

        // Optional: absent leaves null, but a present value must be a valid version string.
        final Version rollback = json.has("rollback_safe_to") ? Version.parse(text(json, "rollback_safe_to", 24)) : null;

        Map<String, String> withdrawn = null;
        Version use = null;
        // A withdrawn object needs a reason with an English entry; use stays optional.
        if (json.has("withdrawn")) {
            final JsonObject w = json.getAsJsonObject("withdrawn");
            withdrawn = languages(w.getAsJsonObject("reason"), 240);
            use = w.has("use") ? Version.parse(text(w, "use", 24)) : null;
        }

        final Map<String, List<String>> notes = new HashMap<>();
        final JsonObject noteJson = json.getAsJsonObject("notes");
        // Notes are required and need English so notes(language) always has a fallback; each
        // language key is two lowercase letters with one to six lines of at most 200 characters.
        if (noteJson == null || !noteJson.has("en")) {
            throw new IllegalArgumentException();
        }
        for (Map.Entry<String, JsonElement> entry : noteJson.entrySet()) {
            if (!entry.getKey().matches("[a-z]{2}")) {
                throw new IllegalArgumentException();
            }
            final JsonArray lines = entry.getValue().getAsJsonArray();
            if (lines.size() == 0 || lines.size() > 6) {
                throw new IllegalArgumentException();
            }
            final List<String> list = new ArrayList<>();
            for (JsonElement line : lines) {
                list.add(clean(line.getAsString(), 200));
            }
            notes.put(entry.getKey(), Collections.unmodifiableList(list));
        }

        final List<ConfigChange> config = new ArrayList<>();
        if (json.has("config")) {
            final JsonArray changes = json.getAsJsonArray("config");
            // At most 12 changes; a key is dot-separated runs of lowercase letters, digits and
            // hyphens, so a.b-c passes while A.b, a..b and a trailing dot fail.
            if (changes.size() > 12) {
                throw new IllegalArgumentException();
            }
            for (JsonElement element : changes) {
                final JsonObject change = element.getAsJsonObject();
                final String key = text(change, "key", 120);
                if (!key.matches("[a-z0-9-]+(?:\\.[a-z0-9-]+)*")) {
                    throw new IllegalArgumentException();
                }
                // The default is at most 60 characters; an absent note becomes an empty map, for
                // which localized returns an empty string.
                config.add(new ConfigChange(key, text(change, "default", 60),
                        change.has("note") ? languages(change.getAsJsonObject("note"), 200) : Collections.emptyMap()));
            }
        }

        // Lists and maps are wrapped unmodifiable, so callers cannot change a parsed release.
        return new Release(version, channel, published, severity, minJava, new Jar(name, size, sha256,
                Collections.unmodifiableList(urls)), rollback, withdrawn, use, Collections.unmodifiableMap(notes),
                Collections.unmodifiableList(config));
    }

    /**
     * Requires an English entry and two-letter lowercase keys; every value must be a string that
     * passes clean with the given maximum.
     */
    private static Map<String, String> languages(final JsonObject json, final int max) {
        if (json == null || !json.has("en")) {
            throw new IllegalArgumentException();
        }
        final Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!entry.getKey().matches("[a-z]{2}")) {
                throw new IllegalArgumentException();
            }
            result.put(entry.getKey(), clean(entry.getValue().getAsString(), max));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Resolution order: the requested language, then English, then an empty string; a null or
     * empty map also yields an empty string.
     */
    static String localized(final Map<String, String> values, final String language) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        final String chosen = values.get(language);
        return chosen != null ? chosen : values.getOrDefault("en", "");
    }

    /**
     * Requires a JSON string, so a number or boolean is rejected even though Gson could convert
     * it.
     */
    private static String text(final JsonObject json, final String key, final int max) {
        final JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException();
        }
        return clean(value.getAsString(), max);
    }

    /**
     * Requires a JSON number within min to max inclusive.
     */
    private static int integer(final JsonObject json, final String key, final int min, final int max) {
        final JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException();
        }
        final int number = value.getAsInt();
        if (number < min || number > max) {
            throw new IllegalArgumentException();
        }
        return number;
    }

    /**
     * Checks without changing the value. It rejects empty text, more than max UTF-16 units, C0
     * controls including tab and newline, DEL and C1 controls, the section sign, left-to-right and
     * right-to-left marks, line and paragraph separators, and bidirectional embedding, override
     * and isolate controls. Example: "a\nb" fails on the newline.
     */
    static String clean(final String value, final int max) {
        if (value.isEmpty() || value.length() > max) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c < 0x20 || (c >= 0x7F && c < 0xA0) || c == 0x00A7 || c == 0x200E || c == 0x200F
                    || c == 0x2028 || c == 0x2029 || (c >= 0x202A && c <= 0x202E) || (c >= 0x2066 && c <= 0x2069)) {
                throw new IllegalArgumentException();
            }
        }
        return value;
    }

    /**
     * Maps the parse error of Instant.parse to IllegalArgumentException so it joins the single
     * failure path of parse.
     */
    private static long instant(final String value) {
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (DateTimeParseException ex) {
            throw new IllegalArgumentException();
        }
    }
}
