/*
 * Checks ChatWidth against its bundled width table: narrow characters, the extra width of bold
 * text, and trimming to a pixel limit with an ellipsis.
 */
package com.github.galvalia.connectionguard.core.messages;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChatWidthTest {

    @Test
    void bundledWidthTableMeasuresNarrowAndBoldText() {
        assertEquals(2 + 3 + 2, ChatWidth.width("il."));
        // Two letters after the bold code §l are expected to measure 2 more than the same letters
        // plain.
        assertEquals(ChatWidth.width("AB") + 2, ChatWidth.width("\u00a7lAB"));
        String cut = ChatWidth.fit("a very long line of plain chat text", 60);
        assertTrue(cut.endsWith(ChatWidth.ELLIPSIS) && ChatWidth.width(cut) <= 60, cut);
    }
}
