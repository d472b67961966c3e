/*
 * Stores the update state as one JSON file, state.json, in a given directory: a staged update, the
 * auto-update mode, the last run version and a record of which staff have been shown an update
 * notice. load reads and checks the file strictly and turns any bad shape into an IOException.
 * save writes the whole object to a temp file and moves it over the old one. reserveStaff reads
 * and changes the staff map in memory, so a later save is needed to keep that change. All three
 * methods synchronize on the instance, so they share the fields under one lock.
 */
package com.github.galvalia.connectionguard.core.update;

import com.github.galvalia.connectionguard.libs.com.google.gson.JsonElement;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Persisted update state: staged update, auto mode and staff notices, kept as a bounded JSON object. */
final class UpdateState {
    enum Auto { OFF, SECURITY, ALL }

    /**
     * Describes one staged update: the target version, its SHA-256 hex digest, the version it
     * replaces, the time stored in at, and whether it is a rollback.
     */
    static final class Staged {
        final String version;
        final String sha256;
        final String from;
        final long at;
        final boolean rollback;

        Staged(String version, String sha256, String from, long at, boolean rollback) {
            this.version = version;
            this.sha256 = sha256;
            this.from = from;
            this.at = at;
            this.rollback = rollback;
        }
    }

    /**
     * Maps a hex SHA-256 of a player UUID to "version|day". The TreeMap keeps the keys sorted, so
     * save writes them in a stable order.
     */
    final Map<String, String> staff = new TreeMap<>();

    long issued;
    String lastRun;
    Auto auto;
    Staged staged;

    /**
     * Caps the staff map. load rejects a file with more entries than this, and reserveStaff
     * refuses new players once the map is full.
     */
    static final int MAX_STAFF = 4096;

    private final Path file;

    UpdateState(Path directory) {
        this.file = directory.resolve("state.json");
    }

    synchronized void load() throws IOException {
        // A missing file is not an error; the fields keep their current values.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // Refuses symbolic links and files over 600,000 bytes before anything is read into memory.
        if (Files.isSymbolicLink(file) || Files.size(file) > 600_000) {
            throw new IOException("Update state is invalid.");
        }
        // A missing field, a wrong JSON type, an unknown Auto name or a failed pattern check
        // throws a RuntimeException here, and the catch below rethrows it as an IOException.
        try {
            JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("version").getAsInt() != 1) {
                throw new IllegalArgumentException();
            }
            issued = root.has("issued") ? root.get("issued").getAsLong() : 0;
            lastRun = root.has("last_run") ? version(root.get("last_run").getAsString()) : null;
            auto = root.has("auto") ? Auto.valueOf(root.get("auto").getAsString()) : null;
            if (root.has("staged")) {
                JsonObject staged = root.getAsJsonObject("staged");
                String sha = staged.get("sha256").getAsString();
                // The digest must be exactly 64 lowercase hex characters; uppercase hex is
                // rejected.
                if (!sha.matches("[a-f0-9]{64}")) {
                    throw new IllegalArgumentException();
                }
                // rollback is false when the key is absent, and save writes it only when it is
                // true, so a load followed by a save keeps it unchanged.
                this.staged = new Staged(version(staged.get("version").getAsString()), sha,
                        version(staged.get("from").getAsString()), staged.get("at").getAsLong(),
                        staged.has("rollback") && staged.get("rollback").getAsBoolean());
            }
            if (root.has("staff")) {
                for (Map.Entry<String, JsonElement> record : root.getAsJsonObject("staff").entrySet()) {
                    // Keys must look like the output of hash. Reaching the cap makes the whole
                    // file invalid rather than cutting it short.
                    if (!record.getKey().matches("[a-f0-9]{64}") || staff.size() >= MAX_STAFF) {
                        throw new IllegalArgumentException();
                    }
                    String value = record.getValue().getAsString();
                    // The value must be a version of up to 24 characters, a pipe, and a day of 1
                    // to 6 digits, for example "1.4.2|19876". reserveStaff relies on that pipe
                    // being there.
                    if (!value.matches("[0-9A-Za-z.-]{1,24}\\|[0-9]{1,6}")) {
                        throw new IllegalArgumentException();
                    }
                    staff.put(record.getKey(), value);
                }
            }
        } catch (RuntimeException invalid) {
            throw new IOException("Update state is invalid; it starts fresh.");
        }
    }

    synchronized void save() throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.addProperty("issued", issued);
        if (lastRun != null) {
            root.addProperty("last_run", lastRun);
        }
        if (auto != null) {
            root.addProperty("auto", auto.name());
        }
        if (staged != null) {
            JsonObject object = new JsonObject();
            object.addProperty("version", staged.version);
            object.addProperty("sha256", staged.sha256);
            object.addProperty("from", staged.from);
            object.addProperty("at", staged.at);
            if (staged.rollback) {
                object.addProperty("rollback", true);
            }
            root.add("staged", object);
        }
        JsonObject staffObject = new JsonObject();
        for (Map.Entry<String, String> record : staff.entrySet()) {
            staffObject.addProperty(record.getKey(), record.getValue());
        }
        root.add("staff", staffObject);
        // The temp file is created in the same directory, so the move below stays on one file
        // store and can be atomic.
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), ".cg-state-", ".tmp");
        try {
            // createTempFile has already made the file, so the write truncates it and replaces its
            // contents.
            Files.write(temp, root.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
            // ATOMIC_MOVE means a reader sees either the old file or the new one, never a partial
            // write.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp path no longer exists. If the write or the move
            // fails, this removes the leftover temp file.
            Files.deleteIfExists(temp);
        }
    }

    /** True only for the first staff notice allowed by this policy. */
    synchronized boolean reserveStaff(UUID uuid, String version, boolean daily, long day) {
        // Only a salted hash of the UUID is used as the key, so the raw UUID is never stored.
        String key = hash(uuid);
        String value = staff.get(key);
        if (value != null) {
            int separator = value.indexOf('|');
            boolean sameVersion = value.substring(0, separator).equals(version);
            // Example: the stored value is "2.0|100" and the call is for version "2.0" with day
            // 101. If daily is false, this returns false because the version was already shown. If
            // daily is true, 100 >= 101 is false, so the entry is rewritten and the call returns
            // true.
            if (sameVersion && (!daily || Long.parseLong(value.substring(separator + 1)) >= day)) {
                return false;
            }
        } else if (staff.size() >= MAX_STAFF) {
            return false;
        }
        // Overwrites the entry, so only the latest version and day are kept for each player.
        staff.put(key, version + "|" + day);
        return true;
    }

    private static String version(String value) {
        // Allows 1 to 24 letters, digits, dots or hyphens. A null value is rejected as well.
        if (value == null || !value.matches("[0-9A-Za-z.-]{1,24}")) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    private static String hash(UUID uuid) {
        MessageDigest digest = UpdateDownloader.sha256();
        // The fixed prefix is hashed together with the UUID's string form, and the digest is
        // stored as hex.
        return UpdateDownloader.hex(digest.digest(("cg-update-notice-v1:" + uuid)
                .getBytes(StandardCharsets.UTF_8)));
    }
}
