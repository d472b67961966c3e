/*
 * Turns a RecentDecision into a console log line, a clickable staff chat line (VPN and geo flags
 * only), or a kick message. Console and staff notices each have their own Repeats tracker. A
 * tracker silences the same name or IP with the same reason and outcome for two minutes, then
 * reports how many attempts were folded in. Console lines also pass a per-minute cap kept in
 * static fields under the BURST lock. Lines over the cap are counted and reported once by a
 * summary task on the shared Notices timer.
 */
package com.github.galvalia.connectionguard.core.notice;

import com.github.galvalia.connectionguard.api.v1.DecisionObservation;
import com.github.galvalia.connectionguard.core.lookup.DetectionDetails;
import com.github.galvalia.connectionguard.core.lookup.ProviderVote;
import com.github.galvalia.connectionguard.core.messages.ChatWidth;
import com.github.galvalia.connectionguard.core.messages.Lines;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;
import com.github.galvalia.connectionguard.core.vpn.VpnResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public final class LoginNotices {
    static final long REPEAT_WINDOW = TimeUnit.MINUTES.toMillis(2L);

    static final int CONSOLE_PER_MINUTE = 30;
    private static final Repeats CONSOLE = new Repeats();
    private static final Repeats STAFF = new Repeats();
    /**
     * Lock for the four burst fields below; burst, summary and reset all take it.
     */
    private static final Object BURST = new Object();
    private static long burstMinute;
    private static int burstLines;
    private static int burstSkipped;
    private static boolean summaryScheduled;

    private LoginNotices() {
    }

    /**
     * Collects every type that any POSITIVE vote flags as true, then picks one by the fixed
     * priority TOR, VPN, PROXY, RELAY, HOSTING. For example, votes flagging PROXY and HOSTING give
     * PROXY. valueOf needs RecentDecision.Kind to have a constant with the same name for each of
     * these five types.
     */
    public static RecentDecision.Kind kind(VpnResult vpn) {
        if (vpn == null) return RecentDecision.Kind.UNSPECIFIED;
        java.util.EnumSet<DetectionDetails.Type> found =
                java.util.EnumSet.noneOf(DetectionDetails.Type.class);
        for (ProviderVote vote : vpn.getVotes()) {
            if (vote.getStatus() == ProviderVote.Status.POSITIVE) {
                vote.getDetails().getClassifications().forEach((type, flagged) -> {
                    if (Boolean.TRUE.equals(flagged)) found.add(type);
                });
            }
        }
        for (DetectionDetails.Type type : new DetectionDetails.Type[]{DetectionDetails.Type.TOR, DetectionDetails.Type.VPN, DetectionDetails.Type.PROXY, DetectionDetails.Type.RELAY, DetectionDetails.Type.HOSTING}) {
            if (found.contains(type)) return RecentDecision.Kind.valueOf(type.name());
        }
        return RecentDecision.Kind.UNSPECIFIED;
    }

    /**
     * The first POSITIVE vote, in vote order, that names an operator wins. Returns null when no
     * vote does or when vpn is null.
     */
    public static String operator(VpnResult vpn) {
        if (vpn == null) return null;
        for (ProviderVote vote : vpn.getVotes()) {
            if (vote.getStatus() == ProviderVote.Status.POSITIVE && vote.getDetails().getOperator() != null) {
                return vote.getDetails().getOperator();
            }
        }
        return null;
    }

    /**
     * A two-letter code becomes the country's name in the catalog language, with a "de_DE" style
     * language turned into the "de-DE" tag form. When Locale has no name for the code it returns
     * the code itself; the equalsIgnoreCase test catches this and the cleaned code is kept. Null
     * or blank input gives the unknown-country message.
     */
    public static String country(MessageCatalog messages, String country) {
        if (country == null) return messages.getString("reason.unknown-country");
        String clean = Lines.clean(country).trim();
        if (clean.matches("[A-Za-z]{2}")) {
            String name = new java.util.Locale("", clean.toUpperCase(java.util.Locale.ROOT))
                    .getDisplayCountry(java.util.Locale.forLanguageTag(messages.language().replace('_', '-')));
            if (!name.isEmpty() && !name.equalsIgnoreCase(clean)) return name;
        }
        return clean.isEmpty() ? messages.getString("reason.unknown-country") : clean;
    }

    /**
     * For VPN flags the key is "reason." plus the lowercased kind, with a null kind read as
     * UNSPECIFIED, and any operator is appended after a middle dot. Reasons not listed fall back
     * to the lookup-unavailable text.
     */
    public static String what(MessageCatalog messages, RecentDecision decision) {
        switch (decision.reason) {
            case VPN_FLAG: {
                String kind = messages.getString("reason." + (decision.kind == null ? RecentDecision.Kind.UNSPECIFIED : decision.kind).name().toLowerCase(java.util.Locale.ROOT));
                return decision.operator == null ? kind : kind + " · " + decision.operator;
            }
            case GEO_FLAG:
                return country(messages, decision.country);
            case ACCESS_RULE:
                return messages.getString("reason.access-rule");
            case EXTERNAL_POLICY:
                return messages.getString("reason.external");
            case EXTERNAL_UNAVAILABLE:
                return messages.getString("reason.external-unavailable");
            case OVERLOAD:
                return messages.getString("reason.overload");
            case IDENTITY_UNAVAILABLE:
                return messages.getString("reason.identity");
            case INTERNAL_ERROR:
                return messages.getString("reason.internal");
            default:
                return messages.getString("reason.lookup-unavailable");
        }
    }

    /**
     * Gives the catalog key for the kick screen. INTERNAL_ERROR and any other unlisted reason
     * share the lookup-unavailable message.
     */
    static String kickKey(DecisionObservation.Reason reason) {
        switch (reason) {
            case VPN_FLAG:
                return "messages.vpn-block";
            case GEO_FLAG:
                return "messages.geo-block";
            case ACCESS_RULE:
                return "messages.access-denied";
            case EXTERNAL_POLICY:
                return "messages.external-denied";
            case EXTERNAL_UNAVAILABLE:
                return "messages.external-unavailable";
            case OVERLOAD:
                return "messages.busy";
            case IDENTITY_UNAVAILABLE:
                return "messages.identity-unavailable";
            default:
                return "messages.lookup-unavailable";
        }
    }

    /**
     * The caller's values are copied, then %NAME% (empty when unknown) and %IP% are set over them.
     * %COUNTRY% is set only for geo flags, so a caller-given %COUNTRY% stays for other reasons.
     * The result is the reason text, a blank line, then the kick-code line with the decision code.
     */
    public static String kick(MessageCatalog messages, RecentDecision decision, Map<String, String> values) {
        Map<String, String> all = new java.util.HashMap<>(values);
        all.put("%NAME%", decision.name == null ? "" : decision.name);
        all.put("%IP%", decision.ip);
        if (decision.reason == DecisionObservation.Reason.GEO_FLAG) {
            all.put("%COUNTRY%", country(messages, decision.country));
        }
        String text = fill(messages.getString(kickKey(decision.reason)), all);
        String code = fill(messages.getString("messages.kick-code"), Collections.singletonMap("%CODE%", decision.code));
        return Lines.legacy(text) + "\n\n" + Lines.legacy(code);
    }

    public static void console(MessageCatalog messages, RecentDecision decision) {
        java.util.logging.Logger logger = com.github.galvalia.connectionguard.core.ConnectionGuard.getLogger();
        // Returning before claim means decisions that arrive while there is no logger are never
        // counted as repeats.
        if (logger == null) return;
        Repeats.Seen seen = CONSOLE.claim(key(decision), decision.at);
        // A null claim means this key already had a notice in the current window, so this one is
        // dropped.
        if (seen == null) return;
        String key = decision.outcome == RecentDecision.Outcome.REFUSED
                ? "notify.console-refused"
                : decision.outcome == RecentDecision.Outcome.WOULD_REFUSE
                ? "notify.console-observe" : "notify.console-let-in";
        String line = messages.text(key, decision.who(), what(messages, decision), decision.code);
        // More than one attempt means earlier repeats were silenced; the suffix gives their count
        // and the time since the window began.
        if (seen.attempts > 1) {
            line += " · " + messages.text("notify.again",
                    seen.attempts, Lines.span(messages, decision.at - seen.since));
        }
        // The burst cap is checked last, so a line it drops has still used up its repeat claim.
        // That key stays silent until its window ends.
        if (burst(messages, decision.at)) logger.info(Lines.plain(line));
    }

    public static Optional<ChatLine> staff(MessageCatalog messages, RecentDecision decision) {
        // Only VPN and geo flags reach staff. Other reasons return empty without touching the
        // staff tracker.
        if (decision.reason != DecisionObservation.Reason.VPN_FLAG && decision.reason != DecisionObservation.Reason.GEO_FLAG) {
            return Optional.empty();
        }
        Repeats.Seen seen = STAFF.claim(key(decision), decision.at);
        if (seen == null) return Optional.empty();
        boolean vpn = decision.reason == DecisionObservation.Reason.VPN_FLAG;
        // Yields keys such as "messages.vpn-notify", "messages.geo-notify-observe" or
        // "messages.vpn-notify-let-in".
        String key = "messages." + (vpn ? "vpn" : "geo") + "-notify"
                + (decision.outcome == RecentDecision.Outcome.REFUSED ? ""
                : decision.outcome == RecentDecision.Outcome.WOULD_REFUSE ? "-observe" : "-let-in");
        Map<String, String> values = new java.util.HashMap<>();
        values.put("%NAME%", decision.name == null ? decision.ip : decision.name);
        values.put("%IP%", decision.ip);
        values.put("%REASON%", what(messages, decision));
        values.put("%COUNTRY%", country(messages, decision.country));
        // City and ISP get empty strings, so their placeholders disappear from the template.
        values.put("%CITY%", "");
        values.put("%ISP%", "");
        String template = messages.getString(key);
        // Measures the fixed parts of the line (mark, repeat counter, allow button) with empty
        // text and subtracts that from 320. If they take 60 columns, the message gets 260.
        int room = ChatWidth.CHAT - staffLine(messages, decision, seen, vpn, "", "").width();
        String full = Lines.legacy(fill(template, values));
        // Shrinks the reason first, then the country, then the name, each only while the text
        // still does not fit.
        String shown = ChatLine.fitted(template, values, room, "%REASON%", "%COUNTRY%", "%NAME%");
        // When the text was shortened, the hover starts with the full plain text. It then adds the
        // IP with the date, and the code.
        String hover = (shown.equals(full) ? "" : Lines.plain(full) + "\n")
                + messages.text("notify.hover", decision.ip, Lines.date(messages, decision.at)) + "\n"
                + messages.text("notify.why-hover", decision.code);
        return Optional.of(staffLine(messages, decision, seen, vpn, shown, hover).build());
    }

    /**
     * staff calls this once with empty text to measure and once with the fitted text, so both
     * calls must add the same parts. Clicking the text or the repeat counter runs "cg explain"
     * with the code. The allow button is left out for let-in outcomes; otherwise it is a
     * suggestion prefilled with the IP, "vpn" or "geo", and 7d.
     */
    private static ChatLine.Builder staffLine(MessageCatalog messages, RecentDecision decision, Repeats.Seen seen, boolean vpn, String text, String hover) {
        String explain = "cg explain " + decision.code;
        ChatLine.Builder line = ChatLine.builder().mark().text(text, hover, explain);
        if (seen.attempts > 1) {
            line.text("\u00a77 \u00d7" + seen.attempts,
                    messages.text("notify.again", seen.attempts,
                            Lines.span(messages, decision.at - seen.since)), explain);
        }
        if (decision.outcome != RecentDecision.Outcome.LET_IN) {
            line.suggest(messages.getString("notify.allow"),
                    messages.getString("notify.allow-hover"),
                    "cg allow add " + decision.ip + " " + (vpn ? "vpn" : "geo") + " 7d ");
        }
        return line;
    }

    /**
     * Names are lowercased so case variants share one key, and nameless decisions key on the IP.
     * Reason and outcome are part of the key, so a refusal and a let-in for the same player have
     * separate windows.
     */
    private static String key(RecentDecision decision) {
        return (decision.name == null ? decision.ip : decision.name.toLowerCase(java.util.Locale.ROOT))
                + "|" + decision.reason + "|" + decision.outcome;
    }

    /**
     * Unlike ChatLine.fill, this does not apply Lines.legacy. kick applies it afterwards, and
     * staff applies it before comparing with the fitted text.
     */
    private static String fill(String template, Map<String, String> values) {
        String out = template;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out = out.replace(entry.getKey(), Lines.clean(entry.getValue()));
        }
        return out;
    }

    // Allows a limited number of console lines per minute and schedules a summary of the skipped ones.
    private static boolean burst(MessageCatalog messages, long now) {
        synchronized (BURST) {
            // Counts minutes since the epoch, so the cap resets on each clock minute instead of
            // sliding. The 31st line within one minute is skipped.
            long minute = now / 60_000L;
            if (minute != burstMinute) {
                burstMinute = minute;
                burstLines = 0;
            }
            if (burstLines < CONSOLE_PER_MINUTE) {
                burstLines++;
                return true;
            }
            // Skipped lines keep adding up across minutes until the summary runs. summaryScheduled
            // allows only one pending summary at a time.
            burstSkipped++;
            if (!summaryScheduled) {
                summaryScheduled = true;
                Notices.TIMER.schedule(() -> summary(messages), 60L, TimeUnit.SECONDS);
            }
            return false;
        }
    }

    /**
     * Takes and zeroes the count under the lock, then logs outside it. A summary that finds zero
     * skipped lines, or no logger, writes nothing.
     */
    private static void summary(MessageCatalog messages) {
        int skipped;
        synchronized (BURST) {
            skipped = burstSkipped;
            burstSkipped = 0;
            summaryScheduled = false;
        }
        java.util.logging.Logger logger = com.github.galvalia.connectionguard.core.ConnectionGuard.getLogger();
        if (skipped > 0 && logger != null) logger.info(messages.text("notify.console-more", skipped));
    }

    /**
     * Clears both repeat trackers and the burst counters. A summary already queued on the timer
     * still runs and clears its own flag.
     */
    static void reset() {
        CONSOLE.clear();
        STAFF.clear();
        synchronized (BURST) {
            burstMinute = 0;
            burstLines = 0;
            burstSkipped = 0;
        }
    }


    /**
     * Bounded memory of recent keys. The map uses access order and drops the least recently used
     * key once it holds more than 4096. Each value is {window start, suppressed count}.
     */
    static final class Repeats {
        private static final int MAX_KEYS = 4096;

        static final class Seen {
            final int attempts;
            final long since;

            Seen(int attempts, long since) {
                this.attempts = attempts;
                this.since = since;
            }
        }

        private final LinkedHashMap<String, long[]> seen = new LinkedHashMap<String, long[]>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, long[]> eldest) {
                return size() > MAX_KEYS;
            }
        };

        // Returns null while the key repeats within the window; afterwards reports how often it was seen.
        synchronized Seen claim(String key, long now) {
            long[] entry = seen.get(key);
            if (entry == null) {
                seen.put(key, new long[]{now, 0});
                return new Seen(1, now);
            }
            // Example: the first notice at 0s returns Seen(1, 0). Notices at 30s and 60s fall
            // inside the 120s window, so each returns null and the count reaches 2. At 150s the
            // result is Seen(3, 0), and a new window starts at 150s with nothing suppressed.
            if (now - entry[0] < REPEAT_WINDOW) {
                entry[1]++;
                return null;
            }
            // Math.min caps the count so it fits in an int.
            Seen result = new Seen((int) Math.min(Integer.MAX_VALUE, entry[1] + 1), entry[0]);
            entry[0] = now;
            entry[1] = 0;
            return result;
        }

        synchronized void clear() {
            seen.clear();
        }
    }
}
