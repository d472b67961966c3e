/*
 * Serves the plugin's proxy command on Velocity. The constructor hands the shared command core a
 * platform adapter that resolves online players and reloads config. execute answers the
 * single-word probe subcommand itself and routes every other invocation to the shared operations
 * handler. Tab completion feeds that handler the names of all online players. Any runtime or
 * linkage error escaping a command is recorded as a command incident before Velocity sees it.
 */
package com.github.galvalia.connectionguard.velocity.commands;

import com.github.galvalia.connectionguard.core.cloud.PluginErrorReports;
import com.github.galvalia.connectionguard.core.commands.BasicCommands;
import com.github.galvalia.connectionguard.core.commands.OperationsCommands;
import com.github.galvalia.connectionguard.core.identity.Exemptions;
import com.github.galvalia.connectionguard.core.probe.ConnectionProbes;
import com.github.galvalia.connectionguard.velocity.ConnectionGuardVelocityPlugin;
import com.github.galvalia.connectionguard.velocity.VelocityChat;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.permission.PermissionSubject;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class ConnectionGuardVelocityCommand implements SimpleCommand {

    public ConnectionGuardVelocityCommand() {
        // The adapter resolves a name or UUID synchronously and wraps the result in an already
        // completed future; an empty Optional means no online player matched.
        BasicCommands.platform(new BasicCommands.Platform() {
            @Override public CompletableFuture<Optional<BasicCommands.Target>> player(String nameOrUuid) {
                return CompletableFuture.completedFuture(online(nameOrUuid).map(p -> {
                    // If reading the player's remote address or normalizing it throws, the mapper
                    // returns null, which Optional.map turns into an empty result rather than a
                    // failure.
                    try {
                        return new BasicCommands.Target(
                                Exemptions.normalize(p.getRemoteAddress().getAddress().getHostAddress()),
                                p.getUsername());
                    } catch (IllegalArgumentException | NullPointerException ignored) {
                        return null;
                    }
                }));
            }

            @Override
            public void reload() throws Exception {
                ConnectionGuardVelocityPlugin.getInstance().getCgVelocityConfig().reloadValidated();
            }
        });
    }

    private static Optional<Player> online(String nameOrUuid) {
        // Exact name lookup is tried first. Only when it misses is the text parsed as a UUID, and
        // text that is not UUID-shaped makes UUID.fromString throw, giving empty.
        Optional<Player> byName = ConnectionGuardVelocityPlugin.getInstance().getProxyServer().getPlayer(nameOrUuid);
        if (byName.isPresent()) return byName;
        try {
            return ConnectionGuardVelocityPlugin.getInstance().getProxyServer().getPlayer(UUID.fromString(nameOrUuid));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    @Override
    public void execute(Invocation invocation) {
        try {
            executeGuard(invocation);
        } catch (RuntimeException | LinkageError t) {
            // Record the incident, then rethrow so Velocity still reports its native command error.
            PluginErrorReports.record(t, PluginErrorReports.Context.COMMAND);
            throw t;
        }
    }

    /**
     * Anything not handled as probe goes to OperationsCommands.handle with the sender's permission
     * check, a sink that renders text into chat, and a flag set only for the console sender.
     */
    private void executeGuard(Invocation invocation) {
        CommandSource sender = invocation.source();
        String[] args = invocation.arguments();

        // The probe subcommand is intercepted only for exactly one argument and a holder of its
        // permission; probe typed without the permission falls through to the general handler. A
        // null probe service means the experimental probe is disabled.
        if (args.length == 1 && args[0].equalsIgnoreCase("probe")
                && sender.hasPermission("connectionguard.command.probe")) {
            ConnectionProbes probes = ConnectionGuardVelocityPlugin.getInstance().getConnectionProbes();
            if (probes == null) {
                sender.sendMessage(VelocityChat.text("§7Connection probe is off (experimental.connection-probe.enabled)."));
            } else {
                probes.describe().forEach(line -> sender.sendMessage(VelocityChat.text("§7" + line)));
            }
            return;
        }

        // Velocity's CommandSource implements PermissionSubject, so hasPermission is available directly.
        OperationsCommands.handle(args, sender::hasPermission, p -> sender.sendMessage(VelocityChat.text(p)),
                sender instanceof ConsoleCommandSource);
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(final Invocation invocation) {
        return CompletableFuture.supplyAsync(() -> {
            final List<String> players = new ArrayList<>();
            for (final Player player : ConnectionGuardVelocityPlugin.getInstance().getProxyServer().getAllPlayers()) {
                players.add(player.getUsername());
            }
            // With no arguments typed yet, a single empty string is passed so the suggester
            // completes the first argument from an empty prefix. Player names are gathered fresh
            // on each request, in CompletableFuture's default async executor.
            final String[] args = invocation.arguments().length == 0 ? new String[]{""} : invocation.arguments();
            return OperationsCommands.suggest(args, (invocation.source())::hasPermission, players);
        });
    }
}
