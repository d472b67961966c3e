/*
 * Stand-in example host, playing a Spigot server (org.bukkit.Server) with its online players, its
 * console sender, the plugins' commands and their permissions. Commands come from each plugin.yml
 * (name, aliases, permission, permission-message, usage) and answer to their name, any alias and
 * "<plugin>:<name or alias>"; the executor the plugin set on getCommand(name) runs with the typed
 * label. Permissions follow the plugin.yml defaults as Bukkit does: a declared permission applies
 * by its default (true, false, op, not op; op when none is given) and grants or revokes its
 * children; an undeclared one belongs to operators. The console is an operator. Messages to a
 * player print as "[to <name>] text", to the console as plain text.
 */
package standin.spigot;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.common.Components;
import standin.common.Console;

/**
 * Answers commands and permissions from the maps that registerDescription fills from each
 * plugin.yml, and hands out the host's event manager, scheduler, console and players; permitted
 * works out a permission afresh on each call by granting every declared permission that applies by
 * default and following its children.
 */
final class HostServer implements Server {

    private record Command(JavaPlugin plugin, String name, String permission, String permissionMessage,
            String usage) {
    }

    private record Permission(Object fallback, Map<String, Boolean> children) {
    }

    private final Logger log;
    private final File pluginsFolder;
    private final HostEvents events;
    private final HostScheduler scheduler;
    private final HostConsole console = new HostConsole();
    private final Map<UUID, HostPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    HostServer(Logger log, File pluginsFolder, HostEvents events, HostScheduler scheduler) {
        this.log = log;
        this.pluginsFolder = pluginsFolder;
        this.events = events;
        this.scheduler = scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    /** The online player with exactly this name, in any case. */
    @Override
    public Player getPlayerExact(String name) {
        for (HostPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public HostEvents getPluginManager() {
        return events;
    }

    @Override
    public HostScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public String getUpdateFolder() {
        // The folder name is fixed here, while on a Bukkit server it comes from the update-folder
        // setting in bukkit.yml.
        return "update";
    }

    public File getUpdateFolderFile() {
        return new File(pluginsFolder, getUpdateFolder());
    }

    /** Like server.properties' online-mode, on unless -Dspigothost.online-mode=false. */
    public boolean getOnlineMode() {
        return Boolean.parseBoolean(System.getProperty("spigothost.online-mode", "true"));
    }

    /** Runs a command line (without its slash) as the sender; false when no command answers. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        Command command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"help\" for help.");
            return false;
        }
        if (command.permission() != null && !sender.hasPermission(command.permission())) {
            String refusal = command.permissionMessage() != null ? command.permissionMessage()
                    : "\u00a7cYou do not have permission to use this command.";
            if (!refusal.isEmpty()) {
                for (String part : refusal.replace("<permission>", command.permission()).split("\n")) {
                    sender.sendMessage(part);
                }
            }
            return true;
        }
        PluginCommand pluginCommand = command.plugin().getCommand(command.name());
        CommandExecutor executor = pluginCommand.getExecutor() != null ? pluginCommand.getExecutor()
                : command.plugin() instanceof CommandExecutor own ? own : null;
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        try {
            boolean handled = executor != null && executor.onCommand(sender, pluginCommand, label, args);
            if (!handled && command.usage() != null && !command.usage().isEmpty()) {
                for (String part : command.usage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(part);
                }
            }
        } catch (Throwable failed) {
            log.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.plugin().getName() + " v" + command.plugin().getDescription().getVersion(), failed);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** The suggestions for a partly typed line, as a client's tab key would get them. */
    List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        if (words.length == 1) {
            List<String> labels = new ArrayList<>();
            commands.forEach((name, command) -> {
                if (name.startsWith(label) && (command.permission() == null
                        || sender.hasPermission(command.permission()))) {
                    labels.add(name);
                }
            });
            labels.sort(null);
            return labels;
        }
        Command command = commands.get(label);
        if (command == null) return List.of();
        if (command.permission() != null && !sender.hasPermission(command.permission())) return List.of();
        PluginCommand pluginCommand = command.plugin().getCommand(command.name());
        TabCompleter completer = pluginCommand.getTabCompleter() != null ? pluginCommand.getTabCompleter()
                : pluginCommand.getExecutor() instanceof TabCompleter executor ? executor
                : command.plugin() instanceof TabCompleter own ? own : null;
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        List<String> suggestions = null;
        try {
            if (completer != null) suggestions = completer.onTabComplete(sender, pluginCommand, label, args);
        } catch (Throwable failed) {
            log.log(Level.SEVERE, "Unhandled exception during tab completion for command '/" + line
                    + "' in plugin " + command.plugin().getName(), failed);
            return List.of();
        }
        if (suggestions != null) return suggestions;
        // No completer, or it answered null: the names of the online players matching the last word.
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (HostPlayer player : players.values()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(player.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Takes a plugin's commands and permissions from its plugin.yml. */
    @SuppressWarnings("unchecked")
    void registerDescription(JavaPlugin plugin, Map<String, Object> yml) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        Object declared = yml.get("commands");
        if (declared instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String name = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
                Map<String, Object> details = entry.getValue() instanceof Map<?, ?> m
                        ? (Map<String, Object>) m : Map.of();
                Command command = new Command(plugin, name, text(details.get("permission")),
                        text(details.get("permission-message")), text(details.get("usage")));
                List<String> labels = new ArrayList<>();
                labels.add(name);
                Object aliases = details.get("aliases");
                if (aliases instanceof List<?> list) {
                    for (Object alias : list) labels.add(String.valueOf(alias).toLowerCase(Locale.ROOT));
                } else if (aliases != null) {
                    labels.add(String.valueOf(aliases).toLowerCase(Locale.ROOT));
                }
                for (String label : labels) {
                    commands.putIfAbsent(label, command);
                    commands.putIfAbsent(prefix + label, command);
                }
            }
        }
        Object perms = yml.get("permissions");
        if (perms instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Map<String, Object> details = entry.getValue() instanceof Map<?, ?> m
                        ? (Map<String, Object>) m : Map.of();
                Map<String, Boolean> children = new LinkedHashMap<>();
                Object kids = details.get("children");
                if (kids instanceof Map<?, ?> kidMap) {
                    kidMap.forEach((child, value) -> children.put(String.valueOf(child).toLowerCase(Locale.ROOT),
                            !Boolean.FALSE.equals(value)));
                } else if (kids instanceof List<?> kidList) {
                    for (Object child : kidList) children.put(String.valueOf(child).toLowerCase(Locale.ROOT), true);
                }
                permissions.put(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT),
                        new Permission(details.get("default"), children));
            }
        }
    }

    void unregisterCommands(JavaPlugin plugin) {
        commands.values().removeIf(command -> command.plugin() == plugin);
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** Whether a sender that is (or is not) an operator holds the permission. */
    boolean permitted(String permission, boolean op) {
        Map<String, Boolean> effective = new HashMap<>();
        permissions.forEach((name, declared) -> {
            if (appliesByDefault(declared.fallback(), op)) grant(name, true, effective, new HashSet<>());
        });
        String key = permission.toLowerCase(Locale.ROOT);
        Boolean value = effective.get(key);
        if (value != null) return value;
        return !permissions.containsKey(key) && op;
    }

    private void grant(String name, boolean value, Map<String, Boolean> effective, Set<String> seen) {
        if (!seen.add(name)) return;
        effective.put(name, value);
        Permission declared = permissions.get(name);
        if (declared == null) return;
        declared.children().forEach((child, childValue) -> grant(child, childValue == value, effective, seen));
    }

    private static boolean appliesByDefault(Object fallback, boolean op) {
        // With no default given this answers as for op and ignores any default-permission key in
        // plugin.yml, which Bukkit uses for that case.
        if (fallback == null) return op;
        String value = String.valueOf(fallback).toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "");
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> op;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> !op;
            // An unknown default counts as op here, while Bukkit refuses such a plugin.yml
            // permission with an IllegalArgumentException.
            default -> op;
        };
    }

