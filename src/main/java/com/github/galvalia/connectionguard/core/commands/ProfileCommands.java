/*
 * Handles the profile command: after the permission check it either shows the profile list or
 * prints a YAML-style configuration overlay for one of three named profiles. Only budgeted-api
 * accepts a fourth argument, a daily budget. The overlay lines are only sent to the reply sink and
 * never written to the configuration.
 */
package com.github.galvalia.connectionguard.core.commands;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.messages.Lines;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Prints static configuration overlays for predefined profiles. */
public final class ProfileCommands {
    private ProfileCommands() {
    }

    /** Consumes {@code cg profile ...}: lists the profiles or shows one profile's overlay. */
    public static boolean handle(final String[] args, final Predicate<String> allowed,
                                 final Consumer<String> reply) {
        if (args.length == 0 || !args[0].equalsIgnoreCase("profile")) return false;
        final var messages = ConnectionGuard.getMessages();
        if (!allowed.test("connectionguard.command.profile")) {
            reply.accept(Lines.denied(messages));
            return true;
        }
        // "profile" on its own and "profile list" both show the list.
        if (args.length == 1 || (args.length == 2 && args[1].equalsIgnoreCase("list"))) {
            reply.accept(messages.getString("ops.profile-list"));
            return true;
        }
        // Any form other than "show <id>" or "show <id> <budget>" gets the usage line.
        if (args.length < 3 || args.length > 4 || !args[1].equalsIgnoreCase("show")) {
            reply.accept(messages.getString("ops.profile-usage"));
            return true;
        }
        final var id = args[2].toLowerCase(Locale.ROOT);
        // The budget of 1000 applies when no fourth argument is given.
        int budget = 1000;
        if (args.length == 4) {
            try {
                // A budget is only accepted for budgeted-api and must have one to ten digits with
                // no leading zero. A value such as 9999999999 passes the pattern, but parseInt
                // then throws NumberFormatException, which this catch also handles, giving the
                // usage line.
                if (!id.equals("budgeted-api") || !args[3].matches("[1-9][0-9]{0,9}")) {
                    throw new IllegalArgumentException();
                }
                budget = Integer.parseInt(args[3]);
            } catch (IllegalArgumentException invalid) {
                reply.accept(messages.getString("ops.profile-usage"));
                return true;
            }
        }
        final List<String> lines = new ArrayList<>();
        // Unknown ids return the usage line before the overlay header is sent.
        switch (id) {
            case "observe" -> {
                lines.add("operation:");
                lines.add("  mode: OBSERVE");
                lines.add(messages.getString("ops.profile-observe"));
            }
            case "local-only" -> {
                lines.add("lookup:");
                lines.add("  api-policy: LOCAL_ONLY");
                lines.add(messages.getString("ops.profile-local"));
            }
            case "budgeted-api" -> {
                lines.add("lookup:");
                lines.add("  api-policy: CONFIGURED");
                lines.add("  api-daily-budget: " + budget);
                lines.add(messages.getString("ops.profile-budget"));
            }
            default -> {
                reply.accept(messages.getString("ops.profile-usage"));
                return true;
            }
        }
        reply.accept(messages.getString("ops.profile-overlay"));
        lines.forEach(reply);
        // For budgeted-api, the keys of the active draft are appended when a draft exists.
        if (id.equals("budgeted-api") && ConnectionGuard.getActiveDraft() != null) {
            reply.accept("Configured sources: " + ConnectionGuard.getActiveDraft().keys);
        }
        reply.accept(messages.getString("ops.profile-network"));
        return true;
    }
}
