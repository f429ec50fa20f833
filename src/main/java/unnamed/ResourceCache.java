package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A two-level cache. Sprite sets are cached by name, and each set needs named sprites that are
 * loaded separately. A String value marks a load in flight. Requesters wait until a set is ready,
 * then become listeners and are called back through runCallbacks.
 */
public class ResourceCache {
    private static final Hashtable loaded = new Hashtable(); // name → SpriteSet or String sentinel (in-flight)
    private static final Hashtable values = new Hashtable(); // depName → SpriteSheet or String sentinel (in-flight)
    private static final Hashtable waiters = new Hashtable(); // name → Vector<ScriptHandler> waiting for origin data
    private static final Hashtable pendingDeps = new Hashtable(); // depName → Vector<String> names of origins that need it
    private static final Hashtable listeners = new Hashtable(); // name → Vector<ScriptHandler> active requesters
    private static final Hashtable dependents = new Hashtable(); // depName → Vector<String> names of origins that use it
    private static final Vector callbackQueue = new Vector(); // batched ScriptHandler dispatches, each entry is {ScriptHandler, String, SpriteSet}
    private static final Vector deferredRemovals = new Vector();

    /**
     * Passing immediate as true makes removeListener drop the entry at once instead of queuing the
     * name again.
     */
    public static void processDeferredRemovals() {
        synchronized (deferredRemovals) {
            int count = deferredRemovals.size();
            for (int i = 0; i < count; i++) {
                removeListener(null, (String) deferredRemovals.elementAt(i), true);
            }
            deferredRemovals.removeAllElements();
        }
    }

    /**
     * Queued deferred removals are kept. When processed later they find no entry and return.
     */
    public static void clearAll() {
        loaded.clear();
        values.clear();
        waiters.clear();
        pendingDeps.clear();
        listeners.clear();
        dependents.clear();
        callbackQueue.removeAllElements();
    }

    /**
     * The queue is snapshotted and cleared under the lock, and handlers run outside it, so a
     * handler can call request again. Anything queued during dispatch runs on the next call.
     */
    public static void runCallbacks() {
        Object[][] items;
        synchronized (callbackQueue) {
            items = new Object[callbackQueue.size()][];
            callbackQueue.copyInto(items);
            callbackQueue.removeAllElements();
        }
        for (int c = 0; c < items.length; c++) {
            Object[] entry = items[c];
            ((ScriptHandler) entry[0]).onMessage((String) entry[1], (SpriteSet) entry[2]);
        }
    }

    public static synchronized void request(ScriptHandler requester, String name) {
        Object cached = loaded.get(name);
        if (cached == null) {
            addWaiter(requester, name);
            // The sentinel goes in before the load starts, so repeated requests during the load do
            // not start another one.
            loaded.put(name, name);
            Engine.loader.requestLoad(name);
        } else if (cached instanceof String) {
            addWaiter(requester, name);
        } else if (cached instanceof SpriteSet) {
            SpriteSet entry = (SpriteSet) cached;
            if (entry.isReady()) {
                // addListener appends only when the name already has a listener list.
                addListener(requester, name);
                queueCallback(requester, name, entry);
            } else {
                addWaiter(requester, name);
            }
        }
    }

    /**
     * Each missing sprite is loaded once. Origins for sprites still in flight are queued, and
     * sprites already loaded are attached immediately. A set that names no sprite is ready at once.
     */
    public static void onBytesLoaded(String name, byte[] data) {
        SpriteSet entry = new SpriteSet(null, data);
        loaded.put(name, entry);
        String[] depNames = entry.getMissingNames();
        if (entry.isReady()) {
            promoteWaiters(name, entry);
        }
        for (int d = 0; d < depNames.length; d++) {
            Object existing = values.get(depNames[d]);
            if (existing == null) {
                addPendingDep(depNames[d], name);
                values.put(depNames[d], depNames[d]);
                Engine.loader.requestLoad(depNames[d]);
            } else if (existing instanceof String) {
                addPendingDep(depNames[d], name);
            } else if (existing instanceof SpriteSheet) {
                addDependent(depNames[d], name);
                entry.setFrame(depNames[d], (SpriteSheet) existing);
                if (entry.isReady()) {
                    promoteWaiters(name, entry);
                }
            }
        }
    }

    /**
     * storeValue first turns the pending origins into dependents, so each of them receives the
     * frame here.
     */
    public static void onValueLoaded(String name, SpriteSheet sprite) {
        storeValue(name, sprite);
        Vector subs = (Vector) dependents.get(name);
        if (subs == null) {
            return;
        }
        for (int s = 0; s < subs.size(); s++) {
            String originName = (String) subs.elementAt(s);
            SpriteSet origin = (SpriteSet) loaded.get(originName);
            origin.setFrame(name, sprite);
            if (origin.isReady()) {
                promoteWaiters(originName, origin);
            }
        }
    }

