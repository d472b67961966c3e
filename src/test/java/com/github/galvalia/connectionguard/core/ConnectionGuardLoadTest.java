/*
 * Checks ConnectionGuard.load against a temporary data folder. The first call writes config.yml
 * and the language files and returns true, and a later call on the same folder reads the edited
 * files and returns false. The second test loads a config full of bad values and checks that each
 * one falls back to a default while leaving a warning the messages can translate. Both tests read
 * results through ConnectionGuard's static getters, so each load replaces what the previous one
 * left.
 */
package com.github.galvalia.connectionguard.core;

import com.github.galvalia.connectionguard.core.config.GuardSettings;
import com.github.galvalia.connectionguard.core.messages.LanguageFiles;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionGuardLoadTest {

    @TempDir
    Path folder;

    @Test
    void firstStartWritesDefaultsAndLaterStartsReadTheEditedFiles() throws Exception {
        assertTrue(ConnectionGuard.load(folder, Logger.getLogger("test"), LanguageFiles.YAML));
        assertTrue(Files.isRegularFile(folder.resolve("config.yml")));
        // With no edits, the written defaults keep observe on.
        assertTrue(ConnectionGuard.getSettings().observe);
        String title = ConnectionGuard.getMessages().getString("doctor.title");
        // getString hands back the key itself for a missing entry, as the last assertion shows, so
        // a title that differs from its key proves the bundled text was found.
        assertFalse(title.equals("doctor.title"), "bundled English answers");

        Files.writeString(folder.resolve("config.yml"), "operation:\n  mode: ENFORCE\n", StandardCharsets.UTF_8);
        Files.writeString(folder.resolve("lang/en.yml"), "doctor:\n  title: \"Check-up {0}\"\n", StandardCharsets.UTF_8);
        // ENFORCE turns observe off, and text fills the {0} placeholder from its argument, so 7
        // gives "Check-up 7".
        assertFalse(ConnectionGuard.load(folder, Logger.getLogger("test"), LanguageFiles.YAML));
        assertFalse(ConnectionGuard.getSettings().observe);
        assertEquals("Check-up 7", ConnectionGuard.getMessages().text("doctor.title", 7));
        // Keys the edited file lacks still come from the bundled English file.
        assertFalse(ConnectionGuard.getMessages().getString("doctor.fine").equals("doctor.fine"));
        assertEquals("no.such.key", ConnectionGuard.getMessages().getString("no.such.key"));
    }

    @Test
    void invalidSettingsFallBackAndLeaveTranslatableWarnings() throws Exception {
        // STRICT is not accepted, so observe stays on; the geo failure policy is set closed while
        // vpn keeps open; countries are upper-cased and xx is dropped.
        Files.writeString(folder.resolve("config.yml"), String.join("\n",
                "operation:", "  mode: STRICT",
                "lookup:", "  api-policy: LOCAL_ONLY", "  failure:", "    geo: closed",
                "provider:", "  sources: [blackbox, connectionguard-intel, whois]",
                "behavior:", "  countries:", "    mode: whitelist", "    list: [de, xx]", ""), StandardCharsets.UTF_8);
        ConnectionGuard.load(folder, Logger.getLogger("test"), LanguageFiles.YAML);
        GuardSettings settings = ConnectionGuard.getSettings();
        assertTrue(settings.observe);
        assertEquals(GuardSettings.FailurePolicy.CLOSED, settings.geoFailure);
        assertEquals(GuardSettings.FailurePolicy.OPEN, settings.vpnFailure);
        assertTrue(settings.geoWhitelist);
        assertEquals(java.util.List.of("DE"), settings.countries);
        // LOCAL_ONLY leaves the API source out, and the unknown one is only warned about.
        assertEquals(java.util.List.of("connectionguard-intel"), ConnectionGuard.getActiveDraft().keys);
        // Three warnings are expected, and the second must name the bad country xx once
        // translated.
        assertEquals(3, settings.warnings.size());
        String shown = ConnectionGuard.getMessages().translate(settings.warnings.get(1));
        assertTrue(shown.contains("xx"), shown);
    }
}
