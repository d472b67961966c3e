/*
 * Checks that ProbeJournal counts a write made after close as dropped, not as written.
 */
package com.github.galvalia.connectionguard.core.probe;

import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProbeJournalTest {

    @TempDir
    Path folder;

    @Test
    void aRecordWrittenAfterCloseCountsAsDropped() throws Exception {
        // The warning callback discards every warning, so the test observes only the two counters.
        ProbeJournal journal = new ProbeJournal(folder, warning -> { });
        journal.close();
        journal.write(new JsonObject());
        assertEquals(0, journal.written());
        assertEquals(1, journal.dropped());
    }
}
