/*
 * Exercises OperationsCommands.handle and suggest with a permission check that grants one named
 * permission. It covers usage lines for bad input, denials for subcommands outside that
 * permission, and the argument checks in allow add. The last test starts ConnectionGuard so that
 * the rule store exists, then confirms that a rejected allow stores nothing.
 */
package com.github.galvalia.connectionguard.core.commands;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.StandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OperationsCommandsTest {

    private static List<String> cg(String permission, String... args) {
        List<String> out = new ArrayList<>();
        // permission::equals grants only the string passed in, so cg("") holds none of the command
        // permissions.
        OperationsCommands.handle(args, permission::equals, out::add, false);
        return out;
    }

    @Test
    void unknownOrMalformedInputGetsItsUsageLine() {
        assertEquals(List.of("Usage: /cg <player|profile|update|doctor|explain|allow|reload>"), cg(""));
        // A misspelled subcommand gets the same top-level usage line as an empty argument list.
        assertEquals(cg(""), cg("connectionguard.command.doctor", "doctors"));
        assertEquals(List.of("Usage: /cg explain <player|ip|code> [full]"),
                cg("connectionguard.command.explain", "explain", "203.0.113.7", "raw"));
        assertEquals(List.of("Usage: /cg allow add <ip> <vpn|geo> <duration, e.g. 7d>"),
                cg(RulesCommands.PERMISSION, "allow", "add", "203.0.113.7", "tor", "7d"));
    }

    @Test
    void subcommandsNeedTheirOwnPermission() {
        String denied = "\u00a7cYou do not have permission to do that.";
        assertEquals(List.of(denied), cg("connectionguard.command.explain", "allow", "add", "203.0.113.7", "vpn", "7d"));
        assertEquals(List.of(denied), cg(RulesCommands.PERMISSION, "reload"));
        // Suggestions match the typed prefix and drop entries whose permission is refused: "p"
        // yields player and profile, and a refused player permission leaves no names to complete.
        assertEquals(List.of("player", "profile"), OperationsCommands.suggest(new String[]{"p"},
                p -> !p.endsWith("update"), List.of()));
        assertEquals(List.of(), OperationsCommands.suggest(new String[]{"player", ""},
                p -> !p.endsWith("player"), List.of("Alex")));
    }

    @Test
    void allowRefusesBadAddressesAndDurationsBeforeStoringAnything(@TempDir Path folder) throws Exception {
        // Empty data files are enough because no lookup runs here, and the config turns the cloud
        // off.
        HttpServer services = StandIn.services(folder, "", "", "", "");
        try {
            StandIn.guard(folder.resolve("plugin"), "cloud:\n  enabled: false\n");
            assertEquals(List.of("example.org is not a valid IP address."),
                    cg(RulesCommands.PERMISSION, "allow", "add", "example.org", "vpn", "7d"));
            assertEquals(List.of("0d is not a valid duration; use e.g. 30m, 12h or 7d."),
                    cg(RulesCommands.PERMISSION, "allow", "add", "203.0.113.7", "geo", "0d"));
            assertTrue(ConnectionGuard.getRuleStore().snapshot().isEmpty());
        } finally {
            ConnectionGuard.stop();
            services.stop(0);
        }
    }
}
