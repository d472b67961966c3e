/*
 * Stand-in for the Velocity API's com.velocitypowered.api.event.PostOrder, compile-time and
 * example-host use only: handler order, FIRST runs first.
 */
package com.velocitypowered.api.event;

public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
