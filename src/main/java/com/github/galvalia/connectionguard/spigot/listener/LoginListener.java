/*
 * Asks the login decision for each login before the player joins, on Bukkit's async pre-login
 * thread, and refuses the login with the decision's kick text. A login another plugin already
 * refused is left alone.
 */
package com.github.galvalia.connectionguard.spigot.listener;

import com.github.galvalia.connectionguard.api.v1.DecisionObservation;
import com.github.galvalia.connectionguard.core.LoginDecisions;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public final class LoginListener implements Listener {

    @EventHandler
    public void login(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        // An online-mode server has the name and UUID from the session service.
        LoginDecisions.Result result = LoginDecisions.decide(event.getAddress().getHostAddress(), event.getName(),
                event.getUniqueId(), Bukkit.getServer().getOnlineMode()
                        ? DecisionObservation.IdentityTrust.AUTHENTICATED : DecisionObservation.IdentityTrust.OFFLINE).join();
        if (result.refused) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, result.kick);
        }
    }
}
