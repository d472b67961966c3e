/*
 * Keeps decisions from the last 24 hours under random four-character codes, so they can be found
 * by code or by name or address, or listed. One store is current at a time. The memory-only store
 * with no file is current until open switches to a file-backed store and carries its entries over;
 * reset returns to memory. Every add and lookup prunes expired entries first. On a file-backed
 * store, a change schedules one write 30 seconds later, which rewrites the whole JSON file through
 * a temporary file. Static entry points read the volatile current store and then lock that
 * instance for each operation.
 */
package com.github.galvalia.connectionguard.core.notice;

import com.github.galvalia.connectionguard.api.v1.DecisionObservation;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonArray;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** The in-memory and persisted lookup for ConnectionGuard's most recent decisions. */
public final class RecentDecisions {
	public static final String FILE = "recent-decisions.json";

	/**
	 * An entry is pruned once now minus its time exceeds this, so one exactly 24 hours old is
	 * still kept.
	 */
	static final long KEEP_MILLIS = TimeUnit.HOURS.toMillis(24);

	static final int MAX = 10_000;
	static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Has no file, so it never schedules or performs writes; it is the current store before open
	 * and after reset.
	 */
	private static final RecentDecisions MEMORY = new RecentDecisions(null);
	/**
	 * Volatile so static readers see the store installed by open or reset without taking the class
	 * lock.
	 */
	private static volatile RecentDecisions current = MEMORY;

	private final Path file;
	/**
	 * Insertion order doubles as time order, oldest first; prune, put and latestFor rely on it.
	 */
	private final LinkedHashMap<String, RecentDecision> byCode = new LinkedHashMap<>();

	/**
	 * Set when entries changed since the last successful write; write does nothing while it is
	 * false.
	 */
	private boolean dirty;

	/**
	 * The pending delayed write, if any; it is kept so that changes made within the delay share
	 * one write.
	 */
	private ScheduledFuture<?> flush;

	private RecentDecisions(Path file) {
		this.file = file;
	}

	/**
	 * Opens (or switches to) the store in `dataFolder`, migrating memory-held decisions and loading
	 * persisted ones. It has no effect when `dataFolder` is already the open store.
	 */
	public static synchronized void open(Path dataFolder) {
		if (dataFolder == null) return;
		var next = dataFolder.resolve(FILE);
		// Reopening the same folder keeps the existing store and its pending write.
		if (next.equals(current.file)) return;
		var opened = new RecentDecisions(next);
		// Disk entries are loaded first, so migrated entries are appended after them. A migrated
		// code equal to a loaded one keeps the loaded entry's position, because LinkedHashMap.put
		// does not reorder an existing key.
		opened.load(System.currentTimeMillis());

		// Migrated entries replace anything with the same code loaded from disk; the old store is
		// flushed and stopped afterwards. The new store is installed under the old store's lock, so
		// a decision recorded meanwhile is either migrated here or handed on by add.
		var previous = current;
		synchronized (previous) {
			for (var decision : previous.byCode.values()) opened.put(decision);
			current = opened;
		}
		// Flushes the previous store to its own file before it is dropped; for the memory store
		// this writes nothing.
		previous.closeStore();
		if (previous == MEMORY) {
			synchronized (MEMORY) {
				// Emptying the memory store keeps a later reset from bringing back entries that
				// already moved to the file store.
				MEMORY.byCode.clear();
			}
		}
	}

	/**
	 * Cancels the current store's pending flush and persists its state.
	 */
	public static synchronized void close() {
		current.closeStore();
	}

	/**
	 * Records one decision; see {@link #add}.
	 */
	public static RecentDecision record(
		long at,
		String name,
		String ip,
		DecisionObservation.Reason reason,
		RecentDecision.Outcome outcome,
		RecentDecision.Kind kind,
		String operator,
		String country
	) {
		return current.add(at, name, ip, reason, outcome, kind, operator, country);
	}

	/**
	 * The decision referenced by a four-letter code.
	 */
	public static Optional<RecentDecision> byCode(String code) {
		return current.find(code, System.currentTimeMillis());
	}

	/**
	 * The newest decision for a name or address.
	 */
	public static Optional<RecentDecision> latest(String nameOrIp) {
		return current.latestFor(nameOrIp, System.currentTimeMillis());
	}

