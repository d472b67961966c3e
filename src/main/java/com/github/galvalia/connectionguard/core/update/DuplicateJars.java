/*
 * Scans the running jar's folder for other jars that identify as this plugin through a loader
 * descriptor. find walks up to 400 *.jar entries, skips the running jar and anything that is not a
 * regular file, and asks isConnectionGuard about each one. That method opens the jar as a zip and
 * reads descriptors through entry, which caps every read at 64 KiB. Unreadable jars count as not
 * matching, and an unreadable folder yields an empty list.
 */
package com.github.galvalia.connectionguard.core.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Detects other copies of Connection Guard in the folder of the running jar. A candidate is
 * recognised as Connection Guard by its descriptor, never by its bare file name.
 */
final class DuplicateJars {

    /**
     * Caps the directory entries examined, so in a folder with more jars only part of it is
     * scanned.
     */
    private static final int MAX_SCAN = 400;
    private static final int MAX_ENTRY = 65_536;

    private DuplicateJars() {
    }

    /**
     * Lists jar names in the plugin's folder that are another Connection Guard besides the one
     * running. Returns an empty list when the folder cannot be read.
     */
    static List<String> find(final Path running) {
        if (running == null || running.getParent() == null) {
            return Collections.emptyList();
        }
        final List<String> found = new ArrayList<>();
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(running.getParent(), "*.jar")) {
            int scanned = 0;
            for (Path jar : jars) {
                if (++scanned > MAX_SCAN) {
                    break;
                }
                // Only the candidate is made absolute and normalized here, so the running jar is
                // skipped only when running is passed in that form.
                if (jar.toAbsolutePath().normalize().equals(running)) {
                    continue;
                }
                if (Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS) && isConnectionGuard(jar)) {
                    found.add(jar.getFileName().toString());
                }
            }
        } catch (IOException | RuntimeException ignored) {
            return Collections.emptyList();
        }
        // Sorted by file name so the result does not depend on directory listing order.
        Collections.sort(found);
        return found;
    }

    /**
     * True when the jar carries this plugin's identity in a loader descriptor.
     */
    static boolean isConnectionGuard(final Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            final String velocity = entry(zip, "velocity-plugin.json");
            // Spaces are removed before matching, so both "id": "connectionguard" and
            // "id":"connectionguard" match; the Velocity descriptor is tried before the YAML ones.
            if (velocity != null && velocity.replace(" ", "").contains("\"id\":\"connectionguard\"")) {
                return true;
            }
            for (final String descriptor : new String[]{"plugin.yml", "paper-plugin.yml", "bungee.yml"}) {
                final String text = entry(zip, descriptor);
                if (text != null) {
                    // A YAML descriptor declaring the plugin as ConnectionGuard
                    for (String line : text.split("\n")) {
                        // trim also drops a carriage return left by splitting on \n; the pattern
                        // accepts name: ConnectionGuard with optional single or double quotes, but
                        // not a longer value such as ConnectionGuardX.
                        if (line.trim().matches("name:\\s*['\"]?ConnectionGuard['\"]?")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static String entry(final ZipFile zip, final String name) throws IOException {
        final ZipEntry entry = zip.getEntry(name);
        // getSize returns -1 when the size is unknown, which passes this check, so the streaming
        // bound below still enforces the limit.
        if (entry == null || entry.getSize() > MAX_ENTRY) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4_096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Stops before the buffer would exceed 64 KiB, so an oversized entry reads as
                // absent rather than truncated.
                if (out.size() + count > MAX_ENTRY) {
                    return null;
                }
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
