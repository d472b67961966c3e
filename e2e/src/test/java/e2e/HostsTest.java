/*
 * Runs the Spigot, BungeeCord and Velocity host jars with the plugin against one HTTP services
 * server, which is started once for the class from stubs/services/data. Each test writes the
 * plugin jar and a config into a fresh temporary folder, starts a host and checks its console
 * output in order. runCommonChecks relies on await consuming lines, so each expected line must
 * appear after the one before it. The last test starts the Velocity host twice on one folder, so
 * that the link made in the first run is still there in the second.
 */
package e2e;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each host starts the plugin, refuses a listed address with a code that explain explains, and tells staff. */
class HostsTest {

    static HttpServer services;

    @TempDir
    Path folder;

    @BeforeAll
    static void startServices() throws Exception {
        // Port 0 lets the system pick a free port; the tests read the real port from the server's
        // address.
        services = standin.Services.start(0, HostRun.ROOT.resolve("stubs/services/data"));
    }

    @AfterAll
    static void stopServices() {
        services.stop(0);
    }

    /**
     * The replacements are plain text. If the bundled file does not contain exactly "mode:
     * OBSERVE" or "    enabled: false", that setting stays as it is. Every four-space-indented
     * "enabled: false" line is changed, not only the probe's.
     */
    static String config(boolean probe) throws Exception {
        return Files.readString(HostRun.ROOT.resolve("src/main/resources/config.yml"))
                .replace("mode: OBSERVE", "mode: ENFORCE").replace("    enabled: false", "    enabled: " + probe);
    }

    /** The checks every host passes: banner, doctor, a refused login with its code, staff notice, explain, tab completion. */
    private static void runCommonChecks(HostRun host, String staffUuid) throws Exception {
        // " +" allows the banner to pad the name and the version with any number of spaces.
        host.await("Connection Guard +1\\.0\\.0");
        host.send("cg doctor");
        host.await("Health check");
        // Admin is made an operator before logging in, so the later staff notice can be checked on
        // Admin's messages.
        host.send("op Admin");
        host.send("login Admin 127.0.0.1 " + staffUuid);
        host.await("Admin joined");
        host.send("login Steve 203.0.113.7");
        // Group 1 holds the four-character code in the brackets at the end of the refusal line.
        String code = host.await("Refused Steve \\(203\\.0\\.113\\.7\\): .* \\[([A-Z0-9]{4})\\]").group(1);
        // seen is used here because it does not move the read index, so the next await can still
        // find the "Steve was refused" line wherever the notice falls among the lines after the
        // refusal.
        assertEquals(code, host.seen("\\[to Admin\\].*Steve refused.*explain ([A-Z0-9]{4})").group(1));
        host.await("Steve was refused: .*VPN");
        host.send("cg explain " + code);
        host.await("Code +" + code);
        host.await("Refused · ");
        // tab is a console command of the host that prints completions; "explain" is expected
        // among those for "cg ex".
        host.send("tab cg ex");
        host.await("explain");
    }

    @Test
    void spigot() throws Exception {
        HostRun.prepare(folder, "ConnectionGuard", config(false));
        try (HostRun host = new HostRun("spigot-host", folder, services.getAddress().getPort())) {
            runCommonChecks(host, "4c0e8e8e-5d6c-4b8a-9a0e-0a1b2c3d4e5f");
            // A player is named exactly: Steven online does not stand for the refused Steve.
            host.send("login Steven 127.0.0.2");
            host.await("Steven joined");
            host.send("cg explain Steve");
            // The explain output names Steve with the refused address, so a name lookup resolves
            // to the refused login and not to the online player Steven.
            host.await("Connection Guard · Steve \\(203\\.0\\.113\\.7\\)");
        }
    }

    @Test
    void bungee() throws Exception {
        HostRun.prepare(folder, "ConnectionGuard", config(false));
        try (HostRun host = new HostRun("bungee-host", folder, services.getAddress().getPort())) {
            runCommonChecks(host, "4c0e8e8e-5d6c-4b8a-9a0e-0a1b2c3d4e5f");
        }
    }

    @Test
    void velocityWithTheProbe() throws Exception {
        // config(true) turns the probe on, and cg probe must then report Admin's peerMSS value.
        HostRun.prepare(folder, "connectionguard", config(true));
        try (HostRun host = new HostRun("velocity-host", folder, services.getAddress().getPort())) {
            runCommonChecks(host, "4c0e8e8e-5d6c-4b8a-9a0e-0a1b2c3d4e5f");
            host.send("cg probe");
            host.await("Admin: peerMSS=\\d+");
        }
    }

    @Test
    void velocityCountsNetworkSignalsWithTheProbeOff() throws Exception {
        // Removing the comment sign turns contribute-signals on, while the probe stays off.
        HostRun.prepare(folder, "connectionguard", config(false).replace("# contribute-signals", "contribute-signals"));
        int port = services.getAddress().getPort();
        try (HostRun host = new HostRun("velocity-host", folder, port)) {
            // The link URL printed at startup is captured and then requested, with the body
            // discarded, to complete the link before this first run stops.
            String link = host.await("(http://127\\.0\\.0\\.1:\\d+/link/\\S+)").group(1);
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link)).build(), HttpResponse.BodyHandlers.discarding());
        }
        // The second run uses the same folder, so "linked to" shows that the link was saved across
        // the restart.
        try (HostRun host = new HostRun("velocity-host", folder, port)) {
            host.await("linked to");
            host.send("login Admin 127.0.0.1 4c0e8e8e-5d6c-4b8a-9a0e-0a1b2c3d4e5f");
            host.await("Admin joined");
            host.send("quit Admin");
            host.await("Admin left");
            host.send("cg probe");
            host.await("Connection probe is off");
        }
        // The probe ran for the counts (its key is made on the first record) and wrote no journal lines.
        try (var files = Files.list(folder.resolve("plugins/connectionguard/connection-probe"))) {
            List<String> names = files.map(f -> f.getFileName().toString()).toList();
            // key must exist, and no file other than key or seen-accounts may exist. The failure
            // message lists the names that were found.
            assertTrue(names.contains("key") && List.of("key", "seen-accounts").containsAll(names), names.toString());
        }
    }
}
