/*
 * Measures how wide text with legacy § formatting renders in chat, and shortens plain text to a
 * width limit with an ellipsis. A width table covering code points below 0x10000 is loaded once
 * from a classpath resource when the class initialises, so a missing or unreadable resource makes
 * first use of the class fail. of looks a point up there or falls back to fixed defaults, width
 * sums of over a string while tracking bold, and fit uses both to decide where to cut.
 */
package com.github.galvalia.connectionguard.core.messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ChatWidth {

    public static final int CHAT = 320;

    public static final String ELLIPSIS = "\u2026";

    private static final byte[] WIDTHS = load();

    private ChatWidth() {
    }

    public static int width(final String legacy) {
        if (legacy == null) {
            return 0;
        }
        int total = 0;
        boolean bold = false;
        for (int i = 0; i < legacy.length(); ) {
            int point = legacy.codePointAt(i);
            i += Character.charCount(point);
            // A § followed by another character is a format code and adds no width; a lone § at
            // the very end is measured like any other character.
            if (point == 0x00A7 && i < legacy.length()) {
                char code = Character.toLowerCase(legacy.charAt(i++));
                if (code == 'l') {
                    bold = true;
                } else if (code == 'r' || code == 'x'
                        || (code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                    // colour and reset codes end bold formatting
                    bold = false;
                }
                continue;
            }
            // Bold adds one unit per character, so a character of width 6 counts 7 after §l until
            // a colour or reset code.
            total += of(point) + (bold ? 1 : 0);
        }
        return total;
    }

    public static String fit(final String plain, final int max) {
        if (plain == null) {
            return "";
        }
        if (width(plain) <= max) {
            return plain;
        }
        // Room is reserved for the ellipsis; if max is below the ellipsis width, room is negative,
        // the loop stops at once and only the ellipsis is returned.
        int room = max - width(ELLIPSIS);
        int used = 0;
        int end;
        for (end = 0; end < plain.length(); ) {
            int point = plain.codePointAt(end);
            if (used + of(point) > room) {
                break;
            }
            used += of(point);
            end += Character.charCount(point);
        }
        String kept = plain.substring(0, end);
        // Trailing spaces and middle dots are trimmed so the ellipsis never follows a separator.
        while (kept.endsWith(" ") || kept.endsWith("\u00B7")) {
            kept = kept.substring(0, kept.length() - 1);
        }
        return kept + ELLIPSIS;
    }

    static int of(final int point) {
        // A zero entry means unlisted, so a point given width 0 in the resource still falls
        // through to the defaults below; points from 0x10000 up skip the table.
        if (point < WIDTHS.length && WIDTHS[point] != 0) {
            return WIDTHS[point];
        }
        if (point == 0x200C) {
            return 0;
        }
        return point >= 0x1100 ? 9 : 6;
    }

    /**
     * Reads lines of the form "width codepoint codepoint-codepoint ..." with hexadecimal code points.
     */
    private static byte[] load() {
        byte[] widths = new byte[0x10000];
        try (InputStream input = ChatWidth.class.getResourceAsStream("/translation/chat-widths.txt")) {
            if (input == null) {
                throw new IllegalStateException("translation/chat-widths.txt is missing");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split(" ");
                byte width = Byte.parseByte(fields[0]);
                for (int k = 1; k < fields.length; k++) {
                    int dash = fields[k].indexOf('-');
                    int from = Integer.parseInt(dash < 0 ? fields[k] : fields[k].substring(0, dash), 16);
                    int to = dash < 0 ? from : Integer.parseInt(fields[k].substring(dash + 1), 16);
                    // Ranges are clipped at the table's end, so points from 0x10000 up in the
                    // resource are ignored.
                    for (int point = from; point <= to && point < widths.length; point++) {
                        widths[point] = width;
                    }
                }
            }
        } catch (final IOException failure) {
            throw new IllegalStateException("translation/chat-widths.txt is unreadable", failure);
        }
        return widths;
    }
}
