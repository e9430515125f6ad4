/*
 * Observer registry kept as a copy-on-write array: add and remove are synchronized and swap in a
 * new array, while notifyObservers walks whichever array was current when it began, so changes
 * made during a notification apply only to later ones.
 */
package app.math;

@Deprecated
public class ObserverList<E, M, A> {

    static final Object[] EMPTY = new Object[0];
    protected Object[] observers = EMPTY;

    /**
     * Duplicates are allowed and each copy is notified; the new observer goes last, so
     * notification follows registration order.
     */
    @Deprecated
    public synchronized void addObserver(Observer<E, M, A> observer) {
        if (observer == null) {
            throw new NullPointerException("null observer");
        }
        Object[] current = this.observers;
        this.observers = new Object[(current.length + 1)];
        System.arraycopy(current, 0, this.observers, 0, this.observers.length - 1);
        this.observers[this.observers.length - 1] = observer;
    }

    public final int count() {
        return this.observers.length;
    }

    /**
     * Unchecked cast used as the event source, so E must be a type this instance actually has, or
     * a ClassCastException surfaces where the value is used as E.
     */
    @SuppressWarnings("unchecked")
    public E getSelf() {
        return (E) this;
    }

    @Deprecated
    public void notifyObserver(Observer<E, M, A> observer, M msg, A args) {
        if (observer != null) {
            observer.onEvent(getSelf(), msg, args);
        }
    }

    @Deprecated
    public void notifyObservers(M msg, A args) {
        for (Object observer : this.observers) {
            notifyObserver((Observer) observer, msg, args);
        }
    }

    /**
     * Removes every entry identical (==) to observer, not equal by equals; a new array is built
     * per match and the backward scan continues on it, which works because entries below i keep
     * their positions. E.g. [A, B, A] minus A gives [B].
     */
    @Deprecated
    public synchronized void removeObserver(Observer<E, M, A> observer) {
        if (observer == null) {
            throw new NullPointerException("null observer");
        }
        for (int i = this.observers.length - 1; i >= 0; i--) {
            if (this.observers[i] == observer) {
                if (this.observers.length == 1) {
                    this.observers = EMPTY;
                } else {
                    Object[] nu = new Object[(this.observers.length - 1)];
                    System.arraycopy(this.observers, 0, nu, 0, i);
                    if (i + 1 < this.observers.length) {
                        System.arraycopy(this.observers, i + 1, nu, i, this.observers.length - (i + 1));
                    }
                    this.observers = nu;
                }
            }
        }
    }
}
