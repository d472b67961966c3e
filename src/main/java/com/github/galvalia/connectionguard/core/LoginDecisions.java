/*
 * The login decision every host's login listener asks for. decide runs the VPN and geo lookups
 * together, checks them for freshness, evaluates the connection policy against the current rules
 * and refuses by the same order ExplainCommand.refusedNow shows: a deny rule, then an unknown
 * lookup under a CLOSED failure policy, then the VPN flag with kick-vpn, then the geo flag with
 * kick-geo. Observe mode turns a refusal into would-refuse and lets the player in. A decision with
 * a reason is kept under a code in RecentDecisions and told to the console and, for VPN and geo
 * flags, to staff through the host's notifier; a clean login gets no code. Every login is
 * counted and handed as one DecisionObservation to Player Intelligence, its uploads and each
 * registered observer. A failed lookup or evaluation becomes an internal-error decision that
 * follows the VPN failure policy.
 */
package com.github.galvalia.connectionguard.core;

import com.github.galvalia.connectionguard.api.v1.DecisionObservation;
import com.github.galvalia.connectionguard.api.v1.DecisionObserver;
import com.github.galvalia.connectionguard.api.v1.DetectionMetadata;
import com.github.galvalia.connectionguard.core.cloud.PluginErrorReports;
import com.github.galvalia.connectionguard.core.config.GuardSettings;
import com.github.galvalia.connectionguard.core.geo.GeoResult;
import com.github.galvalia.connectionguard.core.lookup.DetectionDetails;
import com.github.galvalia.connectionguard.core.lookup.DetectionEngine;
import com.github.galvalia.connectionguard.core.lookup.FailureReason;
import com.github.galvalia.connectionguard.core.lookup.GeoLookup;
import com.github.galvalia.connectionguard.core.lookup.LookupFreshness;
import com.github.galvalia.connectionguard.core.lookup.ProviderVote;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;
import com.github.galvalia.connectionguard.core.notice.ChatLine;
import com.github.galvalia.connectionguard.core.notice.LoginNotices;
import com.github.galvalia.connectionguard.core.notice.LoginTally;
import com.github.galvalia.connectionguard.core.notice.RecentDecision;
import com.github.galvalia.connectionguard.core.notice.RecentDecisions;
import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;
import com.github.galvalia.connectionguard.core.player.PlayerIntelligence;
import com.github.galvalia.connectionguard.core.policy.ConnectionPolicy;
import com.github.galvalia.connectionguard.core.rules.AccessRuleStore;
import com.github.galvalia.connectionguard.core.vpn.VpnResult;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class LoginDecisions {

    /** Staff holding this permission get the login notices. */
    public static final String NOTIFY_PERMISSION = "connectionguard.notify.login";

    /** Copy-on-write: logins read it on other threads while plugins add and remove observers. */
    private static final List<DecisionObserver> OBSERVERS = new CopyOnWriteArrayList<>();
    private static volatile Consumer<ChatLine> staff;

    private LoginDecisions() {
    }

    /** What the host does with one login. */
    public static final class Result {
        /** True when the login must be refused with kick. */
        public final boolean refused;
        /** The kick text with the decision code; null unless refused. */
        public final String kick;
        /** The decision kept under its code; null for a clean login. */
        public final RecentDecision decision;
        public final DecisionObservation observation;

        Result(boolean refused, String kick, RecentDecision decision, DecisionObservation observation) {
            this.refused = refused;
            this.kick = kick;
            this.decision = decision;
            this.observation = observation;
        }
    }

    /** Installs the host's delivery of a staff notice to players holding NOTIFY_PERMISSION. */
    public static void setNotifier(Consumer<ChatLine> next) {
        staff = next;
    }

    public static void addObserver(DecisionObserver observer) {
        OBSERVERS.add(observer);
    }

    public static void removeObserver(DecisionObserver observer) {
        OBSERVERS.remove(observer);
    }

    /**
     * Decides one login; the future completes once the lookups have answered. The address is the
     * connection's IP literal; name and UUID are null where the host does not know them yet.
     */
    public static CompletableFuture<Result> decide(String ip, String name, UUID uuid,
                                                   DecisionObservation.IdentityTrust trust) {
        // Starting the lookups inside thenCompose turns a lookup that throws at once, such as one
        // asked before the start, into a failed future like any other failure.
        CompletableFuture<String> address = CompletableFuture.completedFuture(ip);
        return address.thenCompose(ConnectionGuard::getVpnResult)
                .thenCombine(address.thenCompose(ConnectionGuard::getGeoLookup),
                        (vpn, geo) -> decide(ip, name, uuid, trust, vpn, geo))
                .exceptionally(failure -> {
                    PluginErrorReports.record(failure, PluginErrorReports.Context.OTHER);
                    return failed(ip, name, uuid, trust);
                })
                // observed comes after exceptionally, so an internal-error decision reaches the
                // observers like any other.
                .thenApply(result -> observed(result, name));
    }

    private static Result decide(String ip, String name, UUID uuid, DecisionObservation.IdentityTrust trust,
                                 VpnResult vpnRaw, GeoLookup geoRaw) {
        long now = System.currentTimeMillis();
        VpnResult v = LookupFreshness.vpn(vpnRaw, now);
        GeoLookup g = LookupFreshness.geo(geoRaw, now);
        GuardSettings s = ConnectionGuard.getSettings();
        AccessRuleStore store = ConnectionGuard.getRuleStore();
        ConnectionPolicy.Evaluation p = ConnectionPolicy.evaluate(s, store == null ? List.of() : store.snapshot(),
                ip, name, false, false, false, v, g, ConnectionGuard.policyGeoSource(), now);

        // The same unknown states and order as ExplainCommand.refusedNow.
        boolean vpnUnknown = !p.vpnRule.isBypassed() && (v.getStatus() == ProviderVote.Status.UNKNOWN || p.vpnRule.isUnresolved());
        // With geo lookups off the skipped geo answer is expected, so it does not count as unknown.
        boolean geoUnknown = !p.geoRule.isBypassed() && !ConnectionGuard.isGeoDisabled() && (p.geo.getReason() != FailureReason.NONE || p.geoRule.isUnresolved());
        DecisionObservation.Reason reason;
        boolean refuse = true;
        if (p.vpnRule.isDenied() || p.geoRule.isDenied()) reason = DecisionObservation.Reason.ACCESS_RULE;
        else if ((vpnUnknown && s.vpnFailure == GuardSettings.FailurePolicy.CLOSED)
                || (geoUnknown && s.geoFailure == GuardSettings.FailurePolicy.CLOSED)) reason = DecisionObservation.Reason.LOOKUP_UNAVAILABLE;
        else if (p.vpnFlag && s.kickVpn) reason = DecisionObservation.Reason.VPN_FLAG;
        else if (p.geoFlag && s.kickGeo) reason = DecisionObservation.Reason.GEO_FLAG;
        else {
            // Let in: a flag whose kick is off, or a VPN check that could not finish, is still
            // reported under a code; anything else is a clean login.
            refuse = false;
            reason = p.vpnFlag ? DecisionObservation.Reason.VPN_FLAG : p.geoFlag ? DecisionObservation.Reason.GEO_FLAG
                    : vpnUnknown ? DecisionObservation.Reason.LOOKUP_UNAVAILABLE : DecisionObservation.Reason.NONE;
        }

        RecentDecision.Outcome outcome = !refuse ? RecentDecision.Outcome.LET_IN
                : s.observe ? RecentDecision.Outcome.WOULD_REFUSE : RecentDecision.Outcome.REFUSED;
        // A would-refuse lets the player in too, so it counts as an unchecked admission.
        if (outcome != RecentDecision.Outcome.REFUSED && vpnUnknown) ConnectionGuard.uncheckedVpnAdmissions().record();
        if (DetectionEngine.local(ip)) ConnectionGuard.localAddresses().record();

        Set<DecisionObservation.Flag> flags = EnumSet.noneOf(DecisionObservation.Flag.class);
        if (s.observe) flags.add(DecisionObservation.Flag.OBSERVE);
        if (v.isFromCache()) flags.add(DecisionObservation.Flag.CACHED);
        if (outcome != RecentDecision.Outcome.REFUSED && (vpnUnknown || geoUnknown)) flags.add(DecisionObservation.Flag.FAIL_OPEN);
        if (p.vpnRule.isBypassed() || p.geoRule.isBypassed()) flags.add(DecisionObservation.Flag.RULE_BYPASS);
        String country = g.getResult().map(GeoResult::getCountryCode).orElse(null);
        List<DecisionObservation.Source> sources = new ArrayList<>();
        boolean hosting = false;
        for (ProviderVote vote : v.getVotes()) {
            hosting |= vote.getStatus() == ProviderVote.Status.POSITIVE && vote.getDetails().flags(DetectionDetails.Type.HOSTING);
            // Only the geo source's vote carries the country, since the country came from it.
            sources.add(source(vote, vote.getProvider().equals(ConnectionGuard.policyGeoSource()) ? country : null));
        }
        // Counted once per login, however many sources flag hosting.
        if (hosting) LoginTally.hosting();
        DecisionObservation.Check vpnCheck = p.vpnRule.isBypassed() ? DecisionObservation.Check.SKIPPED : check(v.getStatus());
        // Without a country list there is nothing to check, so the geo check is SKIPPED even when
        // the country is known.
        DecisionObservation.Check geoCheck = p.geoRule.isBypassed() || ConnectionGuard.isGeoDisabled() || s.countries.isEmpty()
                ? DecisionObservation.Check.SKIPPED : p.geoFlag ? DecisionObservation.Check.POSITIVE
                : country != null ? DecisionObservation.Check.NEGATIVE : DecisionObservation.Check.UNKNOWN;
        DecisionObservation observation = new DecisionObservation(ip, uuid, trust, DecisionObservation.Phase.LOGIN,
                outcome(outcome), reason, vpnCheck, geoCheck, flags, sources);

        RecentDecision decision = reason == DecisionObservation.Reason.NONE ? null
                : RecentDecisions.record(now, name, ip, reason, outcome, LoginNotices.kind(v), LoginNotices.operator(v), country);
        return noticed(decision, observation);
    }

    /** A decision no lookup could be made for; it follows the VPN failure policy. */
    private static Result failed(String ip, String name, UUID uuid, DecisionObservation.IdentityTrust trust) {
        long now = System.currentTimeMillis();
        GuardSettings s = ConnectionGuard.getSettings();
        RecentDecision.Outcome outcome = s.vpnFailure == GuardSettings.FailurePolicy.OPEN ? RecentDecision.Outcome.LET_IN
                : s.observe ? RecentDecision.Outcome.WOULD_REFUSE : RecentDecision.Outcome.REFUSED;
        if (outcome != RecentDecision.Outcome.REFUSED) ConnectionGuard.uncheckedVpnAdmissions().record();
        Set<DecisionObservation.Flag> flags = EnumSet.noneOf(DecisionObservation.Flag.class);
        if (s.observe) flags.add(DecisionObservation.Flag.OBSERVE);
        if (outcome != RecentDecision.Outcome.REFUSED) flags.add(DecisionObservation.Flag.FAIL_OPEN);
        DecisionObservation observation = new DecisionObservation(ip, uuid, trust, DecisionObservation.Phase.LOGIN,
                outcome(outcome), DecisionObservation.Reason.INTERNAL_ERROR, DecisionObservation.Check.UNKNOWN,
                DecisionObservation.Check.UNKNOWN, flags, List.of());
        // An internal error always gets a code, even when the login is let in.
        return noticed(RecentDecisions.record(now, name, ip, DecisionObservation.Reason.INTERNAL_ERROR, outcome,
                null, null, null), observation);
    }

    /** Tells console and staff about a decision with a code, and words the kick for a refusal. */
    private static Result noticed(RecentDecision decision, DecisionObservation observation) {
        // Counted before the early return, so clean logins are counted too.
        LoginTally.checked();
        if (decision == null) return new Result(false, null, null, observation);
        MessageCatalog messages = ConnectionGuard.getMessages();
        LoginNotices.console(messages, decision);
        // Read once, so a notifier cleared at disable meanwhile is never called as null.
        Consumer<ChatLine> notifier = staff;
        if (notifier != null) LoginNotices.staff(messages, decision).ifPresent(notifier);
        boolean refused = decision.outcome == RecentDecision.Outcome.REFUSED;
        return new Result(refused, refused ? LoginNotices.kick(messages, decision, Map.of()) : null, decision, observation);
    }

    /** Hands the observation on; an observer that fails is reported and does not change the result. */
    private static Result observed(Result result, String name) {
        List<Runnable> calls = new ArrayList<>();
        calls.add(() -> PlayerIntelligence.decided(result.observation));
        calls.add(() -> PlayerIntelUploads.decided(result.observation, name));
        for (DecisionObserver observer : OBSERVERS) calls.add(() -> observer.onDecision(result.observation));
        for (Runnable call : calls) {
            try {
                call.run();
            } catch (RuntimeException failure) {
                PluginErrorReports.record(failure, PluginErrorReports.Context.OTHER);
            }
        }
        return result;
    }

    private static DecisionObservation.Source source(ProviderVote vote, String country) {
        Map<DetectionMetadata.Type, Boolean> types = new EnumMap<>(DetectionMetadata.Type.class);
        // Both enums name the same five network types.
        vote.getDetails().getClassifications().forEach((type, on) -> types.put(DetectionMetadata.Type.valueOf(type.name()), on));
        DetectionMetadata metadata = types.isEmpty() && country == null ? null : new DetectionMetadata(types, null, country);
        return new DecisionObservation.Source(vote.getProvider(),
                new DecisionObservation.SourceObservation(check(vote.getStatus()), metadata));
    }

    private static DecisionObservation.Check check(ProviderVote.Status status) {
        return status == ProviderVote.Status.POSITIVE ? DecisionObservation.Check.POSITIVE
                : status == ProviderVote.Status.NEGATIVE ? DecisionObservation.Check.NEGATIVE : DecisionObservation.Check.UNKNOWN;
    }

    private static DecisionObservation.Outcome outcome(RecentDecision.Outcome outcome) {
        return outcome == RecentDecision.Outcome.REFUSED ? DecisionObservation.Outcome.DENY
                : outcome == RecentDecision.Outcome.WOULD_REFUSE ? DecisionObservation.Outcome.OBSERVED_DENY
                : DecisionObservation.Outcome.ALLOW;
    }
}
