/*
 * Reads and writes the small state files of the cloud link in the data folder. read gives null for
 * a missing file and refuses one larger than the cap it is given; write replaces a file whole by
 * writing a temporary sibling first and moving it over the old one.
 */
package com.github.galvalia.connectionguard.core.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class CloudFiles {

    private CloudFiles() {
    }

    /** The file's bytes, or null when it does not exist; an IOException when it exceeds max bytes. */
    static byte[] read(Path file, int max) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            // One byte past the cap is read, so an oversized file is told apart from one of
            // exactly max bytes.
            byte[] bytes = in.readNBytes(max + 1);
            if (bytes.length > max) {
                throw new IOException(file.getFileName() + " is larger than " + max + " bytes.");
            }
            return bytes;
        } catch (NoSuchFileException missing) {
            return null;
        }
    }

    /** Replaces the file with the bytes, creating its folder when needed. */
    static void write(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temporary, bytes);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
