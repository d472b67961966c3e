/*
 * Models one chat line as an ordered list of prefix, text and button parts, assembled through
 * Builder and measured with ChatWidth. Each button is measured with its brackets plus a gap that
 * depends on the part before it. The static fill and fitted helpers put placeholder values into
 * templates; fitted also shortens chosen values until the result fits a width budget.
 */
package com.github.galvalia.connectionguard.core.notice;

import com.github.galvalia.connectionguard.core.messages.ChatWidth;
import com.github.galvalia.connectionguard.core.messages.Lines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class ChatLine {
    public enum Kind {PREFIX, TEXT, BUTTON}

    public static final String SHIELD = "\u26E8";
    public static final String MARK = SHIELD + " ";
    public static final String INDENT = "   ";
    public static final String OPEN = "[";
    public static final String CLOSE = "]";

    /**
     * One segment of the line. hover, command and url are null when unused. Builder gives a button
     * either a command or a url, never both, and sets suggest only in Builder.suggest.
     */
    public static final class Part {
        public final Kind kind;
        public final String text;
        public final String hover;
        public final String command;
        public final boolean suggest;
        public final String url;

        Part(Kind kind, String text, String hover, String command, boolean suggest, String url) {
            this.kind = kind;
            this.text = text;
            this.hover = hover;
            this.command = command;
            this.suggest = suggest;
            this.url = url;
        }
    }

    public final List<Part> parts;

    private ChatLine(List<Part> parts) {
        this.parts = Collections.unmodifiableList(parts);
    }

    /**
     * Joins only the TEXT parts, leaving out prefixes and button labels, then trims the ends.
     */
    public String plain() {
        StringBuilder out = new StringBuilder();
        for (Part part : parts) if (part.kind == Kind.TEXT) out.append(Lines.plain(part.text));
        return out.toString().trim();
    }

    /**
     * A button after another button gets one space, after a prefix no space, and after text two
     * spaces. The first part and any non-button part get no gap. index must be within range.
     */
    public String gapBefore(int index) {
        if (parts.get(index).kind != Kind.BUTTON || index == 0) return "";
        Kind previous = parts.get(index - 1).kind;
        return previous == Kind.BUTTON ? " " : previous == Kind.PREFIX ? "" : "  ";
    }

    /**
     * Sums the gaps and part widths, where a button labelled "Allow" counts as "[Allow]" plus its
     * gap. This lets callers reserve room before adding text.
     */
    public int width() {
        int total = 0;
        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i);
            total += ChatWidth.width(gapBefore(i));
            total += ChatWidth.width(part.kind == Kind.BUTTON ? OPEN + part.text + CLOSE : part.text);
        }
        return total;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each key is replaced literally with its cleaned value, and only then does the whole result
     * go through Lines.legacy.
     */
    public static String fill(String template, Map<String, String> values) {
        String out = template;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out = out.replace(entry.getKey(), Lines.clean(entry.getValue()));
        }
        return Lines.legacy(out);
    }

    // Shortens the given placeholder values, in order, until the filled template fits into the room.
    public static String fitted(String template, Map<String, String> values, int room, String... shrink) {
        Map<String, String> current = new HashMap<>(values);
        String text = fill(template, current);
        for (String key : shrink) {
            // split with limit -1 keeps trailing empty pieces, so "%A% and %A%" gives three pieces
            // and therefore two uses. A key that does not appear in the template has zero uses and
            // is skipped.
            int uses = template.split(Pattern.quote(key), -1).length - 1;
            String value = Lines.clean(current.get(key));
            for (int round = 0;
                 round < 64 && uses > 0 && ChatWidth.width(text) > room && !value.isEmpty() && !value.equals(ChatWidth.ELLIPSIS);
                 round++) {
                // The overflow is split across every use of the key and rounded up. For example,
                // 10 columns over with two uses asks fit for a 20-wide value at width 15. If fit
                // returns the value unchanged, the value is cut by one column instead.
                int over = ChatWidth.width(text) - room;
                String shorter = ChatWidth.fit(value,
                        Math.max(0, ChatWidth.width(value) - ((over + uses - 1) / uses)));
                value = shorter.equals(value) ? ChatWidth.fit(value, ChatWidth.width(value) - 1) : shorter;
                current.put(key, value);
                text = fill(template, current);
            }
        }
        return text;
    }

    public static final class Builder {
        private final List<Part> parts = new ArrayList<>();

        public Builder mark() {
            parts.add(new Part(Kind.PREFIX, MARK, null, null, false, null));
            return this;
        }

        public Builder indent() {
            parts.add(new Part(Kind.PREFIX, INDENT, null, null, false, null));
            return this;
        }

        public Builder text(String legacy) {
            return text(legacy, null, null);
        }

        public Builder text(String legacy, String hover) {
            return text(legacy, hover, null);
        }

        public Builder text(String legacy, String hover, String command) {
            parts.add(new Part(Kind.TEXT, legacy, hover, command, false, null));
            return this;
        }

        public Builder run(String label, String hover, String command) {
            parts.add(new Part(Kind.BUTTON, label, hover, command, false, null));
            return this;
        }

        public Builder suggest(String label, String hover, String command) {
            parts.add(new Part(Kind.BUTTON, label, hover, command, true, null));
            return this;
        }

        public Builder open(String label, String hover, String url) {
            parts.add(new Part(Kind.BUTTON, label, hover, null, false, url));
            return this;
        }

        /**
         * Measures the parts added so far on a throwaway copy, so a caller can size the remaining
         * room before adding more.
         */
        public int width() {
            return new ChatLine(new ArrayList<>(parts)).width();
        }

        /**
         * Copies the parts, so later calls on this builder do not change lines that are already
         * built.
         */
        public ChatLine build() {
            return new ChatLine(new ArrayList<>(parts));
        }
    }
}
