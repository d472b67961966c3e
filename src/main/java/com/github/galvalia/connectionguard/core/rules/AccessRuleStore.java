/*
 * The access rules, kept as JSON in rules.json in the data folder. Every change rewrites the file
 * through a temporary file, and snapshot hands out an unmodifiable copy, so readers never see a
 * half-made list. Expired rules are dropped when the next rule is added.
 */
package com.github.galvalia.connectionguard.core.rules;

import com.github.galvalia.connectionguard.libs.com.google.gson.JsonArray;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonElement;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class AccessRuleStore {

    private final Path file;
    private volatile List<AccessRule> rules = List.of();

    public AccessRuleStore(Path file) {
        this.file = file;
    }

    /** Reads the file when it exists; an unreadable file leaves the store empty and throws. */
    public synchronized void load() throws IOException {
        if (!Files.isRegularFile(file)) {
            return;
        }
        List<AccessRule> loaded = new ArrayList<>();
        try {
            for (JsonElement element : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = element.getAsJsonObject();
                loaded.add(new AccessRule(o.get("id").getAsString(), AccessRule.Type.valueOf(o.get("type").getAsString()),
                        AccessRule.Scope.valueOf(o.get("scope").getAsString()), o.get("target").getAsString(),
                        o.get("created").getAsLong(), o.get("expires").getAsLong()));
            }
        } catch (RuntimeException malformed) {
            throw new IOException("rules.json is malformed", malformed);
        }
        rules = List.copyOf(loaded);
    }

    public List<AccessRule> snapshot() {
        return rules;
    }

    public synchronized void add(AccessRule rule, long now) throws IOException {
        List<AccessRule> next = new ArrayList<>();
        for (AccessRule kept : rules) {
            if (kept.activeAt(now)) next.add(kept);
        }
        next.add(rule);
        JsonArray array = new JsonArray();
        for (AccessRule r : next) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.getId());
            o.addProperty("type", r.getType().name());
            o.addProperty("scope", r.getScope().name());
            o.addProperty("target", r.getTarget());
            o.addProperty("created", r.getCreatedAt());
            o.addProperty("expires", r.getExpiresAt());
            array.add(o);
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, array.toString(), StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        rules = List.copyOf(next);
    }
}
