/*
 * Connects installed ban and analytics plugins to Player Intelligence on Velocity. install starts
 * the LiteBans and Plan connectors when those plugins have a running instance. For BanManager it
 * resolves each issued and revoked punishment event class through BanManager's own classloader and
 * registers a catch-all handler for it. uninstall stops the two connectors. BanManager is reported
 * as connected only when every listed event class was found and registered.
 */
package com.github.galvalia.connectionguard.velocity.listener;

import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;
import com.github.galvalia.connectionguard.core.player.connectors.BanManagerConnector;
import com.github.galvalia.connectionguard.core.player.connectors.LiteBansConnector;
import com.github.galvalia.connectionguard.core.player.connectors.PlanConnector;
import com.github.galvalia.connectionguard.core.player.connectors.Reflect;
import com.velocitypowered.api.event.EventHandler;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Wires ban-plugin imports. Punishment events are looked up by class name on each plugin's
 * own classloader and registered as plain {@link EventHandler}s, so no ban plugin needs to be
 * on our compile classpath.
 */
public final class BanPluginListeners {

    private BanPluginListeners() {
    }

    public static void install(Object guard, ProxyServer proxy, Logger log) {
        loader(proxy, "litebans").ifPresent(LiteBansConnector::startSoon);
        loader(proxy, "plan").ifPresent(l -> PlanConnector.startSoon(l, true));

        Optional<ClassLoader> banManager = loader(proxy, "banmanager");
        if (banManager.isPresent()) {
            boolean ok = true;
            // Each entry's first element is the simple event class name appended to BanManager's
            // event package, and the other two are passed through to the connector. &= keeps
            // registering the remaining events after one fails while still remembering the
            // failure.
            for (String[] e : BanManagerConnector.ISSUED)
                ok &= on(guard, proxy, banManager.get(), "me.confuser.banmanager.velocity.api.events." + e[0],
                        event -> BanManagerConnector.issued(event, e[1], e[2]));
            for (String[] e : BanManagerConnector.REVOKED)
                ok &= on(guard, proxy, banManager.get(), "me.confuser.banmanager.velocity.api.events." + e[0],
                        event -> {
                            // A revoke is forwarded unless getResult().isAllowed() yields
                            // Boolean.FALSE, so a null result from either reflective call still
                            // counts as allowed.
                            if (!Boolean.FALSE.equals(Reflect.call(Reflect.call(event, "getResult"), "isAllowed")))
                                BanManagerConnector.revoked(event, e[1], e[2], System.currentTimeMillis());
                        });
            if (ok) PlayerIntelUploads.connected("banmanager");
            else
                log.warn("Connection Guard: BanManager is installed, but its punishment events were not found; Player Intelligence does not read them.");
        }
    }

    public static void uninstall() {
        LiteBansConnector.stop();
        PlanConnector.stop();
    }

    /**
     * Empty when the plugin is absent or has no instance; otherwise the classloader of the
     * instance's class, which can see that plugin's own classes.
     */
    private static Optional<ClassLoader> loader(ProxyServer proxy, String id) {
        return proxy.getPluginManager().getPlugin(id)
                .flatMap(PluginContainer::getInstance)
                .map(instance -> instance.getClass().getClassLoader());
    }

    private static boolean on(Object guard, ProxyServer proxy, ClassLoader loader, String className,
                              Consumer<Object> handler) {
        final Class<Object> type;
        try {
            // initialize=false: registering must observe, not load, the plugin's classes.
            @SuppressWarnings("unchecked")
            Class<Object> loaded = (Class<Object>) Class.forName(className, false, loader);
            type = loaded;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false; // plugin/version lacks this event
        }
        try {
            // Failures inside the handler are swallowed so they never escape into the event.
            EventHandler<Object> read = event -> {
                try {
                    handler.accept(event);
                } catch (RuntimeException | LinkageError ignored) {
                }
            };
            // Registered with the guard object as owner at PostOrder.LAST, so the handler reads
            // each event after listeners in earlier orders have run.
            proxy.getEventManager().register(guard, type, PostOrder.LAST, read);
            return true;
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }
}
