/*
 * Stand-in example host, playing a Spigot server's plugin manager (org.bukkit.plugin.PluginManager):
 * the installed plugins by name, and the event bus. registerEvents finds a listener's
 * @EventHandler methods by reflection; registerEvent takes an executor. callEvent hands an event
 * to every handler whose event type it is an instance of, lowest priority first and MONITOR
 * last, in registration order within a priority; a handler with ignoreCancelled skips a
 * cancelled event (one whose isCancelled() answers true). A handler that throws is logged and
 * the others still run. Events are handled on the thread that calls them.
 */
package standin.spigot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class HostEvents implements PluginManager {

    private record Registration(Class<? extends Event> type, EventPriority priority, long order, Plugin plugin,
            Listener listener, EventExecutor executor, boolean ignoreCancelled) {
    }

    private static final Comparator<Registration> ORDER =
            Comparator.comparing(Registration::priority).thenComparingLong(Registration::order);

    private final Logger log;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final AtomicLong registrations = new AtomicLong();

    HostEvents(Logger log) {
        this.log = log;
    }

    synchronized void install(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    void setEnabled(Plugin plugin, boolean on) {
        if (on) enabled.add(plugin);
        else enabled.remove(plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_'));
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && enabled.contains(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                log.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            registerEvent(type, listener, handler.priority(), (owner, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(owner, event);
                } catch (InvocationTargetException thrown) {
                    throw new HandlerFailed(thrown.getCause());
                } catch (IllegalAccessException unreachable) {
                    throw new HandlerFailed(unreachable);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (event == null || listener == null || priority == null || executor == null || plugin == null) {
            throw new IllegalArgumentException("Event, listener, priority, executor and plugin cannot be null");
        }
        handlers.add(new Registration(event, priority, registrations.incrementAndGet(), plugin, listener, executor,
                ignoreCancelled));
    }

    /** Unregisters every handler of the plugin, as on disable. */
    void unregisterAll(Plugin plugin) {
        handlers.removeIf(registration -> registration.plugin() == plugin);
    }

    /** Hands the event to its handlers in order; returns it for reading the outcome. */
    public <T extends Event> T callEvent(T event) {
        List<Registration> matching = new ArrayList<>();
        for (Registration registration : handlers) {
            if (registration.type().isInstance(event)) matching.add(registration);
        }
        matching.sort(ORDER);
        for (Registration registration : matching) {
            if (registration.ignoreCancelled() && cancelled(event)) continue;
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (Throwable failed) {
                Throwable cause = failed instanceof HandlerFailed ? failed.getCause() : failed;
                Plugin plugin = registration.plugin();
                log.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + plugin.getName() + " v" + plugin.getDescription().getVersion(), cause);
            }
        }
        return event;
    }

    private static boolean cancelled(Event event) {
        try {
            Method isCancelled = event.getClass().getMethod("isCancelled");
            return Boolean.TRUE.equals(isCancelled.invoke(event));
        } catch (ReflectiveOperationException | RuntimeException notCancellable) {
            return false;
        }
    }

    /** Carries an exception thrown by a reflectively called handler. */
    private static final class HandlerFailed extends RuntimeException {
        HandlerFailed(Throwable cause) {
            super(cause);
        }
    }
}
