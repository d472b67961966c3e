/*
 * Carries a kind and a retry delay as an exception, and kind(Throwable) recovers that kind from
 * failures wrapped by futures.
 */
package com.github.galvalia.connectionguard.core.player;

import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Why player intelligence could not produce a report.
 */
public final class PlayerIntelUnavailable extends RuntimeException {
	public enum Kind {
		NOT_LINKED,
		AGREEMENT_REQUIRED,
		UNAVAILABLE,
		RATE_LIMITED,
		OVERLOADED,
		OUTDATED,
		FAILED;

		public String id() {
			// Example: AGREEMENT_REQUIRED becomes agreement-required.
			return name().toLowerCase(Locale.ROOT).replace('_', '-');
		}
	}

	public final Kind kind;

	/** Milliseconds until a retry is worthwhile; never negative. */
	public final long retryAfterMillis;

	public PlayerIntelUnavailable(Kind kind, long retryAfterMillis) {
		// The message is the kind name; suppression and stack-trace capture are disabled, so
		// creating one is cheap and it carries no trace.
		super(kind.name(), null, false, false);
		this.kind = kind;
		this.retryAfterMillis = Math.max(0, retryAfterMillis);
	}

	/**
	 * The reason carried by `error`, unwrapping completion wrappers; unknown failures are {@code FAILED}.
	 */
	public static Kind kind(Throwable error) {
		var cause = error;
		// Unwraps nested wrappers; a wrapper with no cause stops the loop and yields FAILED.
		while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause instanceof PlayerIntelUnavailable ? ((PlayerIntelUnavailable) cause).kind : Kind.FAILED;
	}
}
