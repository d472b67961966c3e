/*
 * Handles the player report command: it checks the argument shape and the permission, then turns
 * the argument into a UUID, either directly or through a recently seen name. It then fetches the
 * full report asynchronously and sends it to the reply sink one line at a time. lines walks
 * PlayerReport.SECTIONS in order, collects source names, adds pending or unavailable notices and
 * hands each section to its own formatter. The JSON helpers never throw and fall back to null, an
 * empty array or "-", so missing or mistyped fields show as placeholders. Remote strings pass
 * through clean before they are shown.
 */
package com.github.galvalia.connectionguard.core.commands;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.messages.Lines;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;
import com.github.galvalia.connectionguard.core.player.PlayerFlag;
import com.github.galvalia.connectionguard.core.player.PlayerIntelUnavailable;
import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;
import com.github.galvalia.connectionguard.core.player.PlayerIntelligence;
import com.github.galvalia.connectionguard.core.player.PlayerReport;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonArray;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonElement;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Permission-gated player report command. */
public final class PlayerCommands {
    /** Permission required for the player command. */
    public static final String PERMISSION = "connectionguard.command.player";
    /** Punishment entries listed per report. */
    static final int SHOWN_ENTRIES = 5;
    /** Past names listed per report. */
    static final int SHOWN_NAMES = 8;
    /**
     * Formats dates in UTC, so a printed day does not depend on the server's time zone.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(ZoneOffset.UTC);

    private PlayerCommands() {
    }

    /** Consumes {@code cg player ...};
     * @param args command arguments after the {@code cg} alias
     * @param allowed permission predicate, tested only once the command shape matches
     * @param reply command-source feedback sink
     * @return whether the shape is ours */
    public static boolean handle(final String[] args, final Predicate<String> allowed,
                                 final Consumer<String> reply) {
        // Returning false lets other command handlers try the arguments; the permission is only
        // tested once the first word matches.
        if (args.length == 0 || !args[0].equalsIgnoreCase("player")) return false;
        final var messages = ConnectionGuard.getMessages();
        if (!allowed.test(PERMISSION)) {
            reply.accept(Lines.denied(messages));
            return true;
        }
        // Both "status" and an identifier need exactly two arguments, so "player a b" gets the
        // usage line.
        if (args.length != 2) {
            reply.accept(messages.getString("ops.player-usage"));
            return true;
        }
        // Status is checked before the enabled flag, so it still answers while the feature is off.
        if (args[1].equalsIgnoreCase("status")) {
            reply.accept(PlayerIntelligence.describe());
            /* The uploader reports its own counters. */
            reply.accept(PlayerIntelUploads.describe());
            return true;
        }
        if (!PlayerIntelligence.enabled()) {
            reply.accept(messages.getString("ops.player-off"));
            return true;
        }
        // UUID parsing is tried first, so a 32-digit hex name is treated as a UUID and never
        // looked up as a name.
        var uuid = parse(args[1]);
        var byName = uuid.isEmpty();
        if (byName) uuid = PlayerIntelligence.recent(args[1]);
        if (uuid.isEmpty()) {
            /* Unknown names and unresolvable input get the same answer. */
            reply.accept(messages.getString("ops.player-unknown"));
            return true;
        }
        final var player = uuid.get();
        /* Only version-4 UUIDs can be checked; other identities get their own answer rather than
         * "not linked". */
        if (player.version() != 4) {
            reply.accept(messages.getString("ops.player-uncheckable"));
            return true;
        }
        if (!PlayerIntelligence.ready()) {
            reply.accept(messages.getString("ops.player-not-linked"));
            return true;
        }
        // The header echoes the name as typed, or the canonical dashed UUID when a UUID was given.
        final var label = byName ? args[1] : player.toString();
        // handle returns true at once; the report or the error reaches the reply sink later, when
        // the future completes.
        PlayerIntelligence.lookupFull(player).whenComplete((report, error) -> {
            if (error != null) {
                reply.accept(unavailable(messages, PlayerIntelUnavailable.kind(error)));
                return;
            }
            for (var line : lines(messages, label, report)) reply.accept(line);
        });
        return true;
    }

    /** Maps an unavailability kind to its message; other kinds show their identifier. */
    static String unavailable(final MessageCatalog messages, final PlayerIntelUnavailable.Kind kind) {
        // Kinds without a dedicated message are passed into the generic message by their
        // identifier.
        return switch (kind) {
            case NOT_LINKED -> messages.getString("ops.player-not-linked");
            case AGREEMENT_REQUIRED -> messages.getString("ops.player-agreement");
            case OUTDATED -> messages.getString("ops.player-outdated");
            default -> messages.text("ops.player-unavailable", kind.id());
        };
    }

