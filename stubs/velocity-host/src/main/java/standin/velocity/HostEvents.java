/*
 * Stand-in example host for Velocity (not Velocity itself), for trying Connection Guard: the event
 * manager. Handlers come from @Subscribe methods or explicit registrations, run in PostOrder
 * (FIRST to LAST, then registration order) for the event's class and supertypes; a failing handler
 * is logged and the rest still run.
 */
package standin.velocity;

import com.velocitypowered.api.event.EventHandler;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HostEvents implements EventManager {

    private record Handler(String owner, Class<?> type, PostOrder order, long seq, EventHandler<Object> call) {
    }

    private static final Logger LOG = LoggerFactory.getLogger("velocity-host");

    private final VelocityHost host;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final AtomicLong seq = new AtomicLong();

    HostEvents(VelocityHost host) {
        this.host = host;
    }

    @Override
    public void register(Object plugin, Object listener) {
        String owner = host.pluginId(plugin);
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null) continue;
                if (method.getParameterCount() != 1 || Modifier.isStatic(method.getModifiers()))
                    throw new IllegalArgumentException("@Subscribe method " + method + " must be an instance method with one event parameter");
                method.setAccessible(true);
                add(owner, method.getParameterTypes()[0], subscribe.order(), event -> {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> void register(Object plugin, Class<E> eventClass, PostOrder postOrder, EventHandler<E> handler) {
        add(host.pluginId(plugin), eventClass, postOrder, (EventHandler<Object>) handler);
    }

    private void add(String owner, Class<?> type, PostOrder order, EventHandler<Object> call) {
        handlers.add(new Handler(owner, type, order, seq.incrementAndGet(), call));
    }

    /** Runs every handler for the event on the calling thread and returns the event. */
    <E> E fire(E event) {
        handlers.stream().filter(h -> h.type().isInstance(event))
                .sorted(Comparator.comparing(Handler::order).thenComparingLong(Handler::seq))
                .forEach(h -> {
                    try {
                        h.call().execute(event);
                    } catch (RuntimeException | LinkageError e) {
                        Throwable cause = e.getClass() == RuntimeException.class && e.getCause() != null ? e.getCause() : e;
                        LOG.error("Couldn't pass {} to {}", event.getClass().getSimpleName(), h.owner(), cause);
                    }
                });
        return event;
    }
}
