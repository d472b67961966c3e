/*
 * Stand-in example host part, shared by the example hosts: the host lines typed on their consoles
 * (each host's HELP lists them). The lines, their usage messages and the refusals of a bad address
 * or UUID are the same on all; what logging in, quitting, op and deop, chatting, tab completion
 * and stopping do is the host's part, and any other line is a console command the host runs. A
 * player named on a line has the UUID of the online player of that name, else the one of its last
 * login, else its offline-mode UUID.
 */
package standin.common;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** The host lines of a host whose online players are of type P. */
public abstract class HostLines<P> {

    private final String help;
    private final StandInPlugins standIns;
    private final Map<String, UUID> known = new ConcurrentHashMap<>();

    /** help: what the help line prints; standIns: the ban and Plan plugins the host installed. */
    protected HostLines(String help, StandInPlugins standIns) {
        this.help = help;
        this.standIns = standIns;
    }

    /**
     * The text of the help line: the host lines, with the host's own words for what its console
     * commands are (e.g. "proxy"), and for what login, op and deop, and stop do there.
     */
    public static String help(String commands, String login, String op, String stop) {
        return String.join("\n",
                "Host lines (any other line is a " + commands + " command, e.g. \"cg doctor\"):",
                "  login <name> <ip> [uuid]           " + login,
                "  quit <name>                        the player leaves",
                "  op <name> | deop <name>            " + op,
                "  chat <name> <message>              the player chats; a message starting with / runs that command",
                "  tab <partial command>              the console's tab completions, e.g. \"tab cg ex\"",
                "  list                               the online players",
                "  litebans|advancedban|banmanager ban <name> [reason]",
                "  litebans|advancedban|banmanager unban <name>",
                "                                     the ban plugin bans or unbans the player, firing its events",
                "  plan <name> <minutes>              Plan records that much playtime for the player, up to now",
                "  help                               this text",
                "  stop                               " + stop);
    }

    /** The online player of exactly that name (in any case), or null. */
    protected abstract P player(String name);

    protected abstract UUID uuid(P player);

    /** The online players' names, in the host's order. */
    protected abstract List<String> names();

    protected abstract boolean isOperator(String name);

    /** Logs a player in from the address (uuidGiven: the UUID was typed); done once it joined or was refused. */
    protected abstract CompletableFuture<Void> login(String name, InetAddress address, UUID uuid, boolean uuidGiven);

    protected abstract void quit(P player);

    /** Makes the player an operator (staff) or not, and says so. */
    protected abstract void op(String name, boolean op);

    /** The player sends a chat message, or a command when it starts with "/". */
    protected abstract void chat(P player, String message);

    /** The console's tab completions for a partly typed command line (without its slash). */
    protected abstract List<String> tabComplete(String partial);

    protected abstract void stop();

    /** Runs a line that is no host line as a console command. */
    protected abstract void command(String line);

    /** Runs one line; done once its work is (a login once the player joined or was refused). */
    public final CompletableFuture<Void> handle(String line) {
        String[] words = line.strip().split("\\s+");
        String word = words[0].toLowerCase(Locale.ROOT);
        switch (word) {
            case "help" -> Console.println(help);
            case "login" -> {
                return login(words);
            }
            case "quit" -> {
                P player = online(words);
                if (player != null) quit(player);
            }
            case "op", "deop" -> {
                if (words.length != 2) {
                    Console.println("Usage: " + word + " <name>");
                } else {
                    op(words[1], word.equals("op"));
                }
            }
            case "chat" -> {
                P player = words.length < 3 ? null : online(words);
                if (words.length < 3) {
                    Console.println("Usage: chat <name> <message>");
                } else if (player != null) {
                    chat(player, line.strip().split("\\s+", 3)[2]);
                }
            }
            case "tab" -> {
                String partial = line.length() > 4 ? line.substring(4) : "";
                if (partial.startsWith("/")) partial = partial.substring(1);
                List<String> suggestions = tabComplete(partial);
                Console.println("Tab completions: " + (suggestions.isEmpty() ? "(none)" : String.join(", ", suggestions)));
            }
            case "list" -> {
                List<String> shown = new ArrayList<>();
                for (String name : names()) shown.add(name + (isOperator(name) ? " (op)" : ""));
                Console.println("There are " + shown.size() + " players online: " + String.join(", ", shown));
            }
            case "litebans", "advancedban", "banmanager" -> {
                String plugin = word.equals("litebans") ? "LiteBans" : word.equals("advancedban") ? "AdvancedBan"
                        : "BanManager";
                standIns.banLine(plugin, words, words.length > 2 ? uuidOf(words[2]) : null);
            }
            case "plan" -> standIns.planLine(words, words.length > 1 ? uuidOf(words[1]) : null);
            case "stop" -> stop();
            default -> command(line.strip());
        }
        return CompletableFuture.completedFuture(null);
    }

    /** The line "login <name> <ip> [uuid]"; a host whose login line takes more words overrides it. */
    protected CompletableFuture<Void> login(String[] words) {
        if (words.length >= 3 && words.length <= 4) return login(words[1], words[2], words.length == 4 ? words[3] : null);
        Console.println("Usage: login <name> <ip> [uuid]");
        return CompletableFuture.completedFuture(null);
    }

    /** Logs in from the typed address and UUID (null: none typed), refusing a bad one. */
    protected final CompletableFuture<Void> login(String name, String ip, String uuidText) {
        InetAddress address = literal(ip);
        if (address == null) {
            Console.println("Not an IP address: " + ip);
            return CompletableFuture.completedFuture(null);
        }
        UUID uuid;
        try {
            uuid = uuidText != null ? UUID.fromString(uuidText) : offline(name);
        } catch (IllegalArgumentException invalid) {
            Console.println("Not a UUID: " + uuidText);
            return CompletableFuture.completedFuture(null);
        }
        return login(name, address, uuid, uuidText != null);
    }

    private P online(String[] words) {
        if (words.length < 2) {
            Console.println("Usage: " + words[0] + " <name> ...");
            return null;
        }
        P player = player(words[1]);
        if (player == null) Console.println(words[1] + " is not online");
        return player;
    }

    /** Remembers the UUID a name logged in with. */
    public final void remember(String name, UUID uuid) {
        known.put(name.toLowerCase(Locale.ROOT), uuid);
    }

    /** The UUID of an online or earlier player of that name, else its offline-mode UUID. */
    private UUID uuidOf(String name) {
        P player = player(name);
        if (player != null) return uuid(player);
        UUID seen = known.get(name.toLowerCase(Locale.ROOT));
        return seen != null ? seen : offline(name);
    }

    /** The UUID an offline-mode server gives the name. */
    public static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** An address literal only: a host name is never looked up. */
    private static InetAddress literal(String ip) {
        if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !(ip.contains(":") && ip.matches("[0-9a-fA-F:.%\\[\\]]+"))) {
            return null;
        }
        try {
            return InetAddress.getByName(ip);
        } catch (IOException invalid) {
            return null;
        }
    }
}
