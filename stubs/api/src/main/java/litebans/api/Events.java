/*
 * Stand-in for the LiteBans API's litebans.api.Events, compile-time and example-host use only: the
 * listener registry Connection Guard registers with, plus fireEntryAdded/fireEntryRemoved for
 * example hosts.
 */
package litebans.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Events {

    private static final Events INSTANCE = new Events();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private Events() {
    }

    public static Events get() {
        return INSTANCE;
    }

    public void register(Listener listener) {
        listeners.add(listener);
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }

    /** Example-host hook: tells every listener that an entry was added. */
    public void fireEntryAdded(Entry entry) {
        for (Listener listener : listeners) {
            listener.entryAdded(entry);
        }
    }

    /** Example-host hook: tells every listener that an entry was removed. */
    public void fireEntryRemoved(Entry entry) {
        for (Listener listener : listeners) {
            listener.entryRemoved(entry);
        }
    }

    public abstract static class Listener {

        public void entryAdded(Entry entry) {
        }

        public void entryRemoved(Entry entry) {
        }
    }
}
