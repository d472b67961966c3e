/*
 * Stand-in for the Velocity API's com.velocitypowered.api.event.ResultedEvent, compile-time and
 * example-host use only: an event whose outcome handlers can allow or deny; Connection Guard reads
 * getResult().isAllowed() by reflection.
 */
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent<R extends ResultedEvent.Result> {

    R getResult();

    void setResult(R result);

    interface Result {

        boolean isAllowed();
    }

    final class GenericResult implements Result {

        private static final GenericResult ALLOWED = new GenericResult(true);

        private final boolean allowed;

        private GenericResult(boolean allowed) {
            this.allowed = allowed;
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        public static GenericResult allowed() {
            return ALLOWED;
        }
    }

    /** Allowed, or denied with a reason shown to the player (LoginEvent's result). */
    final class ComponentResult implements Result {

        private static final ComponentResult ALLOWED = new ComponentResult(true, null);

        private final boolean allowed;
        private final Component reason;

        private ComponentResult(boolean allowed, Component reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }

        public static ComponentResult allowed() {
            return ALLOWED;
        }

        public static ComponentResult denied(Component reason) {
            return new ComponentResult(false, java.util.Objects.requireNonNull(reason, "reason"));
        }
    }
}
