/*
 * Why a source gave no answer; NONE when it did. The doctor and explain turn each name into a
 * message key, explain.reason-<name in lower case with hyphens>.
 */
package com.github.galvalia.connectionguard.core.lookup;

public enum FailureReason {
    NONE,
    /** The source has no data for the address, or none loaded yet. */
    NO_EVIDENCE,
    /** The data the answer would come from is too old to trust. */
    STALE_DATA,
    AUTHENTICATION,
    BUDGET_EXHAUSTED,
    RATE_LIMIT,
    TIMEOUT,
    NETWORK,
    PROVIDER_ERROR,
    INVALID_RESPONSE,
    /** lookup.api-policy keeps API sources from being asked. */
    POLICY_SKIPPED,
    /** The source is paused after failures. */
    PAUSED
}
