/*
 * What the shared commands need from the host, and how they turn typed text into a target. The
 * host installs a Platform once, when its command adapter is made: it finds online players and
 * reloads the configuration. target tries, in order, an IP literal, a decision code from
 * RecentDecisions (the target then carries that decision), an online player, and a player with a
 * decision in the last day; nothing matching gives an empty result.
 */
package com.github.galvalia.connectionguard.core.commands;

import com.github.galvalia.connectionguard.core.identity.Exemptions;
import com.github.galvalia.connectionguard.core.notice.RecentDecision;
import com.github.galvalia.connectionguard.core.notice.RecentDecisions;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Host hooks and target resolution shared by the commands. */
public final class BasicCommands {

    /** Set by the host's command adapter; null until then. */
    private static volatile Platform platform;

    private BasicCommands() {
    }

    /** What each host supplies. */
    public interface Platform {
        /** The online player with this name or UUID, as an address target; empty when none. */
        CompletableFuture<Optional<Target>> player(String nameOrUuid);

        /** Reloads the host's configuration; cg reload reports a thrown exception. */
        void reload() throws Exception;
    }

    /** An address to explain, with the name it was given by. */
    public static final class Target {
        /** The normalized IP address. */
        public final String ip;
        /** The player name or the text the target was named by; may be null. */
        public final String display;
        /** The recorded decision when the target was named by its code, otherwise null. */
        RecentDecision decision;

        public Target(String ip, String display) {
            this.ip = ip;
            this.display = display;
        }

        /** "name (ip)", or the IP alone when the target was named by it. */
        String who() {
            return display == null || display.equals(ip) ? ip : display + " (" + ip + ")";
        }
    }

    /** Installs the host's platform; the latest call wins. */
    public static void platform(Platform next) {
        platform = next;
    }

    static Platform platform() {
        return platform;
    }

    /** Resolves typed text to a target; see the header for the order. */
    static CompletableFuture<Optional<Target>> target(String raw) {
        String text = raw == null ? "" : raw.trim();
        try {
            String ip = Exemptions.normalize(text);
            return CompletableFuture.completedFuture(Optional.of(new Target(ip, ip)));
        } catch (IllegalArgumentException notAnAddress) {
            // Not an address; the other forms are tried below.
        }
        if (RecentDecisions.looksLikeCode(text)) {
            Optional<RecentDecision> decision = RecentDecisions.byCode(text);
            if (decision.isPresent()) {
                Target target = new Target(decision.get().ip, decision.get().name == null ? decision.get().ip : decision.get().name);
                target.decision = decision.get();
                return CompletableFuture.completedFuture(Optional.of(target));
            }
        }
        Platform host = platform;
        CompletableFuture<Optional<Target>> online = host == null || text.isEmpty()
                ? CompletableFuture.completedFuture(Optional.empty()) : host.player(text);
        // A player who is no longer online is found through their latest decision.
        return online.thenApply(found -> found.isPresent() ? found
                : RecentDecisions.latest(text).map(d -> new Target(d.ip, d.name == null ? d.ip : d.name)));
    }
}
