/* Stand-in for the Velocity API's com.velocitypowered.api.event.connection.PreLoginEvent, compile-time and example-host use only: the members Connection Guard calls, and a result that allows or denies the login with a reason. */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.InboundConnection;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public final class PreLoginEvent implements ResultedEvent<PreLoginEvent.PreLoginComponentResult> {

    private final InboundConnection connection;
    private final String username;
    private final UUID uuid;
    private PreLoginComponentResult result = PreLoginComponentResult.allowed();

    public PreLoginEvent(InboundConnection connection) {
        this(connection, null, null);
    }

    public PreLoginEvent(InboundConnection connection, String username, UUID uuid) {
        this.connection = connection;
        this.username = username;
        this.uuid = uuid;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    public String getUsername() {
        return username;
    }

    /** The UUID the client sent with its login, or null when it sent none. */
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public PreLoginComponentResult getResult() {
        return result;
    }

    @Override
    public void setResult(PreLoginComponentResult result) {
        this.result = Objects.requireNonNull(result, "result");
    }

    /** Allowed (optionally forcing online or offline mode), or denied with a reason. */
    public static final class PreLoginComponentResult implements ResultedEvent.Result {

        private enum Kind { ALLOWED, FORCE_ONLINE, FORCE_OFFLINE, DENIED }

        private static final PreLoginComponentResult ALLOWED = new PreLoginComponentResult(Kind.ALLOWED, null);
        private static final PreLoginComponentResult FORCE_ONLINE = new PreLoginComponentResult(Kind.FORCE_ONLINE, null);
        private static final PreLoginComponentResult FORCE_OFFLINE = new PreLoginComponentResult(Kind.FORCE_OFFLINE, null);

        private final Kind kind;
        private final Component reason;

        private PreLoginComponentResult(Kind kind, Component reason) {
            this.kind = kind;
            this.reason = reason;
        }

        @Override
        public boolean isAllowed() {
            return kind != Kind.DENIED;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }

        public boolean isOnlineModeAllowed() {
            return kind == Kind.FORCE_ONLINE;
        }

        public boolean isForceOfflineMode() {
            return kind == Kind.FORCE_OFFLINE;
        }

        public static PreLoginComponentResult allowed() {
            return ALLOWED;
        }

        public static PreLoginComponentResult forceOnlineMode() {
            return FORCE_ONLINE;
        }

        public static PreLoginComponentResult forceOfflineMode() {
            return FORCE_OFFLINE;
        }

        public static PreLoginComponentResult denied(Component reason) {
            return new PreLoginComponentResult(Kind.DENIED, Objects.requireNonNull(reason, "reason"));
        }
    }
}
