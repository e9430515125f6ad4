/*
 * One method per value, so a Kotlin or Java lambda can stand in for it.
 */
package common;

/**
 * Receives each value that a visit hands over, one call per value.
 */
public interface Callback<T> {
    void accept(T value);
}