	/**
	 * Decisions recorded in the last 24 hours, oldest first.
	 */
	public static List<RecentDecision> lastDay() {
		return current.all(System.currentTimeMillis());
	}

	/**
	 * Whether `text` is four characters spelled with the unambiguous alphabet used by generated codes.
	 */
	public static boolean looksLikeCode(String text) {
		// Example: "ab2c" passes after upper-casing, "abc1" fails because 1 is not in the
		// alphabet, and "abc" fails on length.
		if (text == null || text.length() != 4) return false;
		for (var character : text.toUpperCase(Locale.ROOT).toCharArray()) {
			if (ALPHABET.indexOf(character) < 0) return false;
		}
		return true;
	}

	/**
	 * Stores one decision under a freshly generated code and returns it.
	 */
	private synchronized RecentDecision add(
		long at,
		String name,
		String ip,
		DecisionObservation.Reason reason,
		RecentDecision.Outcome outcome,
		RecentDecision.Kind kind,
		String operator,
		String country
	) {
		// A store that open replaced while this call waited for its lock hands the decision on.
		if (this != current) return current.add(at, name, ip, reason, outcome, kind, operator, country);
		// Pruning first frees the codes of expired entries before the uniqueness check below.
		prune(at);
		String code;
		// Redraws until the code is unused; MAX is far below the number of four-character
		// combinations, so a free code always exists.
		do {
			var chars = new char[4];
			for (var i = 0; i < chars.length; i++) chars[i] = ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length()));
			code = new String(chars);
		} while (byCode.containsKey(code));
		var decision = new RecentDecision(code, at, name, ip, reason, outcome, kind, operator, country);
		put(decision);
		changed();
		return decision;
	}

	/**
	 * Inserts one decision while bounding memory by removing the oldest when required.
	 */
	private synchronized void put(RecentDecision decision) {
		byCode.put(decision.code, decision);
		// Example: with MAX entries held, one more insert makes the size MAX + 1, and the head
		// entry, the oldest, is removed.
		while (byCode.size() > MAX) {
			var oldest = byCode.keySet().iterator();
			oldest.next();
			oldest.remove();
		}
	}

	/**
	 * Returns the unexpired decision for `code`, case-insensitively.
	 */
	private synchronized Optional<RecentDecision> find(String code, long now) {
		if (code == null) return Optional.empty();
		prune(now);
		// Generated codes are uppercase, so upper-casing the query makes the lookup
		// case-insensitive.
		return Optional.ofNullable(byCode.get(code.toUpperCase(Locale.ROOT)));
	}

	/**
	 * Returns a bounded snapshot, oldest first.
	 */
	private synchronized List<RecentDecision> all(long now) {
		prune(now);
		return new ArrayList<>(byCode.values());
	}

	/**
	 * Finds the newest retained decision whose name or address matches `nameOrIp`.
	 */
	private synchronized Optional<RecentDecision> latestFor(String nameOrIp, long now) {
		if (nameOrIp == null || nameOrIp.isEmpty()) return Optional.empty();
		prune(now);
		RecentDecision newest = null;
		// Keeps the last match; because iteration runs oldest first, that match is the newest.
		for (var decision : byCode.values()) {
			if ((nameOrIp.equalsIgnoreCase(decision.name) || nameOrIp.equalsIgnoreCase(decision.ip))) {
				newest = decision;
			}
		}
		return Optional.ofNullable(newest);
	}

	/**
	 * Removes expired entries from the head and stops at the first kept one, which relies on time
	 * order; callers hold the store's lock.
	 */
	private void prune(long now) {
		var oldest = byCode.values().iterator();
		while (oldest.hasNext() && now - oldest.next().at > KEEP_MILLIS) {
			oldest.remove();
			// A removal leaves the file stale, but the memory store never becomes dirty.
			dirty = file != null;
		}
	}

	private void changed() {
		if (file == null) return;
		dirty = true;
		// A write is scheduled only when none is pending; changes made before it runs are
		// included, because it serialises the map as it is at that time.
		if (flush == null || flush.isDone()) {
			flush = Notices.TIMER.schedule(this::write, 30, TimeUnit.SECONDS);
		}
	}

	/**
	 * Cancels the pending flush and persists current state.
	 */
	private synchronized void closeStore() {
		// cancel(false) does not interrupt a write already running; the direct write below returns
		// early if nothing is dirty.
		if (flush != null) flush.cancel(false);
		write();
	}

	private synchronized void write() {
		if (file == null || !dirty) return;
		prune(System.currentTimeMillis());
		var list = new JsonArray();
		for (var d : byCode.values()) {
			var entry = new JsonObject();
			entry.addProperty("code", d.code);
			entry.addProperty("at", d.at);
			// A null name, kind, operator or country is omitted, and load reads a missing key back
			// as null.
			if (d.name != null) entry.addProperty("name", d.name);
			entry.addProperty("ip", d.ip);
			entry.addProperty("reason", d.reason.name());
			entry.addProperty("outcome", d.outcome.name());
			if (d.kind != null) entry.addProperty("kind", d.kind.name());
			if (d.operator != null) entry.addProperty("operator", d.operator);
			if (d.country != null) entry.addProperty("country", d.country);
			list.add(entry);
		}
		var root = new JsonObject();
		root.addProperty("version", 1);
		root.add("decisions", list);
		try {
			// Refuse to write through a symbolic link.
			if (Files.isSymbolicLink(file) || Files.isSymbolicLink(file.getParent())) return;
			Files.createDirectories(file.getParent());
			// Writing a sibling file and then moving it over means that, when the move is atomic,
			// readers never see a partially written file.
			Path temporary = file.resolveSibling(FILE + ".tmp");
			Files.write(temporary, root.toString().getBytes(StandardCharsets.UTF_8));
			try {
				// Owner-only access where POSIX permissions are supported; elsewhere the file
				// keeps its default permissions.
				Files.setPosixFilePermissions(
					temporary,
					PosixFilePermissions.fromString("rw-------")
				);
			} catch (UnsupportedOperationException ignored) {}
			try {
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
			}
			// Cleared only after the move succeeds; on any failure the store stays dirty so a
			// later write can retry.
			dirty = false;
		}
		catch (IOException | RuntimeException ignored) {}
	}

	private synchronized void load(long now) {
		// Skips missing files, directories and symbolic links.
		if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return;
		try {
			// A file above 8 MiB is ignored entirely.
			if (Files.size(file) > 8L * 1024 * 1024) return;
			var root = JsonParser.parseString(
				new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
			);
			for (var element : root.getAsJsonObject().getAsJsonArray("decisions")) {
				// A malformed entry (missing key, wrong type, unknown enum name) is skipped
				// without stopping the rest.
				try {
					var entry = element.getAsJsonObject();
					var at = entry.get("at").getAsLong();
					// Example: with now = 100,000, an entry at 160,001 is skipped as more than a
					// minute in the future, while one at 160,000 is kept.
					if (now - at > KEEP_MILLIS || at > now + 60_000) continue;

					var code = entry.get("code").getAsString();
					if (!looksLikeCode(code)) continue;
					// put applies the MAX cap while loading, so a file with more than MAX valid
					// entries keeps only its last MAX.
					put(
						new RecentDecision(
							code,
							at,
							text(entry, "name"),
							entry.get("ip").getAsString(),
							DecisionObservation.Reason.valueOf(entry.get("reason").getAsString()),
							RecentDecision.Outcome.valueOf(entry.get("outcome").getAsString()),
							entry.has("kind") ? RecentDecision.Kind.valueOf(entry.get("kind").getAsString()) : null,
							text(entry, "operator"),
							text(entry, "country")
						)
					);
				}
				catch (RuntimeException ignored) {}
			}
		}
		catch (IOException | RuntimeException ignored) {}
	}

	/**
	 * Returns null for a missing key or a JSON null, so optional fields come back as null.
	 */
	private static String text(JsonObject entry, String key) {
		return entry.has(key) && !entry.get(key).isJsonNull() ? entry.get(key).getAsString() : null;
	}

	/** Clears every retained decision and falls back to the memory-only store. */
	static synchronized void reset() {
		// Stop the current store from persisting (and cancel its timer) before discarding it.
		current.closeStore();
		synchronized (MEMORY) {
			MEMORY.byCode.clear();
		}
		current = MEMORY;
	}
}
