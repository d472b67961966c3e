/*
 * Holds one immutable player signal whose code, severity, section and text are all required; the
 * constructor rejects null with a NullPointerException.
 */
package com.github.galvalia.connectionguard.core.player;

import java.util.Locale;
import java.util.Objects;

/** One coded player signal with its severity, section and text. */
public final class PlayerFlag {
	public enum Severity {
		INFO,
		NOTICE,
		WARNING;

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		public static Severity parse(String id) {
			// Matches the lowercase id exactly, so "WARNING" or an unknown id returns null.
			for (var s : values()) if (s.id().equals(id)) return s;
			return null;
		}
	}

	public final String code;
	public final Severity severity;
	public final String section;
	public final String text;

	public PlayerFlag(String code, Severity severity, String section, String text) {
		this.code = Objects.requireNonNull(code);
		this.severity = Objects.requireNonNull(severity);
		this.section = Objects.requireNonNull(section);
		this.text = Objects.requireNonNull(text);
	}
}
