/*
 * Starts one host jar as its own JVM process and drives it through its console for the end-to-end
 * tests. prepare must run first, so that the folder holds the plugin jar and its config.yml. The
 * constructor points five service endpoints at one local port and starts a daemon thread that
 * appends every output line to a shared list and wakes waiters. await and seen scan that list
 * under its monitor, from the read index onward, for up to 20 seconds. close asks the host to stop
 * and kills it if it has not ended 20 seconds later.
 */
package e2e;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.fail;

/** One example host in its own JVM with the plugin jar, driven through its console. */
final class HostRun implements AutoCloseable {

    /**
     * Every jar and data path resolves against this root, which comes from the root system
     * property and defaults to "..". Run from the e2e module, the default reaches the project
     * directory above it.
     */
    static final Path ROOT = Paths.get(System.getProperty("root", "..")).toAbsolutePath().normalize();

    private final Process process;
    private final Writer input;
    /**
     * This list is shared between the reader thread and await. Its own monitor guards it, and also
     * guards read, which is only changed inside synchronized (lines).
     */
    private final List<String> lines = new ArrayList<>();
    private int read;

    /** Puts the plugin jar into the folder's plugins and config.yml into the plugin's own folder. */
    static void prepare(Path folder, String pluginFolder, String config) throws IOException {
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        // Files.copy without a replace option throws when the jar is already there, so each folder
        // is prepared once.
        Files.copy(ROOT.resolve("plugin/target/ConnectionGuard-1.0.0.jar"), plugins.resolve("ConnectionGuard-1.0.0.jar"));
        // The plugin folder name is passed in because hosts differ in its case: the Spigot and
        // BungeeCord tests use ConnectionGuard and the Velocity tests use connectionguard.
        Files.writeString(Files.createDirectories(plugins.resolve(pluginFolder)).resolve("config.yml"), config);
    }

    /** Starts the host jar on a prepared folder, with the outside services at the port. */
    HostRun(String host, Path folder, int servicesPort, String... properties) throws IOException {
        // The host runs on the same Java installation as the tests, taken from java.home.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        // The extra properties come before -jar, so the JVM takes them as system properties and
        // not as host arguments.
        command.addAll(List.of(properties));
        for (String service : List.of("tor", "intel", "blackbox", "ipapi", "cloud")) {
            command.add("-Dconnectionguard." + service + ".endpoint=http://127.0.0.1:" + servicesPort + "/");
        }
        command.addAll(List.of("-jar", ROOT.resolve("stubs/" + host + "/target/" + host + ".jar").toString(), folder.toString()));
        // Standard error is merged into standard output, so the single reader thread drains both
        // streams and await sees error lines too.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        // notifyAll wakes any await blocked in lines.wait, which then scans again
                        // from its read index.
                        lines.notifyAll();
                    }
                }
            } catch (IOException closed) {
                // The host has ended.
            }
        });
        // As a daemon, the reader never keeps the test JVM alive after a host that did not end.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Each command ends with a newline and is flushed at once, because the writer buffers and the
     * host reads its console line by line.
     */
    void send(String line) throws IOException {
        input.write(line + "\n");
        input.flush();
    }

    /** Waits for the next output line matching the pattern, after what earlier waits consumed. */
    Matcher await(String regex) throws InterruptedException {
        return await(regex, true);
    }

    /** Waits for a line matching the pattern anywhere after the consumed ones, consuming nothing. */
    Matcher seen(String regex) throws InterruptedException {
        return await(regex, false);
    }

    /**
     * With lines [a, b, c] and read at 1, await("c") matches at index 2 and sets read to 3. A
     * later seen("b") then fails, because the scan never goes back before read.
     */
    private Matcher await(String regex, boolean consume) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.currentTimeMillis() + 20_000;
        synchronized (lines) {
            while (true) {
                for (int at = read; at < lines.size(); at++) {
                    Matcher m = pattern.matcher(lines.get(at));
                    if (m.find()) {
                        if (consume) read = at + 1;
                        return m;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                // fail throws, which ends the loop; the message carries all output so far, for
                // diagnosis.
                if (left <= 0) fail("No line matching " + regex + " in:\n" + String.join("\n", lines));
                // left is always above zero here, so wait never gets 0, which would mean waiting
                // with no limit. A wake-up with no new line just leads to another scan.
                lines.wait(left);
            }
        }
    }

    @Override
    public void close() throws Exception {
        send("stop");
        if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
