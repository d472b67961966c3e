/*
 * The cg command on BungeeCord, a thin adapter like the Spigot one: it installs the BungeeCord
 * side of BasicCommands (online players by name or UUID, and reload), hands each invocation to
 * OperationsCommands with the sender's permission check, and completes with the online players'
 * names. Replies are rendered for the sender's client version.
 */
package com.github.galvalia.connectionguard.bungee.commands;

import com.github.galvalia.connectionguard.bungee.BungeeChat;
import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.cloud.PluginErrorReports;
import com.github.galvalia.connectionguard.core.commands.BasicCommands;
import com.github.galvalia.connectionguard.core.commands.OperationsCommands;
import com.github.galvalia.connectionguard.core.identity.Exemptions;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

/**
 * The command is registered under the name connectionguard with the alias cg. BungeeCord is given
 * no permission for it, so every sender reaches execute, and OperationsCommands checks permissions
 * through sender::hasPermission.
 */
public final class ConnectionGuardBungeeCommand extends Command implements TabExecutor {

    public ConnectionGuardBungeeCommand() {
        super("connectionguard", null, "cg");
        // The platform hook is set when the command object is built, so BasicCommands uses the
        // most recently built command's platform.
        BasicCommands.platform(new BasicCommands.Platform() {
            @Override
            public CompletableFuture<Optional<BasicCommands.Target>> player(String nameOrUuid) {
                // A player is looked up by exact name first, then by UUID. Input such as "Steve"
                // is not a valid UUID, so UUID.fromString throws and the result is empty.
                ProxiedPlayer player = ProxyServer.getInstance().getPlayer(nameOrUuid);
                if (player == null) {
                    try {
                        player = ProxyServer.getInstance().getPlayer(UUID.fromString(nameOrUuid));
                    } catch (IllegalArgumentException notAUuid) {
                        player = null;
                    }
                }
                try {
                    // The target's address is normalized the same way exemptions are. A socket
                    // address that is not an InetSocketAddress throws ClassCastException and
                    // yields an empty result.
                    return CompletableFuture.completedFuture(player == null ? Optional.empty() : Optional.of(new BasicCommands.Target(
                            Exemptions.normalize(((InetSocketAddress) player.getSocketAddress()).getAddress().getHostAddress()),
                            player.getName())));
                } catch (IllegalArgumentException | ClassCastException notAnAddress) {
                    return CompletableFuture.completedFuture(Optional.empty());
                }
            }

            @Override
            public void reload() throws Exception {
                // reload goes through reloadAll, which checks the update settings before it reads
                // anything again.
                ConnectionGuard.reloadAll();
            }
        });
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Senders that are not players, such as the console, get replies rendered for protocol
        // version 0.
        int version = sender instanceof ProxiedPlayer ? ((ProxiedPlayer) sender).getPendingConnection().getVersion() : 0;
        try {
            // The last argument is true only for senders that are not players.
            OperationsCommands.handle(args, sender::hasPermission, text -> sender.sendMessage(BungeeChat.legacy(text, version)),
                    !(sender instanceof ProxiedPlayer));
        } catch (RuntimeException | LinkageError failure) {
            // The failure is recorded as a command error and then rethrown, so BungeeCord still
            // handles it as usual.
            PluginErrorReports.record(failure, PluginErrorReports.Context.COMMAND);
            throw failure;
        }
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // The names of all online players are gathered for suggestions; OperationsCommands decides
        // which of them to offer.
        List<String> players = new ArrayList<>();
        for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
            players.add(player.getName());
        }
        return OperationsCommands.suggest(args, sender::hasPermission, players);
    }
}
