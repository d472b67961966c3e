/*
 * Checks how PlayerReport.parse turns a player-intel JSON answer into a Result for the UUIDs asked
 * about, given the body, those UUIDs and a number (0 or 5 here). A body with no players array is
 * expected to throw PlayerIntelUnavailable of kind FAILED. When the array is present, bad entries
 * are expected to be dropped one at a time without failing the rest.
 */
package com.github.galvalia.connectionguard.core.player;

import com.github.galvalia.connectionguard.libs.com.google.gson.JsonObject;
import com.github.galvalia.connectionguard.libs.com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerReportTest {

    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();

    @Test
    void answerWithoutPlayersIsAFailure() {
        PlayerIntelUnavailable refused = assertThrows(PlayerIntelUnavailable.class,
                () -> PlayerReport.parse(new JsonObject(), List.of(a), 0));
        assertEquals(PlayerIntelUnavailable.Kind.FAILED, refused.kind);
    }

    @Test
    void malformedAndUnaskedEntriesAreSkippedAlone() {
        // Three entries: b with one flag whose severity is upper-case WARNING, a UUID nobody asked
        // for, and a with flags, sections, a status map and its own retry_in; the top-level
        // retry_in is 90000.
        JsonObject body = JsonParser.parseString("{\"retry_in\": 90000, \"players\": ["
                + "{\"uuid\": \"" + b + "\", \"flags\": [{\"code\": \"x\", \"severity\": \"WARNING\", \"section\": \"alts\", \"text\": \"t\"}]},"
                + "{\"uuid\": \"" + UUID.randomUUID() + "\"},"
                + "{\"uuid\": \"" + a + "\", \"retry_in\": 20, \"flags\": ["
                + "{\"code\": \"w\", \"severity\": \"warning\", \"section\": \"punishments\", \"text\": \"banned\"},"
                + "{\"code\": \"i\", \"severity\": \"info\", \"section\": \"account\", \"text\": \"new\"}],"
                + "\"sections\": {\"punishments\": {\"networks\": 1}, \"other\": {}},"
                + "\"status\": {\"punishments\": \"ready\", \"account\": \"pending\"}}]}").getAsJsonObject();

        PlayerIntelSource.Result result = PlayerReport.parse(body, List.of(a, b), 5);

        // Only a's entry is expected to survive; b's entry, which the test treats as malformed,
        // and the unasked UUID are both skipped.
        assertEquals(1, result.players.size());
        // The top-level retry_in of 90000 is expected to come out as 0, while a's own retry_in of
        // 20 stays on its report.
        assertEquals(0, result.retryIn);
        PlayerReport report = result.players.get(0);
        assertEquals(a, report.uuid);
        // Of w (warning) and i (info), only w passes a NOTICE threshold, so NOTICE ranks above
        // info and no higher than warning.
        assertEquals(List.of("w"), report.flagsAtLeast(PlayerFlag.Severity.NOTICE).stream().map(f -> f.code).toList());
        // The account section's pending status is expected to make the report pending even though
        // punishments is ready.
        assertTrue(report.pending());
        assertEquals(20, report.retryIn);
        // other is present as an empty object yet is expected to read as null.
        assertNull(report.section("other"));
        assertEquals(1, report.section("punishments").get("networks").getAsInt());
    }
}
