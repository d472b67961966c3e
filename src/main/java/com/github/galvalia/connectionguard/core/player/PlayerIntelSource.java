/*
 * Defines a source that answers batched player lookups; callers can check readiness with ready,
 * and close releases resources and does nothing by default.
 */
package com.github.galvalia.connectionguard.core.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The player-intelligence boundary: where {@link PlayerReport}s come from.
 */
public interface PlayerIntelSource {
	/** Whether the source can perform a query right now. */
	boolean ready();

	/**
	 * Resolves `players`; `prioritized` marks a lookup that should be handled first.
	 */
	Result lookup(List<UUID> players, boolean prioritized);

	/** Release resources held by the source. */
	default void close() {}

	/** One lookup: a report per resolving identifier, and when to ask again for the rest. */
	final class Result {
		public final List<PlayerReport> players;

		/** Delay until unresolved identifiers may be looked up again. */
		public final int retryIn;

		public Result(List<PlayerReport> players, int retryIn) {
			// The list is copied and wrapped, so later changes to the caller's list do not reach
			// the result, and the result cannot be modified.
			this.players = Collections.unmodifiableList(new ArrayList<>(players));
			this.retryIn = retryIn;
		}
	}
}
