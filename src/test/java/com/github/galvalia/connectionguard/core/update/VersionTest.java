/*
 * Checks how Version orders releases and prereleases, and the two ways of reading one: parse
 * throws IllegalArgumentException on input it rejects, while running returns null for such input
 * and trims surrounding spaces.
 */
package com.github.galvalia.connectionguard.core.update;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionTest {

    @Test
    void ordersNumericallyWithPrereleasesBeforeTheirRelease() {
        assertTrue(Version.parse("1.10.0").newerThan(Version.parse("1.9.3")));
        assertTrue(Version.parse("1.3.0").newerThan(Version.parse("1.3.0-beta.2")));
        assertTrue(Version.parse("1.3.0-beta.2").newerThan(Version.parse("1.3.0-beta.1")));
        // beta.10 ranks above beta.9, so numeric prerelease parts compare as numbers rather than
        // as text.
        assertTrue(Version.parse("1.0.1-beta.10").newerThan(Version.parse("1.0.1-beta.9")));
        assertTrue(Version.parse("1.0.1-beta").newerThan(Version.parse("1.0.1-9")), "numbers sort before text");
        assertTrue(Version.parse("1.0.1-beta.1.1").newerThan(Version.parse("1.0.1-beta.1")), "fewer parts first");
        // newerThan is strict: two equal versions give false.
        assertFalse(Version.parse("1.3.0").newerThan(Version.parse("1.3.0")));
        assertTrue(Version.parse("2.0.0-rc.1").prerelease());
        assertEquals(Version.parse("1.2.0"), Version.running(" 1.2.0 "));
    }

    @Test
    void parseRejectsWhatRunningTolerates() {
        // A version with two parts is rejected; three parts are needed.
        assertThrows(IllegalArgumentException.class, () -> Version.parse("1.2"));
        assertNull(Version.running("1.2.0.jar"));
        assertNull(Version.running(null));
    }
}
