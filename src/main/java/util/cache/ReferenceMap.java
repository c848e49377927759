/*
 * Stores Modifier values under KeyReference wrappers in a HashMap that is guarded by one lock.
 * Lookups wrap the argument in a reused LookupKey whose hash and equality match a KeyReference to
 * the same object. Cleared keys arrive on this object, which is itself the ReferenceQueue, and a
 * pool thread drains them; get, the snapshot views and failed equality checks can each request
 * that drain.
 */
package util.cache;

import android.os.AsyncTask;
import android.util.ArraySet;

import modifier.Modifier;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map whose keys are held weakly and compared by identity; entries whose keys
 * were collected are removed in the background.
 */
public class ReferenceMap extends ReferenceQueue implements Map {

    /**
     * Guards map, the cleanup fields, accessCount and spareKey; the background task takes it too,
     * so draining never overlaps other map access.
     */
    private final Object lock = new Object();
    private HashMap map = new HashMap();

    /**
     * Time in milliseconds when the last drain finished; starting at 0 lets the first request run
     * at once.
     */
    private long lastCleanupTime = 0;
    /**
     * Stays true from scheduling until the drain finishes, so at most one task is queued at a
     * time.
     */
    private boolean cleanupPending = false;

    private int accessCount = 0;

    /**
     * Schedules the drain instead of performing it, so callers holding the lock return at once;
     * requests made while a drain is pending, or within 16 seconds of the last one, are dropped.
     */
    private void expungeStaleEntries() {
        synchronized (lock) {
            if (cleanupPending) {
                return;
            }
            // With lastCleanupTime at 100000, a call at 110000 computes 94000 < 100000 and
            // returns; a call at 116000 computes 100000, which is not less, and proceeds.
            if (System.currentTimeMillis() - 16000L < lastCleanupTime) {
                return;
            }
            cleanupPending = true;

            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        for (; ; ) {
                            // Every KeyReference registers with this queue, so each polled object
                            // is a cleared KeyReference; it still equals itself and keeps its
                            // stored hash, which lets map.remove find it.
                            Reference k = poll();
                            if (k == null) {
                                break;
                            }
                            map.remove(k);
                        }
                        lastCleanupTime = System.currentTimeMillis();
                        cleanupPending = false;
                    }
                }
            });
        }
    }

    // A single lookup key is reused so that lookups do not allocate.
    private LookupKey spareKey;

    /**
     * Callers already hold lock, which is reentrant. Setting spareKey to null while a key is lent
     * out makes a nested lookup create a fresh LookupKey instead of overwriting the one in use.
     */
    private LookupKey obtainKey(Object key) {
        LookupKey k = null;
        synchronized (lock) {
            if (spareKey == null) {
                spareKey = new LookupKey();
            }
            k = spareKey;
            k.key = key;
            spareKey = null;
        }

        return k;
    }

    /**
     * Clearing key drops the strong reference, so the parked spare does not keep the caller's
     * object alive.
     */
    private void releaseKey(LookupKey key) {
        synchronized (lock) {
            key.key = null;
            spareKey = key;
        }
    }

    /**
     * The hash is captured at construction because the referent's identity hash can no longer be
     * computed once it is cleared, and the entry's HashMap bucket must not change.
     */
    private class KeyReference extends WeakReference {

        private final int hash;

        @Override
        public int hashCode() {
            return hash;
        }

        private KeyReference(Object key) {
            super(key, ReferenceMap.this);
            hash = System.identityHashCode(key);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (o == null) {
                return false;
            }
            // A LookupKey hashes to the identity hash of its key, so a mismatch rules out the same
            // object cheaply.
            if (o.hashCode() != hash) {
                return false;
            }
            Object k = get();
            // A cleared reference equals only itself, which the first check catches; every other
            // comparison fails and requests a drain.
            if (k == null) {
                triggerCleanup();
                return false;
            }
            if (o instanceof KeyReference) {
                Object oo = ((KeyReference) o).get();
                if (oo == null) {
                    triggerCleanup();
                    return false;
                }
                return k == oo;
            } else if (o instanceof LookupKey) {
                Object oo = ((LookupKey) o).key;
                return k == oo;
            } else {
                return false;
            }
        }
    }

    /**
     * Lives only between obtainKey and releaseKey; comparisons use == on the wrapped object and
     * never call its equals.
     */
    private class LookupKey {
        private Object key;

        @Override
        public boolean equals(Object o) {
            if (o instanceof KeyReference) {
                Object k = ((KeyReference) o).get();
                if (k == null) {
                    triggerCleanup();
                    return false;
                }

                return key == k;
            } else if (o instanceof LookupKey) {
                Object oo = ((LookupKey) o).key;
                return key == oo;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(key);
        }
    }

    private void triggerCleanup() {
        expungeStaleEntries();
    }

    @Override
    public void clear() {
        synchronized (lock) {
            map.clear();
        }
    }

    @Override
    public boolean containsKey(Object o) {
        synchronized (lock) {
            LookupKey k = obtainKey(o);
            boolean c = map.containsKey(k);
            releaseKey(k);
            return c;
        }
    }

    /**
     * Compares against every stored value, including values whose keys were collected but not yet
     * drained.
     */
    @Override
    public boolean containsValue(Object o) {
        synchronized (lock) {
            return map.containsValue(o);
        }
    }

    /**
     * Returns a new set of entries that hold strong references to the live keys; changing that set
     * or its entries does not affect this map.
     */
    @Override
    public Set entrySet() {
        synchronized (lock) {
            ArraySet set = new ArraySet(map.size());
            boolean hasStale = false;
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Object k = ((KeyReference) entry.getKey()).get();
                if (k == null) {
                    hasStale = true;
                } else {
                    set.add(new AbstractMap.SimpleEntry(k, (Modifier) entry.getValue()));

                }
            }

            if (hasStale) {
                expungeStaleEntries();
            }
            return set;
        }
    }

    /**
     * accessCount climbs from 0 to 16385, so every 16386th call requests a drain, which the
     * 16-second throttle can still drop.
     */
    @Override
    public Modifier get(Object o) {
        synchronized (lock) {
            if (accessCount > 16_384) {
                expungeStaleEntries();
                accessCount = 0;
            } else {
                accessCount++;
            }

            LookupKey k = obtainKey(o);

            Modifier modifier = (Modifier) map.get(k);

            releaseKey(k);
            return modifier;
        }
    }

    @Override
    public boolean isEmpty() {
        synchronized (lock) {
            return map.isEmpty();
        }
    }

    /**
     * Removing first makes the new KeyReference replace any entry for the same object and returns
     * that entry's value, or null if there was none.
     */
    public Modifier putEntry(Object key, Modifier m) {
        synchronized (lock) {
            Modifier old = remove(key);
            map.put(new KeyReference(key), m);
            return old;
        }
    }

    /**
     * Returns a snapshot of live keys as strong references, so holding the returned set keeps
     * those keys from being collected.
     */
    @Override
    public Set keySet() {
        synchronized (lock) {
            boolean hasStale = false;
            ArraySet ks = new ArraySet(map.size());
            Set keySet = map.keySet();
            for (KeyReference r : (Set<KeyReference>) keySet) {
                Object key = r.get();
                if (key == null) {
                    hasStale = true;
                } else {
                    ks.add(key);
                }
            }
            if (hasStale) {
                expungeStaleEntries();
            }
            return ks;
        }
    }

    @Override
    public Modifier remove(Object o) {
        synchronized (lock) {
            LookupKey k = obtainKey(o);
            Modifier r = (Modifier) map.remove(k);
            releaseKey(k);
            return r;
        }
    }

    /**
     * Values must be Modifier instances; any other type fails the cast before anything is stored.
     */
    @Override
    public Object put(Object key, Object value) {
        return putEntry(key, (Modifier) value);
    }

    /**
     * The parameter shadows the field, so the loop walks the argument while putEntry writes to
     * this map's own field.
     */
    @Override
    public void putAll(Map map) {
        synchronized (lock) {
            for (Map.Entry e : (Set<Map.Entry>) map.entrySet()) {
                putEntry(e.getKey(), (Modifier) e.getValue());
            }
        }
    }

    @Override
    public int size() {
        synchronized (lock) {
            return map.size();
        }
    }

    /**
     * Skips values whose keys were cleared but, unlike the other snapshot views, does not request
     * a drain.
     */
    @Override
    public Collection values() {
        synchronized (lock) {
            ArrayList vs = new ArrayList(map.size());
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                if (((KeyReference) entry.getKey()).get() != null) {
                    vs.add(entry.getValue());
                }
            }
            return vs;
        }
    }

}
