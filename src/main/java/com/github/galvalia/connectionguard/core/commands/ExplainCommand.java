/*
 * Builds the /cg explain output for one target address. The target is resolved asynchronously,
 * then the VPN and geo lookups run together and are checked for freshness against one shared
 * timestamp. The result is printed either as a styled summary or as a raw diagnostic dump. The
 * summary re-runs the connection policy against the current rule snapshot, and its verdict, source
 * rows, country, rule list and hints all come from that one evaluation. refusedNow is the single
 * refusal decision behind both the verdict text and the allow hint, so the two always agree.
 */
package com.github.galvalia.connectionguard.core.commands;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.config.GuardSettings;
import com.github.galvalia.connectionguard.core.geo.GeoResult;
import com.github.galvalia.connectionguard.core.lookup.DetectionDetails;
import com.github.galvalia.connectionguard.core.lookup.FailureReason;
import com.github.galvalia.connectionguard.core.lookup.GeoLookup;
import com.github.galvalia.connectionguard.core.lookup.LookupFreshness;
import com.github.galvalia.connectionguard.core.lookup.ProviderVote;
import com.github.galvalia.connectionguard.core.messages.Lines;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;
import com.github.galvalia.connectionguard.core.messages.SourceNames;
import com.github.galvalia.connectionguard.core.notice.LoginNotices;
import com.github.galvalia.connectionguard.core.notice.RecentDecision;
import com.github.galvalia.connectionguard.core.policy.ConnectionPolicy;
import com.github.galvalia.connectionguard.core.rules.AccessRule;
import com.github.galvalia.connectionguard.core.rules.AccessRuleStore;
import com.github.galvalia.connectionguard.core.rules.EvidencePolicy;
import com.github.galvalia.connectionguard.core.vpn.VpnResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/** Shared rendering for /cg explain. */
final class ExplainCommand {
    private ExplainCommand() {}

    /**
     * Defaults to the summary view; the raw dump needs the four-argument form with full set to
     * true.
     */
    static void explain(String raw, Consumer<String> send, boolean console) {
        explain(raw, send, console, false);
    }

    static void explain(String raw, Consumer<String> send, boolean console, boolean full) {
        MessageCatalog m = ConnectionGuard.getMessages();
        BasicCommands.target(raw).thenAccept(found -> {
            // An empty result from target means the input named no valid target, and the raw input
            // is passed through Lines.clean before it is echoed back.
            if (!found.isPresent()) { send.accept(Lines.legacy(m.text("command.target-invalid", Lines.clean(raw)))); return; }
            BasicCommands.Target target = found.get();
            // Both lookups are started before either is awaited, and thenCombine renders once both
            // finish; this inner exceptionally handles lookup or rendering failures, while the
            // outer one handles a failed target resolution, and both send the same unavailable
            // message.
            ConnectionGuard.getVpnResult(target.ip).thenCombine(ConnectionGuard.getGeoLookup(target.ip), (vpnRaw, geoRaw) -> {
                // One timestamp is used for the freshness checks and for every "ago" text below,
                // so all the ages shown agree with each other.
                long now = System.currentTimeMillis();
                VpnResult v = LookupFreshness.vpn(vpnRaw, now);
                GeoLookup g = LookupFreshness.geo(geoRaw, now);
                Lines.Out out = new Lines.Out(send, console);
                if (full) {
                    out.title(m, m.text("explain.title-full", target.who()));
                    // Each raw line goes through Lines.clean and then gets the gray §7 colour
                    // prefix.
                    for (String line : raw(m, target.ip, v, g, now)) out.line("\u00a77" + Lines.clean(line));
                } else write(out, m, target, v, g, now);
                return null;
            }).exceptionally(ex -> { send.accept(Lines.legacy(m.getString("ops.explain-unavailable"))); return null; });
        }).exceptionally(ex -> { send.accept(Lines.legacy(m.getString("ops.explain-unavailable"))); return null; });
    }

