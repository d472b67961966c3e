/*
 * Copies the config.yml bundled in the jar, under a two-line header naming the version, to
 * config.reference.yml in the data folder. The resource is read into memory under a size bound and
 * compared with the file on disk. It is written through a temp file and an atomic rename only when
 * the bytes differ, and any failure ends the call silently.
 */
package com.github.galvalia.connectionguard.core.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Writes a read-only reference of every configuration option with its default beside the config.
 * It is documentation and not configuration; the live config is never touched.
 */
final class ConfigReference {

    /** Maximum accepted bundled-config size, as a resource-exhaustion bound. */
    private static final int MAX_BYTES = 1_000_000;

    static final String FILE = "config.reference.yml";

    private ConfigReference() {
    }

    /**
     * Copies the running jar's config.yml, prefixed with a note that it is reference only, and
     * writes it atomically only when the content changed. Failures are swallowed.
     */
    static void write(final Path dataDir, final String version) {
        try (InputStream in = ConfigReference.class.getResourceAsStream("/config.yml")) {
            if (in == null) {
                return;
            }
            final ByteArrayOutputStream bundled = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8_192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The bound is checked before each append, so an oversized resource stops the copy
                // before anything is written.
                if (bundled.size() > MAX_BYTES) {
                    return;
                }
                bundled.write(buffer, 0, count);
            }
            final String header = "# Reference only, never read: every option of Connection Guard " + version + " with its default.\n"
                    + "# Your settings live in config.yml, which updates never change. Copy what you need from here.\n\n";
            final byte[] content = (header + new String(bundled.toByteArray(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);

            final Path target = dataDir.resolve(FILE);
            // A symbolic link at the target is left alone rather than written through.
            if (Files.isSymbolicLink(target)) {
                return;
            }
            // The header is part of the comparison, so a new version string alone rewrites the
            // file, while identical bytes skip the write.
            if (Files.isRegularFile(target) && Arrays.equals(Files.readAllBytes(target), content)) {
                return;
            }
            Files.createDirectories(dataDir);
            final Path temp = Files.createTempFile(dataDir, ".cg-reference-", ".tmp");
            try {
                Files.write(temp, content, StandardOpenOption.TRUNCATE_EXISTING);
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temp path no longer exists and this does nothing;
                // after a failed write or move it removes the leftover temp file.
                Files.deleteIfExists(temp);
            }
        } catch (final IOException | RuntimeException ignored) {
            // Best effort: the reference is a convenience, not a correctness requirement.
        }
    }

}
