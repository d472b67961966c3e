/*
 * Combines the lookups with the access rules into what the policy holds against one address:
 * the rule decision of each scope, whether the VPN check flags it, and whether the country check
 * does. A bypassed scope never flags; the country check needs a geo source and a country list.
 * Whether a flag refuses the login is left to the caller, which knows the kick settings and mode.
 */
package com.github.galvalia.connectionguard.core.policy;

import com.github.galvalia.connectionguard.core.config.GuardSettings;
import com.github.galvalia.connectionguard.core.geo.GeoResult;
import com.github.galvalia.connectionguard.core.lookup.GeoLookup;
import com.github.galvalia.connectionguard.core.lookup.ProviderVote;
import com.github.galvalia.connectionguard.core.rules.AccessRule;
import com.github.galvalia.connectionguard.core.rules.EvidencePolicy;
import com.github.galvalia.connectionguard.core.vpn.VpnResult;

import java.util.List;
import java.util.Locale;

public final class ConnectionPolicy {

    private ConnectionPolicy() {
    }

    /**
     * name is the player's name where known; rules target addresses, so it only identifies the
     * login. exempt skips both scopes, vpnExempt and geoExempt one each. geoSource is the id of
     * the source geo results come from, null when geo lookups are off.
     */
    public static Evaluation evaluate(GuardSettings settings, List<AccessRule> rules, String ip, String name,
                                      boolean exempt, boolean vpnExempt, boolean geoExempt, VpnResult vpn,
                                      GeoLookup geo, String geoSource, long now) {
        EvidencePolicy.Decision vpnRule = EvidencePolicy.decide(rules, ip, exempt || vpnExempt, AccessRule.Scope.VPN, now);
        EvidencePolicy.Decision geoRule = EvidencePolicy.decide(rules, ip, exempt || geoExempt, AccessRule.Scope.GEO, now);
        boolean vpnFlag = !vpnRule.isBypassed() && vpn.getStatus() == ProviderVote.Status.POSITIVE;
        String country = geo.getResult().map(GeoResult::getCountryCode).map(c -> c.toUpperCase(Locale.ROOT)).orElse(null);
        boolean geoFlag = !geoRule.isBypassed() && geoSource != null && country != null && !settings.countries.isEmpty()
                && settings.countries.contains(country) != settings.geoWhitelist;
        return new Evaluation(vpnRule, geoRule, vpnFlag, geoFlag, geo);
    }

    public static final class Evaluation {
        public final EvidencePolicy.Decision vpnRule;
        public final EvidencePolicy.Decision geoRule;
        public final boolean vpnFlag;
        public final boolean geoFlag;
        public final GeoLookup geo;

        Evaluation(EvidencePolicy.Decision vpnRule, EvidencePolicy.Decision geoRule, boolean vpnFlag, boolean geoFlag, GeoLookup geo) {
            this.vpnRule = vpnRule;
            this.geoRule = geoRule;
            this.vpnFlag = vpnFlag;
            this.geoFlag = geoFlag;
            this.geo = geo;
        }
    }
}
