/*
 * Runs CloudSync against a local HTTP server and follows a link from the URL handed to the console
 * through to punishment entries in a player report. Setup points the cloud endpoint property at
 * that server, shortens the poll and linked intervals to 100 ms, and installs a console that
 * records each link URL and each linked notice. Teardown sets the intervals and the upload flush
 * time back to fixed values and clears the console and endpoint, so later tests see none of this
 * state. Much of the work happens off the test thread, so await polls each check until it yields a
 * non-null value.
 */
package com.github.galvalia.connectionguard.core.cloud;

import com.github.galvalia.connectionguard.api.v1.DecisionObservation;
import com.github.galvalia.connectionguard.api.v1.PunishmentFeed;
import com.github.galvalia.connectionguard.api.v1.PunishmentRecord;
import com.github.galvalia.connectionguard.core.player.PlayerFlag;
import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;
import com.github.galvalia.connectionguard.core.player.PlayerIntelligence;
import com.github.galvalia.connectionguard.core.player.PlayerReport;
import com.github.galvalia.connectionguard.core.player.PunishmentFeeds;
import com.github.galvalia.connectionguard.core.player.connectors.LiteBansConnector;
import com.sun.net.httpserver.HttpServer;

import litebans.api.Entry;
import litebans.api.Events;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The cloud link on the services stand-in, from the link URL to a player report. */
class CloudLinkTest {

    @TempDir
    Path folder;
    private HttpServer services;
    /**
     * The console callbacks write these lists while the test thread polls them, hence
     * copy-on-write lists.
     */
    private final List<String> links = new CopyOnWriteArrayList<>();
    private final List<String> linked = new CopyOnWriteArrayList<>();

    @BeforeEach
    void cloud() throws Exception {
        services = standin.Services.start(0, folder.resolve("services"));
        System.setProperty(CloudSync.PROPERTY_ENDPOINT, "http://127.0.0.1:" + services.getAddress().getPort() + "/");
        CloudSync.pollMillis = 100;
        CloudSync.linkedMillis = 100;
        CloudSync.setConsole(new CloudConsole() {
            @Override public void off(String reason) { }
            @Override public void on(String host) { }
            @Override public void link(String url) { links.add(url); }
            @Override public void linked(String name, boolean justLinked) { linked.add(name + " " + justLinked); }
        });
    }

    @AfterEach
    void stop() throws Exception {
        CloudSync.stop();
        CloudSync.setConsole(null);
        LiteBansConnector.stop();
        // Fixed values of 15 s, 5 min and 30 s replace the 100 ms timings so later tests do not
        // inherit them.
        CloudSync.pollMillis = TimeUnit.SECONDS.toMillis(15);
        CloudSync.linkedMillis = TimeUnit.MINUTES.toMillis(5);
        flushMillis(TimeUnit.SECONDS.toMillis(30));
        System.clearProperty(CloudSync.PROPERTY_ENDPOINT);
        services.stop(0);
    }