    /**
     * Produces the header, one line per flag (or a no-flags line), the section lines, the merged
     * source list and a closing disclaimer that is always last.
     */
    static List<String> lines(final MessageCatalog messages, final String label,
                              final PlayerReport report) {
        final List<String> out = new ArrayList<>();
        out.add(messages.text("ops.player-header", label));
        if (report.flags.isEmpty()) out.add(messages.getString("ops.player-no-flags"));
        for (var flag : report.flags) {
            out.add(messages.text("ops.player-flag", flag.severity.id(), flag.text));
        }
        // A LinkedHashSet removes source names repeated across sections and keeps them in
        // first-seen order.
        final Set<String> sources = new LinkedHashSet<>();
        for (var section : PlayerReport.SECTIONS) {
            final var data = report.section(section);
            // A section absent from the report is skipped entirely and gets no pending or missing
            // notice.
            if (data == null) continue;
            for (var source : array(data, "sources")) {
                var name = text(source.getAsJsonObject(), "name");
                if (name != null) sources.add(name);
            }
            final var state = report.status.get(section);
            final var title = messages.getString("ops.player-label-" + section);
            // A non-positive retryIn falls back to 30; for example, retryIn 0 prints 30.
            if ("pending".equals(state)) {
                out.add(messages.text("ops.player-pending", title,
                        report.retryIn > 0 ? report.retryIn : 30));
            } else if ("unavailable".equals(state)) {
                out.add(messages.text("ops.player-missing", title));
            }
            // Unavailable sections show only their notice, while pending sections still render
            // whatever data they already carry.
            if ("unavailable".equals(state)) continue;
            switch (section) {
                case "punishments" -> punishments(messages, data, out);
                case "account" -> account(messages, data, out);
                case "gameplay" -> gameplay(messages, data, out);
                case "alts" -> alts(messages, data, out);
                // Any section name not matched above is rendered with the servers formatter.
                default -> servers(messages, data, out);
            }
        }
        if (!sources.isEmpty()) out.add(messages.text("ops.player-sources", String.join(", ", sources)));
        out.add(messages.getString("ops.player-not-proof"));
        return out;
    }

    private static void punishments(final MessageCatalog messages, final JsonObject data,
                                    final List<String> out) {
        final var active = object(data, "in_force");
        final var totals = object(data, "totals");
        // When in_force or totals is absent, object returns null and number then prints "-" for
        // those fields.
        out.add(messages.text("ops.player-punishments", number(active, "bans"),
                number(active, "mutes"), number(totals, "bans"), number(data, "networks"),
                number(data, "last_30d")));
        var shown = 0;
        for (var value : array(data, "entries")) {
            // The post-increment counts entries as they are read, so the loop breaks on the sixth
            // and at most SHOWN_ENTRIES are listed.
            if (shown++ >= SHOWN_ENTRIES) break;
            final var entry = value.getAsJsonObject();
            var source = text(entry, "list_name");
            /* Crowd entries without a list name get a localized label. */
            if (source == null) {
                // Without a list name, crowd entries show the localized crowd label and others
                // show their raw source; when neither is present the column shows "-".
                source = "crowd".equals(text(entry, "origin"))
                        ? messages.getString("ops.player-crowd") : text(entry, "source");
            }
            // In the status column a revocation wins over the active flag, and the column is empty
            // when neither applies.
            out.add(messages.text("ops.player-punishment", text(entry, "type"),
                    text(entry, "category"), source == null ? "-" : source,
                    day(entry, "issued_at"), day(entry, "expires_at"),
                    has(entry, "revoked_at") ? messages.getString("ops.player-revoked")
                            : bool(entry, "active") ? messages.getString("ops.player-active") : ""));
        }
    }

    private static void account(final MessageCatalog messages, final JsonObject data,
                                final List<String> out) {
        out.add(messages.text("ops.player-account", day(data, "first_seen"),
                day(object(data, "estimated_age"), "at_least_since"), number(data, "name_changes")));
        /* Only plain Minecraft-style names are shown, at most SHOWN_NAMES of them. */
        final List<String> names = new ArrayList<>();
        for (var value : array(data, "names")) {
            var name = text(value.getAsJsonObject(), "name");
            // Names failing the pattern are skipped without using up the cap of SHOWN_NAMES.
            if (name != null && name.matches("[A-Za-z0-9_]{1,16}") && names.size() < SHOWN_NAMES) {
                names.add(name);
            }
        }
        if (!names.isEmpty()) out.add(messages.text("ops.player-names", String.join(", ", names)));
        // The reactivation line appears only when the object is present.
        final var gap = object(data, "reactivated");
        if (gap != null) {
            out.add(messages.text("ops.player-reactivated", day(gap, "at"), number(gap, "gap_days")));
        }
    }

