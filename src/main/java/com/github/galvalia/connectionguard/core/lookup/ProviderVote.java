/*
 * One source's answer for one address: POSITIVE (flagged), NEGATIVE (clean) or UNKNOWN with the
 * reason it could not say. A vote that does not vote only informs: explain shows it, but the
 * count against the threshold leaves it out.
 */
package com.github.galvalia.connectionguard.core.lookup;

public final class ProviderVote {

    public enum Status { POSITIVE, NEGATIVE, UNKNOWN }

    private final String provider;
    private final Status status;
    private final FailureReason reason;
    private final DetectionDetails details;
    private final long durationMillis;
    private final String sourceVersion;
    private final long validUntil;
    private final boolean voting;

    public ProviderVote(String provider, Status status, FailureReason reason, DetectionDetails details,
                        long durationMillis, String sourceVersion, long validUntil, boolean voting) {
        this.provider = provider;
        this.status = status;
        this.reason = reason;
        this.details = details == null ? DetectionDetails.NONE : details;
        this.durationMillis = durationMillis;
        this.sourceVersion = sourceVersion;
        this.validUntil = validUntil;
        this.voting = voting;
    }

    public static ProviderVote unknown(String provider, FailureReason reason, long durationMillis) {
        return new ProviderVote(provider, Status.UNKNOWN, reason, null, durationMillis, null, 0L, true);
    }

    public String getProvider() {
        return provider;
    }

    public Status getStatus() {
        return status;
    }

    public FailureReason getReason() {
        return reason;
    }

    public DetectionDetails getDetails() {
        return details;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public String getSourceVersion() {
        return sourceVersion;
    }

    /** Epoch milliseconds after which the vote no longer counts; 0 for no limit. */
    public long getValidUntil() {
        return validUntil;
    }

    public boolean isVoting() {
        return voting;
    }
}
