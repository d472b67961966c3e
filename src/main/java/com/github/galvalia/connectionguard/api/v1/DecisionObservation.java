/*
 * One login decision as observers see it: the address, who the player is and how far the host
 * vouches for that identity, what each detection source said, and the outcome with its reason.
 */
package com.github.galvalia.connectionguard.api.v1;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class DecisionObservation {

    /** Why the decision came out as it did; NONE for a clean login. */
    public enum Reason {
        NONE, VPN_FLAG, GEO_FLAG, ACCESS_RULE, LOOKUP_UNAVAILABLE, EXTERNAL_POLICY, EXTERNAL_UNAVAILABLE,
        OVERLOAD, IDENTITY_UNAVAILABLE, INTERNAL_ERROR
    }

    /** ALLOW lets the player in; DENY refuses; OBSERVED_DENY would refuse but observe mode lets in. */
    public enum Outcome { ALLOW, DENY, OBSERVED_DENY }

    /** A check's result: flagged, clean, unknown, or not made. */
    public enum Check { POSITIVE, NEGATIVE, UNKNOWN, SKIPPED }

    /** When in the login the decision was made. */
    public enum Phase { PRE_LOGIN, LOGIN }

    public enum Flag { OBSERVE, CACHED, FAIL_OPEN, RULE_BYPASS }

    /** How far the host vouches for the player's UUID and name. */
    public enum IdentityTrust { AUTHENTICATED, PLATFORM_ONLINE, VERIFIED_FORWARDING, OFFLINE, UNKNOWN }

    /** What one source said. */
    public static final class Source {
        private final String id;
        private final SourceObservation observation;

        public Source(String id, SourceObservation observation) {
            this.id = id;
            this.observation = observation;
        }

        public String getId() { return id; }
        public SourceObservation getObservation() { return observation; }
    }

    /** One source's status and its structured metadata, null when it gave none. */
    public static final class SourceObservation {
        private final Check status;
        private final DetectionMetadata metadata;

        public SourceObservation(Check status, DetectionMetadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        public Check getStatus() { return status; }
        public DetectionMetadata getMetadata() { return metadata; }
    }

    private final String ip;
    private final UUID uuid;
    private final IdentityTrust identityTrust;
    private final Phase phase;
    private final Outcome outcome;
    private final Reason reason;
    private final Check vpnCheck;
    private final Check geoCheck;
    private final Set<Flag> flags;
    private final List<Source> sources;

    public DecisionObservation(String ip, UUID uuid, IdentityTrust identityTrust, Phase phase, Outcome outcome,
                               Reason reason, Check vpnCheck, Check geoCheck, Set<Flag> flags, List<Source> sources) {
        this.ip = ip;
        this.uuid = uuid;
        this.identityTrust = identityTrust;
        this.phase = phase;
        this.outcome = outcome;
        this.reason = reason;
        this.vpnCheck = vpnCheck;
        this.geoCheck = geoCheck;
        this.flags = flags.isEmpty() ? EnumSet.noneOf(Flag.class) : EnumSet.copyOf(flags);
        this.sources = List.copyOf(sources);
    }

    public String getIp() { return ip; }

    /** The UUID, only when the identity trust is one Player Intelligence accepts. */
    public Optional<UUID> getTrustedUuid() {
        return identityTrust == IdentityTrust.AUTHENTICATED || identityTrust == IdentityTrust.PLATFORM_ONLINE
                || identityTrust == IdentityTrust.VERIFIED_FORWARDING ? Optional.ofNullable(uuid) : Optional.empty();
    }

    public IdentityTrust getIdentityTrust() { return identityTrust; }
    public Phase getPhase() { return phase; }
    public Outcome getOutcome() { return outcome; }
    public Reason getReason() { return reason; }
    public Check getVpnCheck() { return vpnCheck; }
    public Check getGeoCheck() { return geoCheck; }
    public Set<Flag> getFlags() { return flags; }
    public List<Source> getSources() { return sources; }
}
