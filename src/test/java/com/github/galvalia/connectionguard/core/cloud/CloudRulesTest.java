/*
 * Checks two limits in the cloud code: CloudFiles.read returns null for a missing file and throws
 * when a file exceeds its byte cap, and CloudSync.endpoint refuses an override naming localhost.
 */
package com.github.galvalia.connectionguard.core.cloud;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CloudRulesTest {

    @TempDir
    Path folder;

    @Test
    void filesAreReadUpToTheirCapOnly() throws IOException {
        Path file = folder.resolve("state");
        assertNull(CloudFiles.read(file, 16));
        CloudFiles.write(file, "0123456789abcdef".getBytes());
        assertArrayEquals("0123456789abcdef".getBytes(), CloudFiles.read(file, 16));
        // The 16-byte file fits a cap of 16 exactly, while a cap of 15 is one byte short and
        // throws.
        assertThrows(IOException.class, () -> CloudFiles.read(file, 15));
    }

    @Test
    void endpointOverrideMustBeTheLoopbackAddress() {
        assertThrows(IllegalArgumentException.class, () -> CloudSync.endpoint("http://localhost:8080/"));
    }
}
