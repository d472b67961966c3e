/*
 * Connects Connection Guard to installed ban plugins on BungeeCord. install starts the LiteBans
 * and Plan connectors with those plugins' class loaders, and registers the AdvancedBan and
 * BanManager listeners only after probing that their event classes load. The listeners pass each
 * punishment event, or a revocation with the current time, to the matching connector and swallow
 * read failures, so the proxy's event dispatch is not disturbed. uninstall stops only the two
 * connectors.
 */
package com.github.galvalia.connectionguard.bungee.listener;

import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;
import com.github.galvalia.connectionguard.core.player.connectors.AdvancedBanConnector;
import com.github.galvalia.connectionguard.core.player.connectors.BanManagerConnector;
import com.github.galvalia.connectionguard.core.player.connectors.LiteBansConnector;
import com.github.galvalia.connectionguard.core.player.connectors.PlanConnector;
import com.github.galvalia.connectionguard.core.player.connectors.Reflect;

import java.util.function.Supplier;
import java.util.logging.Logger;

import me.confuser.banmanager.bungee.api.events.PlayerBannedEvent;
import me.confuser.banmanager.bungee.api.events.PlayerKickedEvent;
import me.confuser.banmanager.bungee.api.events.PlayerMutedEvent;
import me.confuser.banmanager.bungee.api.events.PlayerUnbanEvent;
import me.confuser.banmanager.bungee.api.events.PlayerUnmuteEvent;
import me.confuser.banmanager.bungee.api.events.PlayerWarnedEvent;
import me.leoko.advancedban.bungee.event.PunishmentEvent;
import me.leoko.advancedban.bungee.event.RevokePunishmentEvent;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * The BungeeCord hooks into ban plugins for Player Intelligence: LiteBans and Plan are started as
 * connectors, AdvancedBan and BanManager get event listeners when their events are present.
 */
public final class BanPluginListeners {

    private BanPluginListeners() {
    }

    public static void install(Plugin guard, Logger log) {
        PluginManager plugins = guard.getProxy().getPluginManager();
        // The other plugin's own class loader is passed so the connector can resolve that plugin's
        // classes.
        Plugin liteBans = plugins.getPlugin("LiteBans");
        if (liteBans != null) {
            LiteBansConnector.startSoon(liteBans.getClass().getClassLoader());
        }
        Plugin plan = plugins.getPlugin("Plan");
        if (plan != null) {
            PlanConnector.startSoon(plan.getClass().getClassLoader(), true);
        }
        register(guard, log, "AdvancedBan", "advancedban", "me.leoko.advancedban.bungee.event.PunishmentEvent", AdvancedBan::new);
        register(guard, log, "BanManager", "banmanager", "me.confuser.banmanager.bungee.api.events.PlayerBannedEvent", BanManager::new);
    }

    public static void uninstall() {
        LiteBansConnector.stop();
        PlanConnector.stop();
    }

    /** Binds one listener class once its punishment event is really there, and warns when it is not. */
    private static void register(Plugin guard, Logger log, String plugin, String source, String probe,
            Supplier<Listener> listener) {
        Plugin installed = guard.getProxy().getPluginManager().getPlugin(plugin);
        if (installed == null) {
            return;
        }
        try {
            // Loading the probe class without initialising it only checks that it exists; the
            // supplier runs only after this succeeds, so a listener whose handlers name these
            // event types is never created when they are missing.
            Class.forName(probe, false, installed.getClass().getClassLoader());
            guard.getProxy().getPluginManager().registerListener(guard, listener.get());
            // The source is reported as connected only after its listener is registered, under the
            // lowercase source name.
            PlayerIntelUploads.connected(source);
        } catch (ClassNotFoundException | RuntimeException | LinkageError absent) {
            log.warning("Connection Guard: " + plugin + " is installed, but its punishment events were "
                    + "not found; Player Intelligence does not read them.");
        }
    }

    private static boolean cancelled(Object event) {
        return Reflect.flag(event, "isCancelled");
    }

    /** AdvancedBan ({@link PunishmentEvent}/{@link RevokePunishmentEvent}). */
    public static final class AdvancedBan implements Listener {
        @EventHandler(priority = EventPriority.HIGHEST)
        public void punished(PunishmentEvent event) {
            try {
                // The punishment object is fetched reflectively and handed on as it is; the
                // connector does the reading.
                AdvancedBanConnector.punished(Reflect.call(event, "getPunishment"));
            } catch (RuntimeException | LinkageError ignored) {
                // A punishment that could not be read is missing from the history — nothing more to do.
            }
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void revoked(RevokePunishmentEvent event) {
            try {
                // The revocation time is taken from this handler's clock, not from the event.
                AdvancedBanConnector.revoked(Reflect.call(event, "getPunishment"), System.currentTimeMillis());
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /** BanManager (the {@link PlayerBannedEvent} family); cancelled revocations are skipped. */
    public static final class BanManager implements Listener {

        /**
         * Index i picks a row of BanManagerConnector.ISSUED; entries 1 and 2 of that row go to the
         * connector, and entry 0 is not read here.
         */
        private static void issued(Object event, int i) {
            String[] fields = BanManagerConnector.ISSUED[i];
            try {
                BanManagerConnector.issued(event, fields[1], fields[2]);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }

        private static void revoked(Object event, int i) {
            String[] fields = BanManagerConnector.REVOKED[i];
            try {
                // Cancelled unban or unmute events are dropped, so a vetoed revocation is never
                // recorded; the check sits inside the try so a failing reflective read is
                // swallowed too.
                if (!cancelled(event)) {
                    BanManagerConnector.revoked(event, fields[1], fields[2], System.currentTimeMillis());
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void banned(PlayerBannedEvent event) {
            // The indices 0 to 3 for ban, mute, warn and kick must keep matching the row order of
            // ISSUED, and 0 and 1 for unban and unmute must match the row order of REVOKED.
            issued(event, 0);
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void muted(PlayerMutedEvent event) {
            issued(event, 1);
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void warned(PlayerWarnedEvent event) {
            issued(event, 2);
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void kicked(PlayerKickedEvent event) {
            issued(event, 3);
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void unbanned(PlayerUnbanEvent event) {
            revoked(event, 0);
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void unmuted(PlayerUnmuteEvent event) {
            revoked(event, 1);
        }
    }
}
