/*
 * Hooks the optional ban plugins without a compile-time dependency on them. LiteBans and Plan are
 * started through their connectors with the plugin's class loader. AdvancedBan and BanManager
 * events are found by class name and registered at MONITOR, each through a handler that calls a
 * connector. A plugin is reported to PlayerIntelUploads as connected only if every one of its
 * expected events was registered; otherwise a warning is logged. uninstall stops only the LiteBans
 * and Plan connectors.
 */
package com.github.galvalia.connectionguard.spigot.listener;

import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;
import com.github.galvalia.connectionguard.core.player.connectors.AdvancedBanConnector;
import com.github.galvalia.connectionguard.core.player.connectors.BanManagerConnector;
import com.github.galvalia.connectionguard.core.player.connectors.LiteBansConnector;
import com.github.galvalia.connectionguard.core.player.connectors.PlanConnector;
import com.github.galvalia.connectionguard.core.player.connectors.Reflect;

import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Picks up the ban events of whatever ban plugins are installed, at MONITOR. */
public final class BanPluginListeners implements Listener {

    private BanPluginListeners() {
    }

    public static void install(Plugin guard, Logger log) {
        PluginManager plugins = guard.getServer().getPluginManager();
        // A single listener instance serves as the owner of every dynamic registration.
        BanPluginListeners listener = new BanPluginListeners();

        Plugin liteBans = plugins.getPlugin("LiteBans");
        if (liteBans != null) LiteBansConnector.startSoon(liteBans.getClass().getClassLoader());
        Plugin plan = plugins.getPlugin("Plan");
        if (plan != null) PlanConnector.startSoon(plan.getClass().getClassLoader(), false);

        Plugin advancedBan = plugins.getPlugin("AdvancedBan");
        if (advancedBan != null) {
            ClassLoader loader = advancedBan.getClass().getClassLoader();
            // The `&=` operator always evaluates its right side, so the second event is still
            // registered when the first one is missing.
            boolean on = on(guard, listener, loader,
                    "me.leoko.advancedban.bukkit.event.PunishmentEvent",
                    event -> AdvancedBanConnector.punished(
                            Reflect.call(event, "getPunishment")));
            on &= on(guard, listener, loader,
                    "me.leoko.advancedban.bukkit.event.RevokePunishmentEvent",
                    event -> AdvancedBanConnector.revoked(
                            Reflect.call(event, "getPunishment"), System.currentTimeMillis()));
            connected("advancedban", on, log);
        }

        Plugin banManager = plugins.getPlugin("BanManager");
        if (banManager != null) {
            ClassLoader loader = banManager.getClass().getClassLoader();
            boolean on = true;
            // Each ISSUED entry gives the event class's simple name in [0] and two values in [1]
            // and [2] that are passed to the connector. The lambda captures the entry array
            // itself.
            for (String[] row : BanManagerConnector.ISSUED)
                on &= on(guard, listener, loader,
                        "me.confuser.banmanager.bukkit.api.events." + row[0],
                        occurred -> BanManagerConnector.issued(occurred, row[1], row[2]));
            // REVOKED entries have the same layout, and the handler also passes the current time
            // in milliseconds.
            for (String[] row : BanManagerConnector.REVOKED)
                on &= on(guard, listener, loader,
                        "me.confuser.banmanager.bukkit.api.events." + row[0],
                    occurred -> BanManagerConnector.revoked(occurred, row[1], row[2],
                            System.currentTimeMillis()));
            connected("banmanager", on, log);
        }
    }

    public static void uninstall() {
        LiteBansConnector.stop();
        PlanConnector.stop();
    }

    /** Announces only once every expected punishment event was actually attached. */
    private static void connected(String source, boolean on, Logger log) {
        if (on) PlayerIntelUploads.connected(source);
        else log.warning("Connection Guard: " + source + " is installed, but its punishment "
                + "events were not found; Player Intelligence does not read them.");
    }

    private static boolean on(
            Plugin guard,
            Listener listener,
            ClassLoader loader,
            String className,
            Consumer<Object> handler
    ) {
        final Class<?> raw;
        try {
            // The class is loaded through the ban plugin's own class loader without running its
            // static initializers. Anything that is not a Bukkit Event counts as not found.
            raw = Class.forName(className, false, loader);
            if (!Event.class.isAssignableFrom(raw)) return false;
        } catch (ClassNotFoundException | LinkageError absent) {
            // This ban plugin does not offer this event - nothing to wait for.
            return false;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Event> type = (Class<? extends Event>) raw;
            // ignoreCancelled is true, so cancelled punishment events are not passed to the
            // handler.
            guard.getServer().getPluginManager().registerEvent(type, listener, EventPriority.MONITOR,
                    (ignored, occurred) -> {
                        // The executor checks the event's type before casting the handler's input,
                        // in case an event of another class arrives.
                        if (type.isInstance(occurred)) {
                            try {
                                handler.accept(occurred);
                            } catch (RuntimeException | LinkageError failure) {
                                // a changed foreign event must not skip the others
                            }
                        }
            }, guard, true);
            // A RuntimeException or LinkageError during registration also counts as not found,
            // which makes connected log a warning.
            return true;
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }
}
