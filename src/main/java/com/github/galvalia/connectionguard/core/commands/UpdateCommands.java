/*
 * Routes an update command: it confirms the first argument is update, tests the update permission,
 * then matches the second argument against a fixed set of actions and hands each to its Updates
 * method along with the reply consumer. A wrong argument count or an unknown action falls through
 * the switch to one usage message. As a result, every update invocation gets exactly one reply and
 * returns true.
 */
package com.github.galvalia.connectionguard.core.commands;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.messages.Lines;
import com.github.galvalia.connectionguard.core.update.Updates;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Dispatcher for the {@code update} subcommand. */
public final class UpdateCommands {

    public static final List<String> ACTIONS = Arrays.asList("install", "cancel",
            "rollback", "auto", "notes", "check");
    public static final List<String> AUTO = Arrays.asList("off", "security", "all");

    private UpdateCommands() {}

    /** Dispatches an update subcommand; returns {@code false} when the arguments are not a
     * {@code update} invocation. */
    public static boolean handle(final String[] args, final Predicate<String> permission,
                                 final Consumer<String> reply) {

        // This is the only path that returns false; every later path, including a permission
        // denial, returns true.
        if (args.length == 0 || !args[0].equalsIgnoreCase("update")) {
            return false;
        }
        if (!permission.test("connectionguard.command.update")) {
            reply.accept(Lines.denied(ConnectionGuard.getMessages()));
            return true;
        }

        // Locale.ROOT keeps matching independent of the server locale. A missing second argument
        // becomes the empty string, which the switch treats as a status request.
        final String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        switch (action) {
            case "":
                if (args.length == 1) {
                    Updates.status(reply);
                    return true;
                }
                break;
            case "install":
                if (args.length == 2) {
                    Updates.install(reply);
                    return true;
                }
                break;
            case "cancel":
                if (args.length == 2) {
                    Updates.cancel(reply);
                    return true;
                }
                break;
            case "rollback":
                if (args.length == 2) {
                    Updates.rollback(reply);
                    return true;
                }
                break;
            case "check":
                if (args.length == 2) {
                    Updates.checkNow(reply);
                    return true;
                }
                break;
            case "auto":
                // auto needs exactly one value, for example update auto security has length 3; the
                // value is passed through as typed.
                if (args.length == 3) {
                    Updates.auto(args[2], reply);
                    return true;
                }
                break;
            case "notes":
                // The third argument to notes is optional: with two arguments null is passed, and
                // four or more reach the usage message.
                if (args.length <= 3) {
                    Updates.notes(args.length == 3 ? args[2] : null, reply);
                    return true;
                }
                break;
            default:
                break;
        }
        // Every break lands here, for example update install now has length 3, fails the length 2
        // check and gets the usage text.
        reply.accept(ConnectionGuard.getMessages().getString("update.usage"));
        return true;
    }
}
