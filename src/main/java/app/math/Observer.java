/*
 * Callback taking an event source, a message and an argument.
 */
package app.math;

public interface Observer<E, M, A> {
    void onEvent(E e, M m, A a);
}
