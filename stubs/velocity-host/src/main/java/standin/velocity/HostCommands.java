/*
 * Stand-in example host for Velocity (not Velocity itself), for trying Connection Guard: the
 * command manager. Runs SimpleCommands for console lines and player chat that starts with '/', and
 * asks them for tab suggestions. Arguments are the words after the alias.
 */
package standin.velocity;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps commands in a sorted map under their lower-cased aliases, and runs them or suggests
 * completions for console and chat lines. It splits those lines on whitespace. register throws for
 * anything but a SimpleCommand, unlike Velocity, which also takes RawCommand and BrigadierCommand.
 */
final class HostCommands implements CommandManager {

    private static final Logger LOG = LoggerFactory.getLogger("velocity-host");

    private final Map<String, Command> commands = new TreeMap<>();

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(Arrays.asList(more));
                return this;
            }

            @Override
            public CommandMeta build() {
                List<String> all = List.copyOf(aliases);
                return () -> all;
            }
        };
    }

    @Override
    public synchronized void register(CommandMeta meta, Command command) {
        if (!(command instanceof SimpleCommand))
            throw new IllegalArgumentException("this host runs SimpleCommands only: " + command.getClass().getName());
        for (String alias : meta.getAliases()) commands.put(alias.toLowerCase(Locale.ROOT), command);
    }

    private synchronized SimpleCommand find(String alias) {
        return (SimpleCommand) commands.get(alias.toLowerCase(Locale.ROOT));
    }

    private static SimpleCommand.Invocation invocation(CommandSource source, String[] args) {
        return new SimpleCommand.Invocation() {
            @Override public CommandSource source() { return source; }
            @Override public String[] arguments() { return args; }
        };
    }

    /** Runs "alias args..." for the source; false when no command has that alias. */
    boolean execute(CommandSource source, String line) {
        String[] words = line.trim().split("\\s+");
        SimpleCommand command = find(words[0]);
        if (command == null) return false;
        try {
            command.execute(invocation(source, Arrays.copyOfRange(words, 1, words.length)));
        } catch (RuntimeException | LinkageError e) {
            LOG.error("An error occurred while running command '{}'", line, e);
            source.sendMessage(Component.text("An error occurred while running this command.", NamedTextColor.RED));
        }
        return true;
    }

    /** Suggestions for a partly typed line: aliases for the first word, else the command's own. */
    List<String> suggest(CommandSource source, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            synchronized (this) {
                return commands.keySet().stream().filter(a -> a.startsWith(line.toLowerCase(Locale.ROOT))).toList();
            }
        }
        SimpleCommand command = find(line.substring(0, space));
        if (command == null) return List.of();
        String[] args = line.substring(space + 1).split(" ", -1);
        try {
            return command.suggestAsync(invocation(source, args)).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOG.error("Suggestions for '{}' failed", line, e);
            return List.of();
        }
    }

    synchronized Collection<String> aliases() {
        return List.copyOf(commands.keySet());
    }
}
