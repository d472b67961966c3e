/*
 * Receives every login decision after it is made; observers never change it.
 */
package com.github.galvalia.connectionguard.api.v1;

public interface DecisionObserver {
    void onDecision(DecisionObservation observation);
}
