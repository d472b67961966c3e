/*
 * Decides which access rule, if any, governs one scope of the checks for an address. Every rule
 * of the scope is traced with why it did or did not apply; among the active matching rules a DENY
 * wins over an ALLOW. An address that is no IP literal cannot be matched, and the decision is
 * then unresolved.
 */
package com.github.galvalia.connectionguard.core.rules;

import com.github.galvalia.connectionguard.core.identity.Exemptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class EvidencePolicy {

    private EvidencePolicy() {
    }

    public static Decision decide(List<AccessRule> rules, String ip, boolean exempt, AccessRule.Scope scope, long now) {
        String address;
        try {
            address = Exemptions.normalize(ip);
        } catch (IllegalArgumentException invalid) {
            // An exempt player skips the scope anyway; anyone else is unresolved, which the login
            // decision treats as an unknown lookup under the failure policy.
            return new Decision(null, exempt, !exempt, List.of());
        }
        AccessRule chosen = null;
        List<Trace> trace = new ArrayList<>();
        for (AccessRule rule : rules) {
            // Rules of the other scope are not traced here; that scope's own decision lists them.
            if (rule.getScope() != scope) continue;
            // Matching is tested first, so "expired" marks only rules that would otherwise apply.
            String match = !rule.matches(address) ? "no-match" : !rule.activeAt(now) ? "expired" : "match";
            trace.add(new Trace(rule, match));
            // A DENY replaces any earlier choice, so it wins over ALLOW in any order; among rules
            // of one type the first ALLOW or the last DENY is kept.
            if (match.equals("match") && (chosen == null || rule.getType() == AccessRule.Type.DENY)) {
                chosen = rule;
            }
        }
        return new Decision(chosen, exempt, false, trace);
    }

    /** The rule in force for one scope, with the trace of every rule considered. */
    public static final class Decision {
        private final AccessRule rule;
        private final boolean exempt;
        private final boolean unresolved;
        private final List<Trace> trace;

        Decision(AccessRule rule, boolean exempt, boolean unresolved, List<Trace> trace) {
            this.rule = rule;
            this.exempt = exempt;
            this.unresolved = unresolved;
            this.trace = List.copyOf(trace);
        }

        public Optional<AccessRule> getRule() {
            return Optional.ofNullable(rule);
        }

        public boolean isDenied() {
            // An exemption outranks a DENY rule: the player is bypassed, not denied.
            return !exempt && rule != null && rule.getType() == AccessRule.Type.DENY;
        }

        /** The checks of this scope are skipped: an exempt player, or an ALLOW rule. */
        public boolean isBypassed() {
            return exempt || (rule != null && rule.getType() == AccessRule.Type.ALLOW);
        }

        public boolean isUnresolved() {
            return unresolved;
        }

        public List<Trace> getTrace() {
            return trace;
        }

        public String describe() {
            return (isDenied() ? "denied" : isBypassed() ? "bypassed" : unresolved ? "unresolved" : "no-rule")
                    + (rule == null ? "" : " by " + rule.getId()) + " rules=" + trace.size();
        }
    }

    /** One rule and how it related to the address: match, expired or no-match. */
    public static final class Trace {
        private final AccessRule rule;
        private final String match;

        Trace(AccessRule rule, String match) {
            this.rule = rule;
            this.match = match;
        }

        public AccessRule getRule() {
            return rule;
        }

        public String getMatch() {
            return match;
        }
    }
}
