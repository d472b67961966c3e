/*
 * Keeps one saved enabled or disabled choice in a small ASCII file and shares it through the known
 * and enabled flags, which every method guards with the instance lock. load reads an existing
 * choice, and observe writes one only on the first observation or a fresh link. Any read or write
 * failure marks the choice known but off. After that, later observations without a new link return
 * early and never retry.
 */
package com.github.galvalia.connectionguard.core.cloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.logging.Logger;

final class CloudSignalDefaults {

    private final Path file;
    private final Logger log;
    private boolean known;
    private boolean enabled;

    CloudSignalDefaults(Path directory, Logger log) {
        this.file = directory.resolve("signals-link-default-v1");
        this.log = log;
    }

    synchronized void load() {
        try {
            byte[] bytes = CloudFiles.read(file, 16);
            if (bytes == null) return;
            String text = new String(bytes, StandardCharsets.US_ASCII);
            // Only these two exact words count. Anything else, even with a trailing newline, is
            // treated as a read failure.
            if (!text.equals("enabled") && !text.equals("disabled")) {
                throw new IOException();
            }
            enabled = text.equals("enabled");
            known = true;
        } catch (IOException | RuntimeException failure) {
            unavailable();
        }
    }

    synchronized boolean enabled() {
        // Until load or observe sets known, signals report off.
        return known && enabled;
    }

    synchronized void observe(boolean claimed, boolean newIdentity,
                              boolean newlyLinked) {
        // Only the first observation or a fresh link decides the saved choice.
        if (known && !newlyLinked) return;
        // For example, a first observation with claimed true, no new identity and no new link
        // gives disabled. An unclaimed one gives enabled.
        boolean next = newlyLinked || newIdentity || !claimed;
        try {
            CloudFiles.write(file, (next ? "enabled" : "disabled").getBytes(StandardCharsets.US_ASCII));
            // The flags change only after the write succeeds, so memory never holds a choice that
            // was not saved.
            enabled = next;
            known = true;
        } catch (IOException | RuntimeException failure) {
            unavailable();
        }
    }

    private void unavailable() {
        known = true;
        enabled = false;
        log.warning("Network signals stay off: the saved choice could not be read. Set cloud.contribute-signals in config.yml to choose.");
    }
}
