package e2e;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each host starts the plugin, refuses a listed address with a code that explain explains, and tells staff. */
class HostsTest {

    static HttpServer services;

    @TempDir
    Path folder;

    @BeforeAll
    static void startServices() throws Exception {
        services = standin.Services.start(0, HostRun.ROOT.resolve("stubs/services/data"));
    }

    @AfterAll
    static void stopServices() {
        services.stop(0);
    }

    static String config(boolean probe) throws Exception {
        return Files.readString(HostRun.ROOT.resolve("src/main/resources/config.yml"))
                .replace("mode: OBSERVE", "mode: ENFORCE").replace("    enabled: false", "    enabled: " + probe);
    }

    /** The checks every host passes: banner, doctor, a refused login with its code, staff notice, explain, tab completion. */
    private static void loginJob(HostRun host, String staffUuid) throws Exception {
        host.await("Connection Guard +1\\.0\\.0");
        host.send("cg doctor");
        host.await("Health check");
        host.send("op Admin");
        host.send("login Admin 127.0.0.1 " + staffUuid);
        host.await("Admin joined");
        host.send("login Steve 203.0.113.7");
        String code = host.await("Refused Steve \\(203\\.0\\.113\\.7\\): .* \\[([A-Z0-9]{4})\\]").group(1);
        assertEquals(code, host.seen("\\[to Admin\\].*Steve refused.*explain ([A-Z0-9]{4})").group(1));
        host.await("Steve was refused: .*VPN");
        host.send("cg explain " + code);
        host.await("Code +" + code);
        host.await("Refused · ");
        host.send("tab cg ex");
        host.await("explain");
    }

    @Test
    void spigot() throws Exception {
        HostRun.prepare(folder, "ConnectionGuard", config(false));
        try (HostRun host = new HostRun("spigot-host", folder, services.getAddress().getPort())) {
            loginJob(host, "4c0e8e8e-5d6c-4b8a-9a0e-0a1b2c3d4e5f");
        }
    }

    @Test
    void bungee() throws Exception {
        HostRun.prepare(folder, "ConnectionGuard", config(false));
        try (HostRun host = new HostRun("bungee-host", folder, services.getAddress().getPort())) {
            loginJob(host, "4c0e8e8e-5d6c-4b8a-9a0e-0a1b2c3d4e5f");
        }
    }

    @Test
    void velocityWithTheProbe() throws Exception {
        HostRun.prepare(folder, "connectionguard", config(true));
        try (HostRun host = new HostRun("velocity-host", folder, services.getAddress().getPort())) {
            loginJob(host, "4c0e8e8e-5d6c-4b8a-9a0e-0a1b2c3d4e5f");
            host.send("cg probe");
            host.await("Admin: peerMSS=\\d+");
        }
    }
}
