/*
 * Callback that receives a value, such as one from BlockingValue.
 */
package app.concurrent;

public interface ValueListener<T> {
    void accept(T t);
}
