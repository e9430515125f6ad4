/*
 * Holds a single value that is set once; get blocks until set has run, and any registered
 * listeners receive the value through a task passed to ContextItem.execute. A CountDownLatch of
 * count one marks readiness, so calls to set after the first are ignored.
 */
package app.concurrent;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.concurrent.ContextItem;

/**
 * A value holder that blocks the consuming thread until the value is set.
 */
public class BlockingValue<T> implements ValueHolder<T> {
    private T value;
    private Collection<ValueListener<T>> listeners;
    private final CountDownLatch latch = new CountDownLatch(1);

    public synchronized void set(final T value) {
        if (!isReady()) {
            this.value = value;
            latch.countDown();
            if (listeners != null) {
                ContextItem.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (Iterator<ValueListener<T>> iterator = listeners.iterator(); iterator.hasNext();) {
                            ValueListener<T> listener = iterator.next();
                            listener.accept(value);
                        }
                        listeners = null;
                    }
                });
            }
        }
    }

    public boolean isReady() {
        while (true) {
            try {
                // A zero timeout makes the wait return at once, true only when the latch has
                // reached zero; an interrupt is swallowed and the check retried.
                return latch.await(0, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public T get() {
        while (true) {
            try {
                // Interrupts are swallowed and the wait resumes, so get returns only once set has
                // counted the latch down.
                latch.await();
                break;
            } catch (InterruptedException e) {
            }
        }
        return value;
    }
}
