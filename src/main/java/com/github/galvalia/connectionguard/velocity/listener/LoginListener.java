/*
 * Asks the login decision for each Velocity login once the player's identity is known, and
 * denies the login with the decision's kick text. Velocity fires the event on its async event
 * threads, which wait here for the lookups.
 */
package com.github.galvalia.connectionguard.velocity.listener;

import com.github.galvalia.connectionguard.api.v1.DecisionObservation;
import com.github.galvalia.connectionguard.core.LoginDecisions;
import com.github.galvalia.connectionguard.velocity.VelocityChat;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;

public final class LoginListener {

    @Subscribe
    public void login(LoginEvent event) {
        if (!event.getResult().isAllowed()) {
            return;
        }
        Player player = event.getPlayer();
        // An online-mode login has the name and UUID from the session service.
        LoginDecisions.Result result = LoginDecisions.decide(player.getRemoteAddress().getAddress().getHostAddress(),
                player.getUsername(), player.getUniqueId(), player.isOnlineMode()
                        ? DecisionObservation.IdentityTrust.AUTHENTICATED : DecisionObservation.IdentityTrust.OFFLINE).join();
        if (result.refused) {
            event.setResult(ResultedEvent.ComponentResult.denied(VelocityChat.text(result.kick)));
        }
    }
}
