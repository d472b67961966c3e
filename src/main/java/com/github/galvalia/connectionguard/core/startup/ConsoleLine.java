/*
 * Builds immutable lines of styled text spans and renders them either as bare text or with a
 * section-sign formatting code before each span and a reset after it. Callers in the package start
 * with line() or blank(), chain add calls on the Builder and then call build. A finished line does
 * not change afterwards.
 */
package com.github.galvalia.connectionguard.core.startup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A console line made of styled spans, rendered either as plain text or with legacy section-sign formatting codes.
 */
public final class ConsoleLine {

	/** The kind of one span. */
	public enum Style {
		/** the product name. */
		BRAND,
		/** a highlighted value. */
		STRONG,
		/** running text. */
		TEXT,
		/** supporting text. */
		MUTED,
		/** a link. */
		LINK,
		/** content that warrants attention. */
		ATTENTION
	}

	/** One styled span. */
	public static final class Span {

		/** the shown text, with no formatting codes in it. */
		public final String text;

		/** the kind of this span. */
		public final Style style;

		Span(final String text, final Style style) {
			this.text = text;
			this.style = style;
		}
	}


	/** the spans, from left to right. */
	public final List<Span> spans;

	/**
	 * The list is wrapped as unmodifiable, and build passes in a fresh copy, so later adds on the
	 * builder do not show up in a built line.
	 */
	private ConsoleLine(final List<Span> spans) {
		this.spans = Collections.unmodifiableList(spans);
	}

	static ConsoleLine blank() {
		return new ConsoleLine(Collections.emptyList());
	}

	static Builder line() {
		return new Builder();
	}

	/** Collects the spans of one line. */
	static final class Builder {

		private final List<Span> spans = new ArrayList<>();

		/**
		 * Empty text is dropped, so legacy() never writes a code and a reset with nothing between
		 * them; a null text throws on isEmpty.
		 */
		Builder add(final String text, final Style style) {
			if (!text.isEmpty()) {
				// Section signs in the text would be read as formatting codes, so they are replaced with spaces.
				this.spans.add(new Span(text.replace('\u00A7', ' '), style));
			}
			return this;
		}

		ConsoleLine build() {
			return new ConsoleLine(new ArrayList<>(this.spans));
		}
	}


	/** @return The line without any formatting. */
	public String plain() {
		final StringBuilder out = new StringBuilder();
		for (final Span span : this.spans) {
			out.append(span.text);
		}
		return out.toString();
	}

	/**
	 * @return The line with legacy section-sign formatting codes, each span reset after its text.
	 */
	public String legacy() {
		final StringBuilder out = new StringBuilder();
		for (final Span span : this.spans) {
			// Example: a STRONG span "Hi" renders as its style code, then Hi, then the reset code,
			// so no style carries over into the next span.
			out.append(code(span.style)).append(span.text).append("\u00A7r");
		}
		return out.toString();
	}

	/**
	 * MUTED shares the default branch, so any style without a case of its own falls back to the
	 * muted code.
	 */
	private static String code(final Style style) {
		switch (style) {
		case BRAND:
			return "\u00A7b\u00A7l";
		case STRONG:
			return "\u00A7f\u00A7l";
		case TEXT:
			return "\u00A7f";
		case LINK:
			return "\u00A7b\u00A7n";
		case ATTENTION:
			return "\u00A7e";
		case MUTED:
		default:
			return "\u00A77";
		}
	}

	/** @return {@link #plain()}. */
	@Override
	public String toString() {
		return this.plain();
	}

}
