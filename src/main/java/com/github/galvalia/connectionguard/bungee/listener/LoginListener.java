/*
 * Asks the login decision for each BungeeCord login, holding the login with an intent while the
 * lookups run, and refuses it with the decision's kick text. A login already cancelled is left
 * alone.
 */
package com.github.galvalia.connectionguard.bungee.listener;

import com.github.galvalia.connectionguard.api.v1.DecisionObservation;
import com.github.galvalia.connectionguard.bungee.BungeeChat;
import com.github.galvalia.connectionguard.core.LoginDecisions;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class LoginListener implements Listener {

    private final Plugin plugin;

    public LoginListener(Plugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void login(LoginEvent event) {
        if (event.isCancelled()) {
            return;
        }
        PendingConnection connection = event.getConnection();
        // In online mode the proxy has the name and UUID from the session service.
        DecisionObservation.IdentityTrust trust = connection.isOnlineMode()
                ? DecisionObservation.IdentityTrust.AUTHENTICATED : DecisionObservation.IdentityTrust.OFFLINE;
        event.registerIntent(plugin);
        LoginDecisions.decide(((InetSocketAddress) connection.getSocketAddress()).getAddress().getHostAddress(),
                connection.getName(), connection.getUniqueId(), trust).whenComplete((result, failure) -> {
            if (result != null && result.refused) {
                event.setCancelReason(BungeeChat.kick(result.kick, connection.getVersion()));
                event.setCancelled(true);
            }
            event.completeIntent(plugin);
        });
    }
}
