/*
 * Pools objects per key behind the synchronized obtain and recycle methods, and acquire and
 * release only forward to them. Each bin grows up to maxPerKey and hands objects out newest first.
 * Listener callbacks run while the pool's lock is held.
 */
package app.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A pool of reusable objects (views, events, scratch values), kept in one bin per key. An object
 * that implements {@link Listener} is told when it goes into a bin and when it is handed out again.
 */
public class ViewRecycler<K> {

    public interface Listener {
        /** Called when the object is put into the bin. */
        void onAddToBin(ViewRecycler<?> bin);

        /** Called when the object is taken out of the bin for reuse. */
        void onRemoveFromBin(ViewRecycler<?> bin);
    }

    /**
     * One list per key, made on the first recycle for that key and never removed, even when it
     * becomes empty.
     */
    private final Map<K, List<Object>> bins;
    /**
     * With zero, recycle keeps nothing, because the size check always holds.
     */
    private final int maxPerKey;

    /**
     * @param expectedKeys how many keys the pool is sized for
     * @param maxPerKey    how many objects one key keeps; more are dropped
     */
    public ViewRecycler(int expectedKeys, int maxPerKey) {
        // A capacity of twice the expected keys (at least 2) keeps that many keys under HashMap's
        // default 0.75 load factor.
        this.bins = new HashMap<>(Math.max(expectedKeys, 1) * 2);
        this.maxPerKey = maxPerKey;
    }

    /** An object of {@code type} from the key's bin, or null when the bin has none. */
    public synchronized <T> T obtain(K key, Class<T> type) {
        List<Object> bin = bins.get(key);
        if (bin == null) {
            return null;
        }
        // The loop walks from the end, so the newest matching object is taken: in bin [A1, B1,
        // A2], obtain(key, A.class) returns A2.
        for (int i = bin.size() - 1; i >= 0; i--) {
            Object o = bin.get(i);
            if (type.isInstance(o)) {
                // The object is removed before the callback, so the listener sees itself already
                // out of the bin.
                bin.remove(i);
                if (o instanceof Listener) {
                    ((Listener) o).onRemoveFromBin(this);
                }
                return type.cast(o);
            }
        }
        return null;
    }

    /** Puts {@code object} into the key's bin, unless the bin is full or already holds it. */
    public synchronized void recycle(K key, Object object) {
        if (object == null) {
            return;
        }
        List<Object> bin = bins.get(key);
        if (bin == null) {
            bin = new ArrayList<>(maxPerKey);
            bins.put(key, bin);
        }
        // contains uses equals, so an equal but different object also counts as already held.
        if (bin.size() >= maxPerKey || bin.contains(object)) {
            return;
        }
        bin.add(object);
        if (object instanceof Listener) {
            ((Listener) object).onAddToBin(this);
        }
    }

    /** Same as {@link #obtain}. */
    public <T> T acquire(K key, Class<T> type) {
        return obtain(key, type);
    }

    /** Same as {@link #recycle}. */
    public void release(K key, Object object) {
        recycle(key, object);
    }
}
