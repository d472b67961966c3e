/*
 * Immutable record of one login decision, used by the notice code. The constructor rejects a
 * missing code, IP, reason or outcome. It normalizes name, operator and country through blank, so
 * later code only has to check for null.
 */
package com.github.galvalia.connectionguard.core.notice;

import com.github.galvalia.connectionguard.api.v1.DecisionObservation;
import com.github.galvalia.connectionguard.core.messages.Lines;

public final class RecentDecision {
    public enum Outcome {REFUSED, WOULD_REFUSE, LET_IN}

    public enum Kind {TOR, VPN, PROXY, RELAY, HOSTING, UNSPECIFIED}

    public final String code;
    public final long at;
    public final String name;
    public final String ip;
    public final DecisionObservation.Reason reason;
    public final Outcome outcome;
    public final Kind kind;
    public final String operator;
    public final String country;

    public RecentDecision(String code, long at, String name, String ip,
                          DecisionObservation.Reason reason, Outcome outcome,
                          Kind kind, String operator, String country) {
        if (code == null || ip == null || reason == null || outcome == null) {
            throw new IllegalArgumentException("Incomplete decision.");
        }
        this.code = code;
        this.at = at;
        this.name = blank(name);
        this.ip = ip;
        this.reason = reason;
        this.outcome = outcome;
        // Kind is not checked and may be null; LoginNotices.what reads a null kind as UNSPECIFIED.
        this.kind = kind;
        this.operator = blank(operator);
        this.country = blank(country);
    }

    /**
     * Cleans and trims the value. An empty value, one longer than 64 characters, or "unknown" in
     * any case becomes null.
     */
    private static String blank(String value) {
        if (value == null) return null;
        String clean = Lines.clean(value).trim();
        return clean.isEmpty() || clean.length() > 64
                || clean.equalsIgnoreCase("unknown") ? null : clean;
    }

    public String who() {
        return name == null ? ip : name + " (" + ip + ")";
    }
}
