/*
 * Declares a single-method supplier of a value of type T.
 */
package app.concurrent;

/**
 * Holds a value that a consumer reads with {@link #get()}.
 */
public interface ValueHolder<T> {
    T get();
}