    @Test
    void linkedServerUploadsPunishmentsAndTheReportShowsThem() throws Exception {
        // A 100 ms flush sends uploads almost at once; the second test uses an hour so they stay
        // queued.
        startAndLink(100);
        assertEquals(List.of("Test Net true"), linked);
        assertEquals("Test Net", CloudSync.status().networkName);

        UUID player = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // One punishment comes through the feed API under the name myplugin and one through the
        // connector's entry event, so the report must end up with two entries, tagged other and
        // litebans.
        try (PunishmentFeed feed = PunishmentFeeds.open("myplugin")) {
            feed.issued(PunishmentRecord.builder("case-1", player, PunishmentRecord.Type.BAN).reason("killaura").build());
        }
        assertTrue(LiteBansConnector.start(getClass().getClassLoader()));
        Events.get().fireEntryAdded(new Entry(7, "mute", player.toString(), "spam", now - 1000, now + 3_600_000, false, false));

        PlayerReport report = await(() -> {
            // A lookup can finish before both uploads land; returning null for fewer than two
            // entries makes await ask again, and exceptions also count as not yet.
            PlayerReport r = PlayerIntelligence.lookupFull(player).get(5, TimeUnit.SECONDS);
            return r.section("punishments").getAsJsonArray("entries").size() == 2 ? r : null;
        });
        // The first flag at warning level or above must be the ban, and its text is expected to
        // mention cheating even though the reason given was killaura.
        PlayerFlag ban = report.flagsAtLeast(PlayerFlag.Severity.WARNING).get(0);
        assertEquals("ban_in_force", ban.code);
        assertTrue(ban.text.contains("cheating"), ban.text);
        String entries = report.section("punishments").get("entries").toString();
        assertTrue(entries.contains("\"source\":\"other\"") && entries.contains("\"source\":\"litebans\""), entries);

        // The player is let in and joins: staff holding the notify permission hear of the flag.
        List<String> staff = new CopyOnWriteArrayList<>();
        PlayerIntelligence.setNotifier((line, permission) -> staff.add(permission + " " + line.plain()));
        // An allowed-login observation followed by the join is what must raise the staff notice,
        // sent under the player-intel notify permission and naming the player.
        PlayerIntelligence.decided(new DecisionObservation("203.0.113.50", player, DecisionObservation.IdentityTrust.AUTHENTICATED,
                DecisionObservation.Phase.LOGIN, DecisionObservation.Outcome.ALLOW, DecisionObservation.Reason.NONE,
                DecisionObservation.Check.NEGATIVE, DecisionObservation.Check.SKIPPED, Set.of(), List.of()));
        PlayerIntelligence.joined(player, "Dana");
        String notice = await(() -> staff.isEmpty() ? null : staff.get(0));
        PlayerIntelligence.setNotifier(null);
        assertTrue(notice.startsWith("connectionguard.notify.player-intel ") && notice.contains("Dana"), notice);
    }

    @Test
    void aReloadKeepsWhatTheUploadsHeldAndAnEndedLinkDropsIt() throws Exception {
        // An hour-long flush keeps the one upload queued, so describe can show what survives a
        // second start.
        startAndLink(TimeUnit.HOURS.toMillis(1));
        assertTrue(PunishmentFeeds.issued("litebans", "bans:1", UUID.randomUUID(), PunishmentRecord.Type.BAN,
                null, System.currentTimeMillis(), 0, false));
        // Starting again on the same folder acts as the reload; once relinked, the queued upload
        // must still be counted.
        CloudSync.start(folder.resolve("plugin"), key -> null, Logger.getLogger("test"), "1.0.0");
        await(() -> CloudSync.status().linked ? true : null);
        assertTrue(PlayerIntelUploads.describe().contains("queued=1"), PlayerIntelUploads.describe());

        get(links.get(0).replace("/link/", "/unlink/"));
        await(() -> links.size() == 2 ? true : null);
        assertTrue(PlayerIntelUploads.describe().contains("queued=0"), PlayerIntelUploads.describe());
        assertNull(CloudSync.intelAccess());
    }

    private void startAndLink(long flush) throws Exception {
        flushMillis(flush);
        CloudSync.start(folder.resolve("plugin"), key -> null, Logger.getLogger("test"), "1.0.0");
        get(await(() -> links.isEmpty() ? null : links.get(0)) + "?network=Test%20Net");
        await(() -> CloudSync.status().linked ? true : null);
    }

    /**
     * flushMillis is a private static field of PlayerIntelUploads, set by reflection; passing null
     * to setLong works only because the field is static.
     */
    private static void flushMillis(long millis) throws ReflectiveOperationException {
        Field field = PlayerIntelUploads.class.getDeclaredField("flushMillis");
        field.setAccessible(true);
        field.setLong(null, millis);
    }

    /**
     * Fails unless the server answers 200, and shows the body when it does not.
     */
    private static void get(String url) throws Exception {
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
    }

    /** The first non-null answer within ten seconds; failures count as not yet. */
    private static <T> T await(Callable<T> probe) throws InterruptedException {
        // Polls every 50 ms for ten seconds; fail throws on timeout, so the final return never
        // yields a value.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            try {
                T value = probe.call();
                if (value != null) return value;
            } catch (Exception notYet) {
                // asked again below
            }
            Thread.sleep(50);
        }
        return fail("timed out");
    }
}
