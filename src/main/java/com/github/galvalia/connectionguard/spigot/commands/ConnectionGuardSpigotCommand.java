/*
 * Connects the Bukkit command to the shared core command code. The constructor installs a
 * BasicCommands platform that looks up players through the plugin's task scheduler and reloads
 * configs. onCommand and onTabComplete pass arguments, permission checks and the reply path to
 * OperationsCommands. The platform is set when this executor is constructed, so that must happen
 * before any core command needs a player lookup or a reload.
 */
package com.github.galvalia.connectionguard.spigot.commands;

import com.github.galvalia.connectionguard.core.cloud.PluginErrorReports;
import com.github.galvalia.connectionguard.core.commands.BasicCommands;
import com.github.galvalia.connectionguard.core.commands.OperationsCommands;
import com.github.galvalia.connectionguard.core.identity.Exemptions;
import com.github.galvalia.connectionguard.spigot.ConnectionGuardSpigotPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** Thin Bukkit adapter; core commands own the shared behavior. */
public class ConnectionGuardSpigotCommand implements TabExecutor {

    public ConnectionGuardSpigotCommand() {
        BasicCommands.platform(new BasicCommands.Platform() {
            @Override
            public CompletableFuture<Optional<BasicCommands.Target>> player(String nameOrUuid) {
                // The lookup answers through callbacks, so the future completes later, either with
                // the target or with empty from the not-found callback.
                CompletableFuture<Optional<BasicCommands.Target>> result = new CompletableFuture<>();
                ConnectionGuardSpigotPlugin.getInstance().tasks().target(nameOrUuid, target -> {
                    try {
                        // If Exemptions.normalize rejects the player's IP with
                        // IllegalArgumentException, the lookup completes as not found rather than
                        // failing.
                        result.complete(Optional.of(new BasicCommands.Target(
                                Exemptions.normalize(target.ip), target.display)));
                    } catch (IllegalArgumentException invalid) {
                        result.complete(Optional.empty());
                    }
                }, () -> result.complete(Optional.empty()));
                return result;
            }

            @Override
            public void reload() {
                ConnectionGuardSpigotPlugin.getInstance().reloadAllConfigs();
            }
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            // Replies go through the plugin's tasks rather than straight to the sender. The last
            // argument is true only for the server console and remote console.
            OperationsCommands.handle(args, sender::hasPermission,
                    text -> ConnectionGuardSpigotPlugin.getInstance().tasks().reply(sender, text),
                    sender instanceof ConsoleCommandSender
                            || sender instanceof RemoteConsoleCommandSender);
            // Always reports the command as handled, so Bukkit never prints the usage text.
            return true;
        } catch (RuntimeException | LinkageError failure) {
            // The failure is recorded for error reports and then rethrown, so Bukkit still sees
            // and logs it.
            PluginErrorReports.record(failure, PluginErrorReports.Context.COMMAND);
            throw failure;
        }
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String label,
            String[] args
    ) {
        // Builds the suggestions from every online player's name, whatever the sender can see.
        List<String> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            players.add(player.getName());
        }
        return OperationsCommands.suggest(args, sender::hasPermission,
                players);
    }

}
