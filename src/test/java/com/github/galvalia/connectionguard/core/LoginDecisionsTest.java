/*
 * Drives LoginDecisions.decide end to end against local HTTP services whose intel data marks one
 * /24 network as a VPN and gives it a country row. Each test writes a config.yml into the plugin
 * folder and starts ConnectionGuard through StandIn.guard. It then asks for decisions on LISTED
 * and checks the result, its recorded decision and the observation handed to observers. The cg
 * helper runs operations commands and polls their replies, which may arrive later. stop() clears
 * the notifier, the command platform and the cloud endpoint property, then stops the guard and the
 * server, so no static state carries into the next test.
 */
package com.github.galvalia.connectionguard.core;

import com.github.galvalia.connectionguard.api.v1.DecisionObservation;
import com.github.galvalia.connectionguard.api.v1.DecisionObserver;
import com.github.galvalia.connectionguard.api.v1.DetectionMetadata;
import com.github.galvalia.connectionguard.core.cloud.CloudSync;
import com.github.galvalia.connectionguard.core.commands.BasicCommands;
import com.github.galvalia.connectionguard.core.commands.OperationsCommands;
import com.github.galvalia.connectionguard.core.notice.ChatLine;
import com.github.galvalia.connectionguard.core.notice.RecentDecision;
import com.github.galvalia.connectionguard.core.notice.RecentDecisions;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginDecisionsTest {

    /**
     * Lies inside the network that the intel row below marks as a VPN, so its lookups come back
     * positive.
     */
    static final String LISTED = "203.0.113.7";
    /**
     * The order matters: the first test reads the VPN type from the observation's first source.
     */
    static final String SOURCES = "provider:\n  sources: [connectionguard-intel, blackbox, ipapi]\n";

    @TempDir
    Path folder;
    HttpServer services;
    Path plugin;

    @BeforeEach
    void startServices() throws Exception {
        // The data files are the tor list, the intel networks, the blackbox list and the ipapi
        // rows, in the order StandIn.services takes them.
        services = StandIn.services(folder, "198.51.100.7\n", "203.0.113.0/24,VPN,ExampleVPN,CONSUMER_VPN\n", "",
                "203.0.113.0/24,NL,Netherlands,ExampleVPN B.V.,true,false\n");
        plugin = folder.resolve("plugin");
    }

    @AfterEach
    void stop() {
        LoginDecisions.setNotifier(null);
        BasicCommands.platform(null);
        ConnectionGuard.stop();
        System.clearProperty(CloudSync.PROPERTY_ENDPOINT);
        services.stop(0);
    }

    private void start(String config) throws Exception {
        StandIn.guard(plugin, config);
    }

    /**
     * Each call uses a fresh random UUID, so only the address and the name carry over between
     * logins; the wait is capped at ten seconds.
     */
    private static LoginDecisions.Result login(String name) throws Exception {
        return LoginDecisions.decide(LISTED, name, UUID.randomUUID(), DecisionObservation.IdentityTrust.AUTHENTICATED)
                .get(10, TimeUnit.SECONDS);
    }

    /** Runs a cg command with every permission and waits until a reply line contains until. */
    private static List<String> cg(String until, String... args) throws InterruptedException {
        List<String> out = new CopyOnWriteArrayList<>();
        OperationsCommands.handle(args, permission -> true, out::add, true);
        // Replies can land after handle returns, so this polls every 20 ms for up to ten seconds,
        // and the assertion below fails showing the lines seen so far.
        long deadline = System.currentTimeMillis() + 10_000;
        while (out.stream().noneMatch(line -> line.contains(until)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(out.stream().anyMatch(line -> line.contains(until)), out.toString());
        return out;
    }

    @Test
    void listedAddressIsRefusedExplainedByItsCodeAndLetInAfterAnAllowRule() throws Exception {
        start("operation:\n  mode: ENFORCE\n" + SOURCES);
        List<DecisionObservation> seen = new CopyOnWriteArrayList<>();
        DecisionObserver observer = seen::add;
        LoginDecisions.addObserver(observer);
        try {
            LoginDecisions.Result refused = login("Alex");
            assertTrue(refused.refused);
            RecentDecision decision = refused.decision;
            assertEquals(DecisionObservation.Reason.VPN_FLAG, decision.reason);
            assertEquals(RecentDecision.Outcome.REFUSED, decision.outcome);
            assertEquals("ExampleVPN", decision.operator);
            // The kick text must quote the decision code, which explain then accepts in lower
            // case.
            assertTrue(refused.kick.contains(decision.code), refused.kick);
            DecisionObservation observation = seen.get(0);
            assertEquals(DecisionObservation.Outcome.DENY, observation.getOutcome());
            assertEquals(DecisionObservation.Check.POSITIVE, observation.getVpnCheck());
            assertEquals(Boolean.TRUE, observation.getSources().get(0).getObservation().getMetadata()
                    .getTypes().get(DetectionMetadata.Type.VPN));

            // cg waits for a line containing this text. The first line must name the player and
            // address, and another line must offer a seven-day vpn allow command.
            List<String> explained = cg("Only the address", "explain", decision.code.toLowerCase());
            assertTrue(explained.get(0).contains("Alex (" + LISTED + ")"), explained.toString());
            assertTrue(explained.stream().anyMatch(line -> line.contains(decision.code) && line.contains("refused")
                    && line.contains("ExampleVPN")), explained.toString());
            assertTrue(explained.stream().anyMatch(line -> line.contains("/cg allow add " + LISTED + " vpn 7d")));

            // Once the rule exists, the VPN check is skipped rather than run. So the second login
            // has no recorded decision, its observation carries RULE_BYPASS, and the observer has
            // seen both logins.
            cg("Allowed " + LISTED, "allow", "add", LISTED, "vpn", "7d");
            LoginDecisions.Result allowed = login("Alex");
            assertFalse(allowed.refused);
            assertNull(allowed.decision, "a bypassed VPN check leaves a clean login");
            assertTrue(allowed.observation.getFlags().contains(DecisionObservation.Flag.RULE_BYPASS));
            assertEquals(DecisionObservation.Check.SKIPPED, allowed.observation.getVpnCheck());
            assertEquals(2, seen.size());
        } finally {
            LoginDecisions.removeObserver(observer);
        }
    }

    @Test
    void decisionsRecordedWhileTheStoreSwitchesFoldersAreKept() throws Exception {
        // A second thread records decisions while the main thread reopens the store in 50 new
        // folders; every code recorded meanwhile must still be found by byCode afterwards.
        List<RecentDecision> recorded = new CopyOnWriteArrayList<>();
        AtomicBoolean switching = new AtomicBoolean(true);
        Thread logins = new Thread(() -> {
            // The 5000 cap bounds the list if the folder switches run long.
            while (switching.get() && recorded.size() < 5000) {
                recorded.add(RecentDecisions.record(System.currentTimeMillis(), "Dana", LISTED, DecisionObservation.Reason.VPN_FLAG,
                        RecentDecision.Outcome.REFUSED, RecentDecision.Kind.VPN, "ExampleVPN", "NL"));
            }
        });
        logins.start();
        for (int i = 0; i < 50; i++) {
            RecentDecisions.open(Files.createDirectories(folder.resolve("store-" + i)));
        }
        switching.set(false);
        logins.join();
        for (RecentDecision decision : recorded) {
            assertTrue(RecentDecisions.byCode(decision.code).isPresent(), decision.code + " of " + recorded.size());
        }
    }

    @Test
    void observeModeWouldRefuseAndTheStaffAllowButtonAddsTheRule() throws Exception {
        start("operation:\n  mode: OBSERVE\n" + SOURCES);
        List<ChatLine> staff = new CopyOnWriteArrayList<>();
        LoginDecisions.setNotifier(staff::add);
        LoginDecisions.Result observed = login("Blake");
        assertFalse(observed.refused);
        assertNull(observed.kick);
        assertEquals(RecentDecision.Outcome.WOULD_REFUSE, observed.decision.outcome);
        assertEquals(DecisionObservation.Outcome.OBSERVED_DENY, observed.observation.getOutcome());

        // In observe mode the would-be refusal is only reported, and the notifier's chat line has
        // a suggest part that carries the allow command.
        ChatLine.Part allow = staff.get(0).parts.stream().filter(part -> part.suggest).findFirst().orElseThrow();
        // The button suggests the command with a trailing space; Velocity hands that on as an
        // empty last argument.
        cg("Allowed " + LISTED, allow.command.substring("cg ".length()).split(" ", -1));
        // Counting after a reload means the rule must survive the reload, not just sit in memory.
        ConnectionGuard.reload();
        assertEquals(1, ConnectionGuard.getRuleStore().snapshot().size(), "rules are kept in the data folder");
    }

    @Test
    void anUnknownCheckRefusesWhenClosedAndIsCountedWhenReloadedOpen() throws Exception {
        // LOCAL_ONLY, disabled intel and no tor list leave the VPN check unanswered, as the
        // LOOKUP_UNAVAILABLE reason below expects, so the failure policy put in by %s decides the
        // login.
        String config = "operation:\n  mode: ENFORCE\nlookup:\n  api-policy: LOCAL_ONLY\n  failure:\n    vpn: %s\n"
                + "intel:\n  enabled: false\nprovider:\n  tor: false\n";
        start(String.format(config, "CLOSED"));
        LoginDecisions.Result closed = login("Casey");
        assertTrue(closed.refused);
        assertEquals(DecisionObservation.Reason.LOOKUP_UNAVAILABLE, closed.decision.reason);
        assertTrue(closed.kick.contains("could not be checked"), closed.kick);

        // The reload command goes through the platform, so this one points it at
        // ConnectionGuard.reload and finds no players.
        BasicCommands.platform(new BasicCommands.Platform() {
            @Override
            public CompletableFuture<Optional<BasicCommands.Target>> player(String nameOrUuid) {
                return CompletableFuture.completedFuture(Optional.empty());
            }

            @Override
            public void reload() throws Exception {
                ConnectionGuard.reload();
            }
        });
        Files.writeString(plugin.resolve("config.yml"), String.format(config, "OPEN"));
        cg("reloaded", "reload");
        // Taking the count before the login isolates it from earlier admissions; an open policy
        // must let this unknown login in with FAIL_OPEN and add exactly one.
        long unchecked = ConnectionGuard.uncheckedVpnAdmissions().total();
        LoginDecisions.Result open = login("Casey");
        assertFalse(open.refused);
        assertEquals(RecentDecision.Outcome.LET_IN, open.decision.outcome);
        assertTrue(open.observation.getFlags().contains(DecisionObservation.Flag.FAIL_OPEN));
        assertEquals(unchecked + 1, ConnectionGuard.uncheckedVpnAdmissions().total());

        // Without the engine the lookup cannot even start; the login still gets a decision.
        ConnectionGuard.stop();
        LoginDecisions.Result failed = login("Casey");
        assertEquals(DecisionObservation.Reason.INTERNAL_ERROR, failed.decision.reason);
        assertFalse(failed.refused);
    }
}
