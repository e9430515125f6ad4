/*
 * Fixed-size read-only List over a caller's array, kept by reference rather than copied, so later
 * writes to that array show through; add, set and remove keep AbstractList's unsupported
 * behaviour.
 */
package app.math;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class ArrayBackedList<T> extends AbstractList<T> implements RandomAccess {
    private final T[] items;

    public ArrayBackedList(T[] items) {
        this.items = items;
    }

    /**
     * Calls each element's equals with the argument, so every element must be non-null.
     */
    public boolean contains(Object object) {
        T[] tArr = this.items;
        int length = tArr.length;
        int i = 0;
        while (i < length) {
            if (!tArr[i].equals(object)) {
                i++;
            } else {
                return true;
            }
        }
        return false;
    }

    public T get(int location) {
        return this.items[location];
    }

    public int size() {
        return this.items.length;
    }
}
