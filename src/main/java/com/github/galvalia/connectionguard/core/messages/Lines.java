/*
 * Builds chat and console text: it turns ampersand codes into § codes, strips or simplifies §
 * codes, maps RGB colours to the nearest of sixteen named colours, and formats dates and durations
 * through a MessageCatalog. The volatile hexColours switch decides whether legacy keeps RGB
 * colours as §x sequences or reduces them with nearest. Out is a fluent writer that pushes each
 * title, row and hint to a reply consumer as soon as it is called, padding labels only for the
 * console.
 */
package com.github.galvalia.connectionguard.core.messages;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Lines {

    public static final String BRAND = "§b§l";

    public static final String STRONG = "§f§l";

    public static final String TEXT = "§f";

    public static final String MUTED = "§7";

    public static final String COMMAND = "§b";

    public static final String ATTENTION = "§e";

    public static final String PROBLEM = "§c";

    public static final String RESET = "§r";

    /**
     * Column width that console rows pad labels to in Out.pad.
     */
    static final int LABEL_WIDTH = 12;

    private Lines() {
    }

    public static String clean(final String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Drops each § together with the character after it, or alone when it is last; control
            // characters become spaces, so "a\nb" stays on one line as "a b".
            if (c == '§') {
                if (i + 1 < text.length()) {
                    i++;
                }
                continue;
            }
            out.append(Character.isISOControl(c) ? ' ' : c);
        }
        return out.toString();
    }

    private static final String HEX_DIGITS = "0123456789abcdefABCDEF";

    public static String legacy(final String ampersand) {
        if (ampersand == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(ampersand.length());
        for (int i = 0; i < ampersand.length(); i++) {
            char c = ampersand.charAt(i);
            // hexAt returns -1 unless a complete, valid colour starts here, so the skip below
            // never runs past the end of the string.
            int rgb = c == '&' ? hexAt(ampersand, i) : -1;
            if (rgb >= 0) {
                out.append(hexColours ? hex(rgb) : "§" + nearest(rgb));
                // skip "&#rrggbb" or "&x&r&r&g&g&b&b"
                i += ampersand.charAt(i + 1) == '#' ? 7 : 13;
                continue;
            }
            if (c == '&' && i + 1 < ampersand.length()
                    && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(ampersand.charAt(i + 1)) >= 0) {
                out.append('§').append(Character.toLowerCase(ampersand.charAt(++i)));
            } else {
                // Existing § characters become spaces, so only & sequences can produce format
                // codes.
                out.append(c == '§' ? ' ' : c);
            }
        }
        return out.toString();
    }

    public static String plain(final String legacy) {
        if (legacy == null) {
            return "";
        }
        // Hex sequences must go first: stripping single codes first would leave "§x", and removing
        // the stray § would then leave a visible x.
        return HEX.matcher(legacy).replaceAll("").replaceAll("§[0-9a-fk-or]", "").replace("§", "");
    }

    private static final Pattern HEX = Pattern.compile("§x((?:§[0-9a-f]){6})");

    /**
     * Volatile so a change made on one thread is seen by later legacy calls on others.
     */
    private static volatile boolean hexColours = true;

    public static void hexColours(final boolean supported) {
        hexColours = supported;
    }

    public static String downsample(final String legacy) {
        if (legacy == null) {
            return "";
        }
        if (legacy.indexOf("§x") < 0) {
            return legacy;
        }
        Matcher m = HEX.matcher(legacy);
        StringBuffer out = new StringBuffer(legacy.length());
        while (m.find()) {
            // "§x§f§f§0§0§0§0" yields the digits "ff0000"; the replacement holds no $ or
            // backslash, so appendReplacement takes it literally.
            m.appendReplacement(out, "§" + nearest(Integer.parseInt(m.group(1).replace("§", ""), 16)));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static int hexAt(final String text, final int at) {
        if (at + 1 >= text.length()) {
            return -1;
        }
        char kind = text.charAt(at + 1);
        StringBuilder digits = new StringBuilder(6);
        // "&#rrggbb" needs 8 characters from at; "&x&r&r&g&g&b&b" needs 14, with each digit
        // preceded by &.
        if (kind == '#' && at + 8 <= text.length()) {
            digits.append(text, at + 2, at + 8);
        } else if (kind == 'x' || kind == 'X') {
            if (at + 14 > text.length()) {
                return -1;
            }
            for (int k = at + 2; k < at + 14; k += 2) {
                if (text.charAt(k) != '&') {
                    return -1;
                }
                digits.append(text.charAt(k + 1));
            }
        } else {
            return -1;
        }
        // Both forms are checked for six hex digits of either case, so parseInt below cannot fail.
        for (int k = 0; k < 6; k++) {
            if (HEX_DIGITS.indexOf(digits.charAt(k)) < 0) {
                return -1;
            }
        }
        return Integer.parseInt(digits.toString(), 16);
    }

    private static String hex(final int rgb) {
        // Lowercase, zero-padded digits each get a § prefix, e.g. 0x0a0b0c gives §x§0§a§0§b§0§c.
        String digits = String.format(Locale.ROOT, "%06x", rgb);
        StringBuilder out = new StringBuilder("§x");
        for (int k = 0; k < 6; k++) {
            out.append('§').append(digits.charAt(k));
        }
        return out.toString();
    }

    /**
     * Same order as NAMED_CODES, so NAMED[i] is the colour of code NAMED_CODES.charAt(i).
     */
    private static final int[] NAMED = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private static final String NAMED_CODES = "0123456789abcdef";

    public static final String SHIELD = "⛨";

    static char nearest(final int rgb) {
        float[] want = hsv(rgb);
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < NAMED.length; i++) {
            float[] named = hsv(NAMED[i]);
            // hue wraps around, and is weighted more than saturation and value
            float hue = 3.0f * Math.min(Math.abs(want[0] - named[0]), 1.0f - Math.abs(want[0] - named[0]));
            float saturation = want[1] - named[1];
            float value = want[2] - named[2];
            // Hue is a fraction of a turn, so hues 0.95 and 0.05 differ by 0.1, weighted to 0.3
            // before squaring.
            float distance = hue * hue + saturation * saturation + value * value;
            // Strict < keeps the earlier entry on ties; an exact match stops the search early.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
            if (distance == 0.0f) {
                break;
            }
        }
        return NAMED_CODES.charAt(best);
    }

    private static float[] hsv(final int rgb) {
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        float min = Math.min(r, Math.min(g, b));
        float max = Math.max(r, Math.max(g, b));
        float delta = max - min;
        // Greys have zero saturation and get hue 0, e.g. 0x808080 gives {0, 0, about 0.5}.
        float s = max != 0.0f ? delta / max : 0.0f;
        if (s == 0.0f) {
            return new float[]{0.0f, s, max};
        }
        // Hue in sixths of a turn, chosen by the largest channel: 0x00ff00 gives 2, then 120
        // degrees, returned as 1/3.
        float h = r == max ? (g - b) / delta : (g == max ? 2.0f + (b - r) / delta : 4.0f + (r - g) / delta);
        h *= 60.0f;
        if (h < 0.0f) {
            h += 360.0f;
        }
        return new float[]{h / 360.0f, s, max};
    }

    public static Consumer<String> marked(final Consumer<String> reply) {
        // Each call gets its own flag; compareAndSet lets exactly one line, the first, carry the
        // shield prefix even when lines come from several threads.
        AtomicBoolean first = new AtomicBoolean(true);
        return line -> reply.accept(first.compareAndSet(true, false) ? COMMAND + SHIELD + " " + RESET + line : line);
    }

    public static String title(final MessageCatalog messages, final String topic) {
        return BRAND + messages.getString("startup.name") + RESET
                + MUTED + " · " + TEXT + topic;
    }

    public static String denied(final MessageCatalog messages) {
        return legacy(messages.getString("command.no-permission"));
    }

    public static String date(final MessageCatalog messages, final long epochMillis) {
        // An underscore form such as en_US becomes the tag en-US that forLanguageTag accepts.
        Locale locale = Locale.forLanguageTag(messages.language().replace('_', '-'));
        DateTimeFormatter format = DateTimeFormatter.ofPattern(messages.getString("time.pattern"), locale)
                .withZone(ZoneId.systemDefault());
        return format.format(Instant.ofEpochMilli(epochMillis));
    }

    public static String span(final MessageCatalog messages, final long millis) {
        // Negative spans count as zero and division truncates, so 119 999 ms gives 1 minute.
        long seconds = Math.max(0L, millis) / 1000;
        if (seconds < 60) {
            return messages.text("time.seconds", seconds);
        }
        if (seconds < 3600) {
            return messages.text("time.minutes", seconds / 60);
        }
        // Hours are used below 48, e.g. 90 000 s gives 25 hours while 200 000 s gives 2 days.
        if (seconds < 172800) {
            return messages.text("time.hours", seconds / 3600);
        }
        return messages.text("time.days", seconds / 86400);
    }

    public static String ago(final MessageCatalog messages, final long epochMillis, final long now) {
        // Anything under five seconds, including a time slightly in the future, reads as just now.
        return now - epochMillis < 5000 ? messages.getString("time.just-now")
                : messages.text("time.ago", span(messages, now - epochMillis));
    }

    public static String until(final MessageCatalog messages, final long expiresAt, final long now) {
        // Zero marks a permanent entry; an expiry already passed shows a zero span through span's
        // clamp.
        if (expiresAt == 0) {
            return messages.getString("time.permanent");
        }
        return messages.text("time.until", date(messages, expiresAt), span(messages, expiresAt - now));
    }

    public static final class Out {

        private final Consumer<String> reply;

        /**
         * True for console output, where labels are padded into a column; chat rows only add two
         * spaces after the label.
         */
        private final boolean console;

        public Out(final Consumer<String> reply, final boolean console) {
            this.reply = reply;
            this.console = console;
        }

        public Out title(final MessageCatalog messages, final String topic) {
            reply.accept(Lines.title(messages, topic));
            return this;
        }

        public Out line(final String text) {
            reply.accept(text);
            return this;
        }

        public Out row(final String label, final String value) {
            String padded = console ? pad(label, LABEL_WIDTH)
                    : label.isEmpty() ? "  " : label + "  ";
            reply.accept("  " + MUTED + padded + TEXT + value);
            return this;
        }

        public Out hint(final String text) {
            reply.accept("  " + MUTED + text);
            return this;
        }

        /**
         * Pads with spaces up to width and always leaves at least one space after a label already
         * that long, e.g. "ip" gains 10 spaces and a 14-character label gains one.
         */
        static String pad(final String label, final int width) {
            StringBuilder out = new StringBuilder(label);
            while (out.length() < width) {
                out.append(' ');
            }
            return out.append(label.length() >= width ? " " : "").toString();
        }
    }
}
