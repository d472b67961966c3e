/*
 * Holds one player's report from Intel Cloud: its flags, its sections as JSON objects, the state of
 * each section and when to ask again. parse reads a lookup answer: an answer without a players
 * array is refused as FAILED, while a malformed player entry, one for a UUID that was not asked
 * for, or a repeated one is skipped alone, so its siblings still count. Only the known SECTIONS
 * are kept.
 */
package com.github.galvalia.connectionguard.core.player;

import com.github.galvalia.connectionguard.libs.com.google.gson.JsonElement;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** One player's Intel Cloud report. */
public final class PlayerReport {

    /** The report sections, in the order they are shown. */
    public static final List<String> SECTIONS = Collections.unmodifiableList(Arrays.asList(
            "punishments", "account", "gameplay", "alts", "servers"));

    /** Longest retry hint accepted, in seconds: one day. */
    private static final int MAX_RETRY = 86_400;

    public final UUID uuid;
    public final List<PlayerFlag> flags;
    /** Section name to its state: ready, pending or unavailable. */
    public final Map<String, String> status;
    /** Seconds until a pending report is worth asking for again; 0 when not given. */
    public final int retryIn;
    /** When the answer arrived, in epoch milliseconds. */
    public final long receivedAt;
    private final Map<String, JsonObject> sections;

    private PlayerReport(UUID uuid, List<PlayerFlag> flags, Map<String, JsonObject> sections,
                         Map<String, String> status, int retryIn, long receivedAt) {
        this.uuid = uuid;
        this.flags = Collections.unmodifiableList(flags);
        this.sections = sections;
        this.status = Collections.unmodifiableMap(status);
        this.retryIn = retryIn;
        this.receivedAt = receivedAt;
    }

    /** The section's data, or null when the report has none. */
    public JsonObject section(String name) {
        return sections.get(name);
    }

    /** Whether some section is still being gathered. */
    public boolean pending() {
        return status.containsValue("pending");
    }

    /** A new list of the flags at or above the severity. */
    public List<PlayerFlag> flagsAtLeast(PlayerFlag.Severity severity) {
        List<PlayerFlag> out = new ArrayList<>();
        for (PlayerFlag flag : flags) {
            if (flag.severity.compareTo(severity) >= 0) out.add(flag);
        }
        return out;
    }

    /** Reads a lookup answer for the requested players. */
    public static PlayerIntelSource.Result parse(JsonObject body, List<UUID> requested, long now) {
        if (body == null || !body.has("players") || !body.get("players").isJsonArray()) {
            throw new PlayerIntelUnavailable(PlayerIntelUnavailable.Kind.FAILED, 0);
        }
        Set<UUID> asked = new HashSet<>(requested);
        Set<UUID> seen = new HashSet<>();
        List<PlayerReport> players = new ArrayList<>();
        for (JsonElement element : body.getAsJsonArray("players")) {
            PlayerReport report;
            try {
                report = player(element.getAsJsonObject(), now);
            } catch (RuntimeException malformed) {
                continue;
            }
            if (asked.contains(report.uuid) && seen.add(report.uuid)) players.add(report);
        }
        return new PlayerIntelSource.Result(players, retry(body.get("retry_in")));
    }

    private static PlayerReport player(JsonObject json, long now) {
        UUID uuid = UUID.fromString(json.get("uuid").getAsString());
        List<PlayerFlag> flags = new ArrayList<>();
        if (json.has("flags")) {
            for (JsonElement element : json.getAsJsonArray("flags")) {
                JsonObject flag = element.getAsJsonObject();
                PlayerFlag.Severity severity = PlayerFlag.Severity.parse(flag.get("severity").getAsString());
                if (severity == null) throw new IllegalArgumentException("unknown severity");
                flags.add(new PlayerFlag(flag.get("code").getAsString(), severity,
                        flag.get("section").getAsString(), flag.get("text").getAsString()));
            }
        }
        Map<String, JsonObject> sections = new HashMap<>();
        Map<String, String> status = new LinkedHashMap<>();
        JsonObject data = json.has("sections") ? json.getAsJsonObject("sections") : new JsonObject();
        JsonObject states = json.has("status") ? json.getAsJsonObject("status") : new JsonObject();
        for (String name : SECTIONS) {
            if (data.has(name) && data.get(name).isJsonObject()) sections.put(name, data.getAsJsonObject(name));
            if (states.has(name) && states.get(name).isJsonPrimitive()) status.put(name, states.get(name).getAsString());
        }
        return new PlayerReport(uuid, flags, sections, status, retry(json.get("retry_in")), now);
    }

    /** Seconds from 1 to a day; anything else is 0. */
    private static int retry(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return 0;
        long seconds = value.getAsLong();
        return seconds > 0 && seconds <= MAX_RETRY ? (int) seconds : 0;
    }
}
