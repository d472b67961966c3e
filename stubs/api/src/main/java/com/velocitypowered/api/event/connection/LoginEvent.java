/*
 * Stand-in for the Velocity API's com.velocitypowered.api.event.connection.LoginEvent,
 * compile-time and example-host use only: fired once the player is authenticated and before it
 * joins; a handler may deny the login with a reason.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.Objects;

public final class LoginEvent implements ResultedEvent<ResultedEvent.ComponentResult> {

    private final Player player;
    private ComponentResult result = ComponentResult.allowed();

    public LoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public ComponentResult getResult() {
        return result;
    }

    @Override
    public void setResult(ComponentResult result) {
        this.result = Objects.requireNonNull(result, "result");
    }
}
