/*
 * Sorts the free-text reason of a punishment into one of a few coarse categories by the words it
 * contains, so only the category and never the reason itself leaves the server. The first
 * category with a matching word wins; a reason matching none, or no reason, is "other".
 */
package com.github.galvalia.connectionguard.core.player;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** The punishment categories Intel Cloud takes. */
public final class PunishmentReasons {

    public static final Set<String> CATEGORIES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "cheating", "chat", "griefing", "evasion", "other")));

    /** Each row: a category, then the lower-case word parts that point to it. */
    private static final String[][] WORDS = {
            {"cheating", "hack", "cheat", "killaura", "aura", "fly", "xray", "x-ray", "aimbot", "reach", "autoclick", "client"},
            {"chat", "spam", "toxic", "insult", "harass", "advertis", "swear", "slur", "language"},
            {"griefing", "grief", "steal", "destroy"},
            {"evasion", "evad", "evasion", "bypass"},
    };

    private PunishmentReasons() {
    }

    /** The category of a reason. */
    static String category(String reason) {
        if (reason == null) return "other";
        String text = reason.toLowerCase(Locale.ROOT);
        for (String[] row : WORDS) {
            for (int i = 1; i < row.length; i++) {
                if (text.contains(row[i])) return row[0];
            }
        }
        return "other";
    }
}