    static void write(Lines.Out out, MessageCatalog m, BasicCommands.Target target,
                      VpnResult v, GeoLookup g, long now) {
        GuardSettings settings = ConnectionGuard.getSettings();
        out.title(m, target.who());
        // This is the decision recorded for the target, if any; when it is present it gets its own
        // code row, and the verdict row below is relabelled as the current verdict to set it
        // apart.
        RecentDecision then = target.decision;
        if (then != null) {
            // The outcome key comes from the enum name in lower case with underscores turned into
            // hyphens, so a constant A_B looks up explain.then-a-b.
            out.row(m.getString("explain.label-code"),
                    then.code + " \u00b7 " + m.getString("explain.then-" + then.outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'))
                    + " " + Lines.date(m, then.at) + " (" + Lines.ago(m, then.at, now) + ") \u00b7 "
                    + LoginNotices.what(m, then));
        }
        AccessRuleStore store = ConnectionGuard.getRuleStore();
        // With no rule store the policy is evaluated as if no rules exist, instead of failing.
        List<AccessRule> rules = store == null ? Collections.emptyList() : store.snapshot();
        ConnectionPolicy.Evaluation policy = ConnectionPolicy.evaluate(settings, rules, target.ip, null, false, false, false, v, g, ConnectionGuard.policyGeoSource(), now);
        out.row(m.getString(then == null ? "explain.label-verdict" : "explain.label-now"), verdict(m, settings, policy, v));
        sources(out, m, v, now);
        out.row(m.getString("explain.label-country"), country(m, g));
        out.row(m.getString("explain.label-rules"), rules(m, policy, now));
        // Every label of every vote becomes its own note row, so a label reported by two providers
        // appears twice.
        for (ProviderVote vote : v.getVotes()) for (DetectionDetails.Label label : vote.getDetails().getLabels())
            out.row(m.getString("explain.label-note"), m.getString("ops.intel-label-" + label.name().toLowerCase(Locale.ROOT)));
        boolean refused = refusedNow(settings, policy, v) != null;
        // No allow hint is shown when any deny rule matched, because refusedNow reports those as
        // access-rule.
        if (refused && !policy.vpnRule.isDenied() && !policy.geoRule.isDenied()) {
            // The scope is vpn when the VPN is flagged or its status is unknown, and geo
            // otherwise; a geo-flagged address with a known clean VPN status gets "geo".
            String scope = policy.vpnFlag || v.getStatus() == ProviderVote.Status.UNKNOWN ? "vpn" : "geo";
            out.hint(m.text("explain.allow-hint", "/cg allow add " + target.ip + " " + scope + " 7d"));
        }
        // The exemptions note appears when a past decision exists or when the target was named by
        // something other than its bare IP.
        if (then != null || (target.display != null && !target.display.equals(target.ip)))
            out.hint(m.getString("explain.exemptions-note"));
    }

    /**
     * Builds one plain line per fact for the full view, with provider fields printed as their raw
     * toString values.
     */
    static List<String> raw(MessageCatalog m, String ip, VpnResult v, GeoLookup g, long now) {
        List<String> out = new ArrayList<>();
        // ageMs shows "unavailable" when cachedOn is 0, and is clamped so that a cachedOn later
        // than now prints 0 instead of a negative age.
        out.add("VPN=" + v.getStatus() + " threshold=" + ConnectionGuard.getRequiredPositiveFlags() + " cached=" + v.isFromCache() + " ageMs=" + (v.getCachedOn() == 0 ? "unavailable" : Math.max(0L, now - v.getCachedOn())));
        if (ConnectionGuard.getActiveDraft() != null && ConnectionGuard.getActiveDraft().intelSettings.enabled)
            out.add(ConnectionGuard.getActiveDraft().intelSnapshot.describe(now));
        for (ProviderVote vote : v.getVotes()) {
            // The evidence text depends on provider id and status: a positive blackbox vote and an
            // unknown blackbox vote with NO_EVIDENCE each get fixed wording, and every other vote
            // gets none.
            String evidence = vote.getProvider().equals("blackbox") && vote.getStatus() == ProviderVote.Status.POSITIVE
                    ? " evidence=Listed by Blackbox (VPN/proxy/Tor/hosting/cloud)"
                    : vote.getProvider().equals("blackbox") && vote.getStatus() == ProviderVote.Status.UNKNOWN && vote.getReason() == FailureReason.NO_EVIDENCE
                    ? " evidence=Blackbox listed the address, not confirmed" : "";
            // Intel evidence is added only when no blackbox evidence was set and a data timestamp
            // exists; that epoch-millisecond value is printed as an ISO instant.
            if (evidence.isEmpty() && vote.getProvider().equals("connectionguard-intel") && vote.getDetails().getDataAsOf() != null)
                evidence = " evidence=Connection Guard Intel " + vote.getDetails().getClassifications() + " (" + Instant.ofEpochMilli(vote.getDetails().getDataAsOf()) + ")";
            out.add(vote.getProvider() + "=" + vote.getStatus() + " reason=" + vote.getReason()
                    + evidence + " durationMs=" + vote.getDurationMillis()
                    + " version=" + vote.getSourceVersion() + " validUntil=" + vote.getValidUntil()
                    + " " + vote.getDetails().describe());
        }
        out.add("Geo=" + (g.getResult().isPresent() ? g.getResult().get().getCountryName() : "UNKNOWN")
                + " reason=" + g.getReason() + " cached=" + g.isCached() + " durationMs=" + g.getDurationMillis());
        // VPN and GEO are each evaluated separately through evidenceRule, and each rule trace is
        // capped at 20 lines to keep the dump bounded.
        for (AccessRule.Scope scope : new AccessRule.Scope[]{AccessRule.Scope.VPN, AccessRule.Scope.GEO}) {
            EvidencePolicy.Decision decision = ConnectionGuard.evidenceRule(ip, null, false, scope, v, g);
            out.add(scope + " " + decision.describe());
            decision.getTrace().stream().limit(20).forEach(e -> out.add(e.getRule().getId() + " " + e.getRule().getType() + "=" + e.getMatch()));
        }
        out.add(m.getString("explain.exemptions-note"));
        return out;
    }

    /**
     * The checks run in a fixed order and the first match wins: deny rule, then a failed lookup
     * under a CLOSED failure policy, then the VPN flag with kickVpn, then the geo flag with
     * kickGeo. Null means the address would be let in; for example, a VPN flag with kickVpn off
     * and a clean geo lookup returns null.
     */
    private static String refusedNow(GuardSettings s, ConnectionPolicy.Evaluation p, VpnResult v) {
        if (p.vpnRule.isDenied() || p.geoRule.isDenied()) return "access-rule";
        // A bypass suppresses the unknown state, and geo is never counted as unknown while geo
        // checks are disabled.
        boolean vpnUnknown = !p.vpnRule.isBypassed() && (v.getStatus() == ProviderVote.Status.UNKNOWN || p.vpnRule.isUnresolved());
        boolean geoUnknown = !p.geoRule.isBypassed() && !ConnectionGuard.isGeoDisabled() && (p.geo.getReason() != FailureReason.NONE || p.geoRule.isUnresolved());
        if ((vpnUnknown && s.vpnFailure == GuardSettings.FailurePolicy.CLOSED)
                || (geoUnknown && s.geoFailure == GuardSettings.FailurePolicy.CLOSED)) return "lookup-unavailable";
        if (p.vpnFlag && s.kickVpn) return "vpn";
        if (p.geoFlag && s.kickGeo) return "geo";
        return null;
    }

    /**
     * A refusal shows the classification and vote count for vpn, the country for geo, and
     * reason.<key> otherwise; observe mode switches the wording to would-refuse and adds the
     * observe note.
     */
    private static String verdict(MessageCatalog m, GuardSettings s, ConnectionPolicy.Evaluation p, VpnResult v) {
        String refusal = refusedNow(s, p, v), found = found(m, v);
        if (refusal != null) {
            String why = refusal.equals("vpn") ? found + " \u00b7 " + count(m, v)
                    : refusal.equals("geo") ? LoginNotices.country(m, p.geo.getResult().map(GeoResult::getCountryName).orElse(null))
                    : m.getString("reason." + refusal);
            return "\u00a7c" + m.getString(s.observe ? "explain.would-refuse" : "explain.refused")
                    + "\u00a7f \u00b7 " + why + (s.observe ? "\u00a77 " + m.getString("explain.observe") : "");
        }
        // The allowed explanation follows the same order of priority: bypass, then a flag whose
        // kick is off (VPN before geo), then unknown status, then clean.
        String why = p.vpnRule.isBypassed() || p.geoRule.isBypassed() ? m.getString("explain.why-allowed")
                : p.vpnFlag ? m.text("explain.why-flag-off", found)
                : p.geoFlag ? m.text("explain.why-flag-off", LoginNotices.country(m, p.geo.getResult().map(GeoResult::getCountryName).orElse(null)))
                : v.getStatus() == ProviderVote.Status.UNKNOWN ? m.getString("explain.why-unknown") : m.getString("explain.why-clean");
        return "\u00a7f" + m.getString("explain.let-in") + " \u00b7 " + why;
    }

    private static String found(MessageCatalog m, VpnResult v) {
        RecentDecision.Kind kind = LoginNotices.kind(v);
        String operator = LoginNotices.operator(v);
        String base = m.getString("reason." + kind.name().toLowerCase(Locale.ROOT));
        return operator == null ? base : base + " \u00b7 " + Lines.clean(operator);
    }

    /**
     * Only voting providers are counted; three voting providers with two positives and a threshold
     * of 2 render as (2, 3, 2).
     */
    private static String count(MessageCatalog m, VpnResult v) {
        int positive = 0, voting = 0;
        for (ProviderVote vote : v.getVotes()) if (vote.isVoting()) { voting++; if (vote.getStatus() == ProviderVote.Status.POSITIVE) positive++; }
        return m.text("explain.count", positive, voting, ConnectionGuard.getRequiredPositiveFlags());
    }

    private static void sources(Lines.Out out, MessageCatalog m, VpnResult v, long now) {
        String label = m.getString("explain.label-sources");
        // With no votes, a cached result and a fresh one are told apart, so an empty cached entry
        // is not reported as "no sources".
        if (v.getVotes().isEmpty()) { out.row(label, m.getString(v.isFromCache() ? "explain.sources-cached" : "explain.sources-none")); return; }
        for (ProviderVote vote : v.getVotes()) {
            out.row(label, SourceNames.of(vote.getProvider()) + "\u00a77" + "  " + vote(m, vote, now));
            // The label is printed only on the first source row, so the rows below it read as one
            // group.
            label = "";
        }
        // The cached note needs a positive cachedOn, which matches the 0-means-unavailable rule in
        // raw.
        if (v.isFromCache() && v.getCachedOn() > 0) out.row("", "\u00a77" + m.text("explain.cached", Lines.ago(m, v.getCachedOn(), now)));
    }

    private static String vote(MessageCatalog m, ProviderVote vote, long now) {
        String text;
        if (vote.getStatus() == ProviderVote.Status.POSITIVE) {
            List<String> names = new ArrayList<>();
            // Only classifications mapped to TRUE are named; false or null entries are skipped,
            // and an empty list falls back to reason.unspecified.
            vote.getDetails().getClassifications().forEach((type, yes) -> { if (Boolean.TRUE.equals(yes)) names.add(m.getString("reason." + type.name().toLowerCase(Locale.ROOT))); });
            text = "\u00a7e" + (names.isEmpty() ? m.getString("reason.unspecified") : String.join(", ", names)) + "\u00a77";
            if (vote.getDetails().getOperator() != null) text += " \u00b7 " + Lines.clean(vote.getDetails().getOperator());
        } else if (vote.getStatus() == ProviderVote.Status.NEGATIVE) text = m.getString("explain.vote-clean");
        else text = m.getString("explain.reason-" + vote.getReason().name().toLowerCase(Locale.ROOT).replace('_', '-'));
        if (vote.getDetails().getDataAsOf() != null) text += " \u00b7 " + m.text("explain.data-age", Lines.ago(m, vote.getDetails().getDataAsOf(), now));
        // Non-voting providers are marked informs-only, which matches count, since count leaves
        // them out of both totals.
        if (!vote.isVoting()) text += " \u00b7 " + m.getString("explain.informs-only");
        return text;
    }

    private static String country(MessageCatalog m, GeoLookup g) {
        if (ConnectionGuard.isGeoDisabled()) return "\u00a77" + m.getString("explain.country-off");
        // A missing result with reason NONE is shown as no-evidence, so there is always a reason
        // key to look up.
        if (!g.getResult().isPresent()) return "\u00a77" + m.getString("explain.reason-" + (g.getReason() == FailureReason.NONE ? "no-evidence" : g.getReason().name().toLowerCase(Locale.ROOT).replace('_', '-')));
        GeoResult r = g.getResult().get();
        // The ISP is added only when it is present and not "unknown" in any letter case.
        String isp = r.getIspName() != null && !r.getIspName().equalsIgnoreCase("unknown") ? "\u00a77 \u00b7 " + Lines.clean(r.getIspName()) : "";
        return LoginNotices.country(m, r.getCountryName()) + isp;
    }

    private static String rules(MessageCatalog m, ConnectionPolicy.Evaluation p, long now) {
        // The LinkedHashSet removes duplicate descriptions, so a rule that decides both scopes is
        // listed once, with the VPN rule kept first.
        Set<String> rules = new LinkedHashSet<>();
        for (EvidencePolicy.Decision d : Arrays.asList(p.vpnRule, p.geoRule)) {
            if (!d.getRule().isPresent()) continue;
            AccessRule rule = d.getRule().get();
            rules.add(RulesCommands.describe(m, rule, now));
        }
        // With no matching rule, an unresolved decision in either scope is reported as unresolved
        // rather than as no rules.
        if (rules.isEmpty()) return "\u00a77" + m.getString(p.vpnRule.isUnresolved() || p.geoRule.isUnresolved() ? "explain.rules-unresolved" : "explain.rules-none");
        return String.join("\u00a77 \u00b7 \u00a7f", rules);
    }
}