    /**
     * Removes requester (all listeners if null) from the listeners of name.
     * When none remain, the entry and its dependency links are dropped;
     * unless immediate is true or the load mode is 2, the drop is queued for
     * processDeferredRemovals instead.
     */
    public static void removeListener(ScriptHandler requester, String name, boolean immediate) {
        Object cached = loaded.get(name);
        // A set still loading holds its String sentinel and has no listeners to remove.
        if (!(cached instanceof SpriteSet)) {
            return;
        }
        SpriteSet entry = (SpriteSet) cached;
        String[] depNames = entry.getNames();
        Vector listenerList = (Vector) listeners.get(name);
        if (listenerList == null) {
            listenerList = new Vector();
        }
        Vector filtered = new Vector();
        for (int i = 0; i < listenerList.size(); i++) {
            ScriptHandler listener = (ScriptHandler) listenerList.elementAt(i);
            // Listeners are matched by status and count, not by identity. A null requester removes
            // all of them.
            if (requester != null && (listener.getStatus() != requester.getStatus() || listener.getCount() != requester.getCount())) {
                filtered.addElement(listener);
            }
        }
        // The list is refilled in place, so the Vector held in listeners stays the same object.
        listenerList.removeAllElements();
        for (int i = 0; i < filtered.size(); i++) {
            listenerList.addElement(filtered.elementAt(i));
        }
        if (listenerList.size() == 0) {
            listeners.remove(name);
            // The drop is deferred unless immediate is true or the load mode is 2.
            if (!immediate && Engine.loadMode != 2) {
                synchronized (deferredRemovals) {
                    deferredRemovals.addElement(name);
                }
                return;
            }
            loaded.remove(name);
            for (int r = 0; r < depNames.length; r++) {
                Vector subs = (Vector) dependents.get(depNames[r]);
                if (subs != null) {
                    Vector retained = new Vector();
                    for (int s = 0; s < subs.size(); s++) {
                        String originName = (String) subs.elementAt(s);
                        if (!originName.equals(name)) {
                            retained.addElement(originName);
                        }
                    }
                    subs.removeAllElements();
                    for (int s = 0; s < retained.size(); s++) {
                        subs.addElement(retained.elementAt(s));
                    }
                    if (subs.size() == 0) {
                        values.remove(depNames[r]);
                        dependents.remove(depNames[r]);
                    }
                }
            }
        }
    }

    private static void queueCallback(ScriptHandler handler, String name, SpriteSet entry) {
        synchronized (callbackQueue) {
            Object[] item = new Object[]{handler, name, entry};
            callbackQueue.addElement(item);
        }
    }

    /**
     * Waiters join the listeners, and then every listener is queued, including those already
     * notified earlier.
     */
    private static synchronized void promoteWaiters(String name, SpriteSet entry) {
        Vector w = (Vector) waiters.get(name);
        if (w == null) {
            return;
        }
        Vector l = (Vector) listeners.get(name);
        waiters.remove(name);
        if (l == null) {
            l = new Vector();
        }
        for (int i = 0; i < w.size(); i++) {
            l.addElement(w.elementAt(i));
        }
        listeners.put(name, l);
        for (int i = 0; i < l.size(); i++) {
            queueCallback((ScriptHandler) l.elementAt(i), name, entry);
        }
    }

    /**
     * Stores a loaded dependency and promotes waiting origins to dependents.
     */
    private static void storeValue(String name, SpriteSheet sprite) {
        // A sprite that no origin is waiting for is not stored.
        Vector w = (Vector) pendingDeps.get(name);
        if (w == null) {
            return;
        }
        values.put(name, sprite);
        Vector deps = (Vector) dependents.get(name);
        pendingDeps.remove(name);
        if (deps == null) {
            deps = new Vector();
        }
        for (int i = 0; i < w.size(); i++) {
            deps.addElement(w.elementAt(i));
        }
        dependents.put(name, deps);
    }

    private static void addListener(ScriptHandler requester, String name) {
        Vector list = (Vector) listeners.get(name);
        if (list == null) {
            return;
        }
        list.addElement(requester);
    }

    /**
     * A list is assumed to exist. This path runs only when values holds a SpriteSheet, and storeValue
     * sets values and dependents together.
     */
    private static void addDependent(String depName, String originName) {
        ((Vector) dependents.get(depName)).addElement(originName);
    }

    private static void addWaiter(ScriptHandler requester, String name) {
        Vector w = (Vector) waiters.get(name);
        if (w == null) {
            w = new Vector();
        }
        w.addElement(requester);
        waiters.put(name, w);
    }

    private static void addPendingDep(String depName, String originName) {
        Vector w = (Vector) pendingDeps.get(depName);
        if (w == null) {
            w = new Vector();
        }
        w.addElement(originName);
        pendingDeps.put(depName, w);
    }
}
