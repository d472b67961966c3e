package com.github.galvalia.connectionguard.core.lookup;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.StandIn;
import com.github.galvalia.connectionguard.core.geo.GeoResult;
import com.github.galvalia.connectionguard.core.vpn.VpnResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DetectionEngineTest {

    @TempDir
    Path folder;
    HttpServer services;

    @BeforeEach
    void startServices() throws Exception {
        services = StandIn.services(folder, "198.51.100.7\n",
                "203.0.113.0/24,VPN,ExampleVPN,CONSUMER_VPN\n192.0.2.0/25,HOSTING,Cloud,HOSTING_PROVIDER\n", "192.0.2.0/25\n",
                "203.0.113.0/24,NL,Netherlands,ExampleVPN B.V.,true,true\n0.0.0.0/0,GB,United Kingdom,Home ISP,false,false\n");
    }

    @AfterEach
    void stop() {
        ConnectionGuard.stop();
        services.stop(0);
    }

    private void start(String config) throws Exception {
        // Every config passed in ends in a newline, so the appended cloud block starts its own
        // top-level key instead of running onto the last line.
        StandIn.guard(folder.resolve("plugin"), config + "cloud:\n  enabled: false\n");
    }

    private static VpnResult vpn(String ip) throws Exception {
        // A lookup that takes longer than five seconds fails the test with a TimeoutException
        // instead of hanging it.
        return ConnectionGuard.getVpnResult(ip).get(5, TimeUnit.SECONDS);
    }

    @Test
    void listedAndCleanAddresses() throws Exception {
        start("provider:\n  sources: [connectionguard-intel, blackbox, ipapi]\n");
        VpnResult listed = vpn("203.0.113.9");
        assertEquals(ProviderVote.Status.POSITIVE, listed.getStatus());
        assertEquals("ExampleVPN", listed.getVotes().get(0).getDetails().getOperator());
        assertEquals(ProviderVote.Status.NEGATIVE, vpn("8.8.4.4").getStatus());
        // The same address asked a second time is expected to be answered from cache.
        assertTrue(vpn("203.0.113.9").isFromCache());
        GeoLookup geo = ConnectionGuard.getGeoLookup("203.0.113.9").get(5, TimeUnit.SECONDS);
        assertEquals("NL", geo.getResult().map(GeoResult::getCountryCode).orElse(null));
    }

    @Test
    void torFailoverConsensusAndHostingRules() throws Exception {
        start("provider:\n  strategy: consensus\n  threshold: 2\n  sources: [connectionguard-intel, blackbox, ipapi]\nintel:\n  hosting: FLAG\n");
        VpnResult tor = vpn("198.51.100.7");
        assertEquals(ProviderVote.Status.POSITIVE, tor.getStatus());
        assertEquals("tor", tor.getVotes().get(0).getProvider());
        assertTrue(tor.getVotes().get(0).isVoting(), "the Tor list decides, so explain counts its vote");
        // Hosting only: the snapshot informs without voting, Blackbox says yes, IP-API says clean:
        // one positive vote is short of the threshold of two.
        VpnResult hosting = vpn("192.0.2.10");
        assertFalse(hosting.getVotes().get(0).isVoting());
        assertEquals(ProviderVote.Status.NEGATIVE, hosting.getStatus());
        assertEquals(3, hosting.getVotes().size());
        assertEquals(ProviderVote.Status.NEGATIVE, vpn("127.0.0.1").getStatus());
        assertTrue(vpn("127.0.0.1").getVotes().isEmpty(), "local addresses are never looked up");
    }

    @Test
    void unreachableSourcesAreUnknownAndLocalOnlySkipsTheApis() throws Exception {
        // The services go down before the guard starts, so every network source is unreachable
        // from its first lookup.
        services.stop(0);
        // With a daily budget of 1, blackbox is expected to spend the call and fail on the
        // network, which leaves ipapi with BUDGET_EXHAUSTED.
        start("lookup:\n  api-daily-budget: 1\nprovider:\n  sources: [blackbox, ipapi]\n  strategy: consensus\n");
        VpnResult down = vpn("203.0.113.9");
        assertEquals(ProviderVote.Status.UNKNOWN, down.getStatus());
        assertEquals(FailureReason.NETWORK, down.getVotes().get(0).getReason());
        assertEquals(FailureReason.BUDGET_EXHAUSTED, down.getVotes().get(1).getReason());
        assertEquals(FailureReason.NO_EVIDENCE, ConnectionGuard.getActiveDraft().intelSnapshot.readiness(System.currentTimeMillis()));

        // The new file replaces every earlier key, and it takes effect only after reload.
        Files.writeString(folder.resolve("plugin/config.yml"), "lookup:\n  api-policy: LOCAL_ONLY\n");
        ConnectionGuard.reload();
        assertTrue(ConnectionGuard.isGeoDisabled());
        // LOCAL_ONLY is expected to disable geo, and a geo lookup then reports POLICY_SKIPPED.
        assertEquals(FailureReason.POLICY_SKIPPED, ConnectionGuard.getGeoLookup("8.8.4.4").get().getReason());
    }
}