    private static void gameplay(final MessageCatalog messages, final JsonObject data,
                                 final List<String> out) {
        final var hypixel = object(data, "hypixel");
        final var wynncraft = object(data, "wynncraft");
        if (hypixel != null) {
            out.add(messages.text("ops.player-hypixel", decimal(hypixel, "level"),
                    day(hypixel, "first_login"), decimal(object(hypixel, "bedwars"), "fkdr"),
                    decimal(object(hypixel, "skywars"), "kdr")));
        }
        if (wynncraft != null) {
            out.add(messages.text("ops.player-wynncraft", day(wynncraft, "first_join"),
                    decimal(wynncraft, "playtime_hours")));
        }
        // The playtime line is left out entirely when the value is missing, rather than printed as
        // "-".
        if (has(data, "crowd_playtime_30d")) {
            out.add(messages.text("ops.player-playtime", number(data, "crowd_playtime_30d")));
        }
        for (var value : array(data, "anomalies")) {
            final var text = text(value.getAsJsonObject(), "text");
            if (text != null) out.add(messages.text("ops.player-anomaly", clean(text)));
        }
    }

    private static void alts(final MessageCatalog messages, final JsonObject data,
                             final List<String> out) {
        final var address = object(data, "shared_address");
        // A missing listed array counts as 0, and a missing shared_address prints "0" instead of
        // "-".
        out.add(messages.text("ops.player-alts", array(data, "listed").size(),
                number(data, "evasion_networks"), number(data, "bot_networks"),
                address == null ? "0" : number(address, "accounts")));
    }

    private static void servers(final MessageCatalog messages, final JsonObject data,
                                final List<String> out) {
        out.add(messages.text("ops.player-servers", number(data, "networks"), number(data, "known_days"),
                number(data, "active_days_30d"), number(data, "public_servers")));
    }

    private static boolean has(final JsonObject object, final String key) {
        // Treats a JSON null the same as a missing key.
        return object != null && object.has(key) && !object.get(key).isJsonNull();
    }

    private static JsonObject object(final JsonObject object, final String key) {
        // A value of another type yields null, just as a missing key does.
        return has(object, key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : null;
    }

    private static JsonArray array(final JsonObject object, final String key) {
        // Returns a new empty array when the key is missing, so callers' loops run zero times.
        return has(object, key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String text(final JsonObject object, final String key) {
        // Only primitive values are read, so numbers and booleans come back as their string form,
        // already cleaned.
        return has(object, key) && object.get(key).isJsonPrimitive() ? clean(object.get(key).getAsString()) : null;
    }

    private static boolean bool(final JsonObject object, final String key) {
        // False when the key is missing or the value is not a primitive.
        return has(object, key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
    }

    private static String number(final JsonObject object, final String key) {
        try {
            // A value that is not numeric makes getAsLong throw; the catch turns that into "-".
            return has(object, key) ? String.valueOf(object.get(key).getAsLong()) : "-";
        } catch (RuntimeException odd) {
            return "-";
        }
    }

    private static String decimal(final JsonObject object, final String key) {
        try {
            if (!has(object, key)) return "-";
            final double value = object.get(key).getAsDouble();
            // Whole values print without decimals, and others print with two: 3.0 gives "3" and
            // 2.456 gives "2.46". Locale.ROOT keeps the decimal point a dot.
            return value == Math.rint(value) ? String.valueOf((long) value)
                    : String.format(Locale.ROOT, "%.2f", value);
        } catch (RuntimeException odd) {
            return "-";
        }
    }

    /** Epoch milliseconds to a UTC date, or "-" when missing or malformed. */
    private static String day(final JsonObject object, final String key) {
        try {
            // An epoch of 0 prints "1970-01-01"; values that are not numeric or out of range throw
            // and fall back to "-".
            return has(object, key)
                    ? DAY.format(Instant.ofEpochMilli(object.get(key).getAsLong())) : "-";
        } catch (RuntimeException odd) {
            return "-";
        }
    }

    /** Strips control characters and section signs, turns ampersands into plus signs so they are
     * not read as colour codes, and caps the length at 240 characters. */
    private static String clean(final String value) {
        final var clean = value.replaceAll("[\\p{Cntrl}§]", "").replace('&', '+').trim();
        // For example, 300 cleaned characters become their first 240.
        return clean.length() > 240 ? clean.substring(0, 240) : clean;
    }

    /** Accepts only the dashed UUID form and the 32-digit form without dashes. */
    static Optional<UUID> parse(final String value) {
        try {
            var canonical = value;
            // Inserts dashes in the 8-4-4-4-12 pattern, so the dashless form reaches the same
            // check as the dashed form.
            if (canonical.matches("[0-9a-fA-F]{32}")) {
                canonical = canonical.substring(0, 8) + "-" + canonical.substring(8, 12) + "-"
                        + canonical.substring(12, 16) + "-" + canonical.substring(16, 20) + "-"
                        + canonical.substring(20);
            }
            // Any input not in the exact dashed hex layout yields an empty result and is then
            // treated as a name.
            return canonical.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                    ? Optional.of(UUID.fromString(canonical)) : Optional.empty();
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }
}