    boolean isOperator(String name) {
        return operators.contains(name.toLowerCase(Locale.ROOT));
    }

    void setOperator(String name, boolean op) {
        if (op) operators.add(name.toLowerCase(Locale.ROOT));
        else operators.remove(name.toLowerCase(Locale.ROOT));
    }

    HostConsole console() {
        return console;
    }

    void addPlayer(HostPlayer player) {
        players.put(player.getUniqueId(), player);
    }

    /** Takes the player off the server; false when it was not online. */
    boolean removePlayer(HostPlayer player) {
        player.online = false;
        return players.remove(player.getUniqueId(), player);
    }

    /** The server console: an operator that prints what it is sent. */
    final class HostConsole implements ConsoleCommandSender {
        private final Spigot spigot = new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                Console.println(Components.plain(component));
            }

            @Override
            public void sendMessage(BaseComponent... components) {
                Console.println(Components.plain(components));
            }
        };

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            Console.println(Console.strip(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return permitted(permission, true);
        }

        @Override
        public Spigot spigot() {
            return spigot;
        }

        public boolean isOp() {
            return true;
        }

        public Server getServer() {
            return HostServer.this;
        }
    }

    /** An online player; what it is sent prints as "[to <name>] text". */
    final class HostPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final InetSocketAddress address;
        volatile boolean online = true;
        private final Spigot spigot = new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                Console.println("[to " + name + "] ", Components.plain(component));
            }

            @Override
            public void sendMessage(BaseComponent... components) {
                Console.println("[to " + name + "] ", Components.plain(components));
            }
        };

        HostPlayer(String name, UUID uuid, InetSocketAddress address) {
            this.name = name;
            this.uuid = uuid;
            this.address = address;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            Console.println("[to " + name + "] ", Console.strip(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return permitted(permission, isOp());
        }

        @Override
        public Spigot spigot() {
            return spigot;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        public boolean isOp() {
            return isOperator(name);
        }

        public void setOp(boolean op) {
            setOperator(name, op);
        }

        public String getDisplayName() {
            return name;
        }

        public Server getServer() {
            return HostServer.this;
        }

        /** Disconnects the player with the message, as a kick does. */
        public void kickPlayer(String message) {
            // No PlayerKickEvent is called before the player leaves, so no plugin can cancel or
            // change the kick, unlike on a Spigot server.
            if (removePlayer(this)) {
                Console.println(name + " was kicked: " + Console.strip(message));
                SpigotHost.quitEvent(events, this);
            }
        }

        @Override
        public String toString() {
            return "HostPlayer{name=" + name + "}";
        }
    }
}
