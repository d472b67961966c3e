/*
 * The cg command dispatcher every host calls. handle gives the arguments to the player, profile,
 * update and allow handlers in turn, each of which claims its own first word, and serves doctor,
 * explain and reload itself; each subcommand needs connectionguard.command.<name>. Empty or unknown
 * input gets the usage line. Trailing empty arguments, which a suggested command ending in a space
 * leaves on some hosts, are dropped first. suggest completes the subcommands the sender may use,
 * player names for player and explain, and the update actions.
 */
package com.github.galvalia.connectionguard.core.commands;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.messages.Lines;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Routes {@code cg <subcommand>} to the shared command code. */
public final class OperationsCommands {
    /** The subcommands in the order suggest offers them. */
    static final List<String> SUBCOMMANDS = Arrays.asList("player", "profile", "update", "doctor", "explain", "allow", "reload");

    private OperationsCommands() {
    }

    /**
     * @param args    the arguments after cg
     * @param allowed the sender's permission check
     * @param reply   the sender's reply sink; it may be called later, from another thread
     * @param console true for the console, whose rows are padded into columns
     */
    public static void handle(String[] args, Predicate<String> allowed, Consumer<String> reply, boolean console) {
        int length = args.length;
        while (length > 0 && args[length - 1].isEmpty()) length--;
        String[] trimmed = Arrays.copyOf(args, length);
        if (PlayerCommands.handle(trimmed, allowed, reply) || ProfileCommands.handle(trimmed, allowed, reply)
                || UpdateCommands.handle(trimmed, allowed, reply) || RulesCommands.handle(trimmed, allowed, reply)) {
            return;
        }
        MessageCatalog messages = ConnectionGuard.getMessages();
        String name = trimmed.length == 0 ? "" : trimmed[0].toLowerCase(Locale.ROOT);
        if (!name.equals("doctor") && !name.equals("explain") && !name.equals("reload")) {
            reply.accept(messages.getString("ops.usage"));
            return;
        }
        if (!allowed.test("connectionguard.command." + name)) {
            reply.accept(Lines.denied(messages));
            return;
        }
        switch (name) {
            case "doctor" -> DoctorCommand.write(new Lines.Out(reply, console), messages);
            case "explain" -> {
                // explain <target> or explain <target> full.
                if (trimmed.length == 2 || (trimmed.length == 3 && trimmed[2].equalsIgnoreCase("full"))) {
                    ExplainCommand.explain(trimmed[1], reply, console, trimmed.length == 3);
                } else {
                    reply.accept(messages.getString("ops.explain-usage"));
                }
            }
            default -> reload(messages, reply);
        }
    }

    private static void reload(MessageCatalog messages, Consumer<String> reply) {
        try {
            BasicCommands.platform().reload();
        } catch (Exception failed) {
            reply.accept(messages.text("ops.reload-failed",
                    Lines.clean(failed.getMessage() == null ? failed.getClass().getSimpleName() : failed.getMessage())));
            return;
        }
        // Read again, so the answer comes in the language just loaded.
        reply.accept(ConnectionGuard.getMessages().getString("ops.reload-done"));
    }

    /** Completions for the last argument, matched by prefix regardless of case. */
    public static List<String> suggest(String[] args, Predicate<String> allowed, List<String> players) {
        List<String> options = new ArrayList<>();
        String first = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (args.length <= 1) {
            for (String sub : SUBCOMMANDS) {
                if (allowed.test("connectionguard.command." + sub)) options.add(sub);
            }
        } else if (!SUBCOMMANDS.contains(first) || !allowed.test("connectionguard.command." + first)) {
            return options;
        } else if (args.length == 2 && (first.equals("player") || first.equals("explain"))) {
            if (first.equals("player")) options.add("status");
            options.addAll(players);
        } else if (args.length == 2 && first.equals("update")) {
            options.addAll(UpdateCommands.ACTIONS);
        } else if (args.length == 3 && first.equals("update") && args[1].equalsIgnoreCase("auto")) {
            options.addAll(UpdateCommands.AUTO);
        }
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }
}
