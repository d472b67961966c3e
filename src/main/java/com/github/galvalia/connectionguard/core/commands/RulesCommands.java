/*
 * The access rule side of the commands. handle serves cg allow add <ip> <vpn|geo> <duration>, the
 * command the staff notice's allow button and explain's hint suggest: it stores an ALLOW rule for
 * one address and one scope in the rule store, expiring after the duration, which the policy then
 * honours at the next login and explain. describe words one rule for explain.
 */
package com.github.galvalia.connectionguard.core.commands;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.identity.Exemptions;
import com.github.galvalia.connectionguard.core.messages.Lines;
import com.github.galvalia.connectionguard.core.messages.MessageCatalog;
import com.github.galvalia.connectionguard.core.rules.AccessRule;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The allow command and the wording of rules. */
final class RulesCommands {
    static final String PERMISSION = "connectionguard.command.allow";

    /** One to six digits without a leading zero, then m, h or d: 30m, 12h, 7d. */
    private static final Pattern DURATION = Pattern.compile("([1-9][0-9]{0,5})([mhd])");

    private RulesCommands() {
    }

    /** Consumes {@code cg allow ...}; false when the first argument is not allow. */
    static boolean handle(String[] args, Predicate<String> allowed, Consumer<String> reply) {
        if (args.length == 0 || !args[0].equalsIgnoreCase("allow")) return false;
        MessageCatalog messages = ConnectionGuard.getMessages();
        if (!allowed.test(PERMISSION)) {
            reply.accept(Lines.denied(messages));
            return true;
        }
        if (args.length != 5 || !args[1].equalsIgnoreCase("add")
                || !(args[3].equalsIgnoreCase("vpn") || args[3].equalsIgnoreCase("geo"))) {
            reply.accept(messages.getString("rules.usage"));
            return true;
        }
        String ip;
        try {
            ip = Exemptions.normalize(args[2]);
        } catch (IllegalArgumentException invalid) {
            reply.accept(messages.text("rules.invalid-ip", Lines.clean(args[2])));
            return true;
        }
        Matcher duration = DURATION.matcher(args[4].toLowerCase(Locale.ROOT));
        if (!duration.matches()) {
            reply.accept(messages.text("rules.invalid-duration", Lines.clean(args[4])));
            return true;
        }
        long unit = duration.group(2).equals("m") ? 60_000L : duration.group(2).equals("h") ? 3_600_000L : 86_400_000L;
        long millis = Long.parseLong(duration.group(1)) * unit;
        AccessRule.Scope scope = AccessRule.Scope.valueOf(args[3].toUpperCase(Locale.ROOT));
        long now = System.currentTimeMillis();
        AccessRule rule = new AccessRule(UUID.randomUUID().toString().substring(0, 8), AccessRule.Type.ALLOW,
                scope, ip, now, now + millis);
        try {
            ConnectionGuard.getRuleStore().add(rule, now);
        } catch (IOException failed) {
            reply.accept(messages.text("rules.failed", Lines.clean(failed.getMessage())));
            return true;
        }
        reply.accept(messages.text("rules.added", scope.name(), ip, duration.group()));
        return true;
    }

    /** "VPN allow rule for 203.0.113.7, until ..." with the expiry, or never for a permanent rule. */
    static String describe(MessageCatalog messages, AccessRule rule, long now) {
        String expiry = rule.getExpiresAt() == 0 ? messages.getString("rules.never")
                : Lines.until(messages, rule.getExpiresAt(), now);
        return messages.text("rules.describe", rule.getType().name().toLowerCase(Locale.ROOT),
                rule.getScope().name(), Lines.clean(rule.getTarget()), expiry);
    }
}
