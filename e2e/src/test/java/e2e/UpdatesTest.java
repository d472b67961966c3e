/*
 * Checks the whole update path against a services server that serves this test's own temporary
 * folder. It builds a 1.0.1 plugin jar, lists 1.0.0 and 1.0.1 in a releases.json signed with a
 * fresh EC key, and writes the public key as a PEM file that the host trusts through a system
 * property. The host is then started three times on one server folder. The first run finds 1.0.1,
 * tells the joining staff member and installs it. The second run reports the update from 1.0.0 and
 * rolls back. The third run starts as 1.0.0 again.
 */
package e2e;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A newer signed release is found, announced to staff, installed by the host's installer, runs
 * after a restart that reports where it came from, and is rolled back.
 */
class UpdatesTest {

    @TempDir
    Path folder;

    /** The plugin jar with every host descriptor claiming the given version. */
    private static byte[] jarWithVersion(String version) throws Exception {
        // The jar is rebuilt in memory, and the bytes are returned only after the ZipOutputStream
        // has closed and written its central directory.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipFile jar = new ZipFile(HostRun.ROOT.resolve("plugin/target/ConnectionGuard-1.0.0.jar").toFile());
             ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry : java.util.Collections.list(jar.entries())) {
                byte[] data = jar.getInputStream(entry).readAllBytes();
                // String.matches must match the whole entry name, so only the three host
                // descriptors have their version rewritten.
                if (entry.getName().matches("plugin\\.yml|bungee\\.yml|velocity-plugin\\.json")) {
                    data = new String(data, StandardCharsets.UTF_8).replace("1.0.0", version).getBytes(StandardCharsets.UTF_8);
                }
                // A fresh entry with only the name is written, so the original's size and
                // checksum, which no longer hold for a rewritten descriptor, are not carried over.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        return bytes.toByteArray();
    }

    private static String release(String version, byte[] jar, int port) throws Exception {
        // The hash is lowercase hex over the exact bytes that are listed and served, so it matches
        // what the host downloads.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
        return "{\"version\":\"" + version + "\",\"channel\":\"stable\",\"published\":\"2026-12-15\",\"severity\":\"normal\","
                + "\"min_java\":17,\"rollback_safe_to\":\"1.0.0\",\"jar\":{\"name\":\"connection-guard-" + version + ".jar\",\"size\":"
                + jar.length + ",\"sha256\":\"" + sha + "\",\"urls\":[\"http://127.0.0.1:" + port + "/releases/connection-guard-"
                + version + ".jar\"]},\"notes\":{\"en\":[\"Release " + version + ".\"]}}";
    }

    private void updateAndRollBack(String hostName, String pluginFolder) throws Exception {
        // createDirectories returns services/releases; its parent, services, is the folder the
        // server serves, and releases.json and the jars sit below it under releases/.
        Path data = Files.createDirectories(folder.resolve("services/releases")).getParent();
        HttpServer services = standin.Services.start(0, data);
        int port = services.getAddress().getPort();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // secp256r1 is the P-256 curve; the host verifies with the public key written to
            // trust.pem below.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keys = generator.generateKeyPair();
            Path trust = folder.resolve("trust.pem");
            // The MIME encoder breaks the key into lines of 76 characters, as a PEM block between
            // the BEGIN and END lines expects.
            Files.writeString(trust, "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
            byte[] newer = jarWithVersion("1.0.1");
            Files.write(data.resolve("releases/connection-guard-1.0.1.jar"), newer);
            byte[] list = ("{\"schema\":1,\"issued\":\"2026-12-16T00:00:00Z\",\"releases\":["
                    + release("1.0.0", jarWithVersion("1.0.0"), port) + "," + release("1.0.1", newer, port) + "]}")
                    .getBytes(StandardCharsets.UTF_8);
            // The signature covers exactly the bytes written to releases.json. Changing the list
            // after signing would make verification fail.
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(keys.getPrivate());
            signer.update(list);
            Files.write(data.resolve("releases/releases.json"), list);
            Files.writeString(data.resolve("releases/releases.json.sig"), Base64.getEncoder().encodeToString(signer.sign()));

            Path server = folder.resolve("server");
            // The server gets the same enforce-mode, probe-off config as the host tests.
            HostRun.prepare(server, pluginFolder, HostsTest.config(false));
            String[] properties = {"-Dconnectionguard.updates.endpoint=http://127.0.0.1:" + port + "/releases/",
                    "-Dconnectionguard.updates.trust-key=" + trust};
            // Each run uses the same properties and server folder, so the staged update and the
            // rollback carry over to the next start.
            try (HostRun host = new HostRun(hostName, server, port, properties)) {
                host.await("Connection Guard +1\\.0\\.0");
                host.send("cg update check");
                host.await("1\\.0\\.1");
                host.send("op Admin");
                host.send("login Admin 127.0.0.1 4c0e8e8e-5d6c-4b8a-9a0e-0a1b2c3d4e5f");
                host.await("\\[to Admin\\].*Connection Guard 1\\.0\\.1 is available");
                host.send("cg update install");
                host.await("Update 1\\.0\\.1 is ready");
            }
            try (HostRun host = new HostRun(hostName, server, port, properties)) {
                // After the restart the banner must show 1.0.1 and report that it was updated from
                // 1.0.0.
                host.await("Connection Guard +1\\.0\\.1.*updated from 1\\.0\\.0");
                host.send("cg update rollback");
                host.await("Rollback to 1\\.0\\.0 is ready");
            }
            try (HostRun host = new HostRun(hostName, server, port, properties)) {
                host.await("Connection Guard +1\\.0\\.0");
            }
        } finally {
            // The services server is stopped even when a step fails.
            services.stop(0);
        }
    }

    @Test
    void spigotUpdateFolder() throws Exception {
        // Runs the shared update flow on the Spigot host, which the test name ties to the update
        // folder.
        updateAndRollBack("spigot-host", "ConnectionGuard");
    }

    @Test
    void bungeeShutdownSwap() throws Exception {
        // Runs the same flow on the BungeeCord host, which the test name ties to swapping the jar
        // at shutdown.
        updateAndRollBack("bungee-host", "ConnectionGuard");
    }
}
