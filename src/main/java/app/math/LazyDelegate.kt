/*
 * Exposes a private deferring delegate through a factory function, so callers only see the
 * ReadWriteProperty interface.
 */
package app.math

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property delegate made by [initializer] on the first read or write, not when the owner is
 * created (so, for example, preferences are not opened during class initialisation).
 */
fun <T> lazyDelegate(initializer: () -> ReadWriteProperty<Any?, T>): ReadWriteProperty<Any?, T> =
    LazyDelegate(initializer)

private class LazyDelegate<T>(initializer: () -> ReadWriteProperty<Any?, T>) : ReadWriteProperty<Any?, T> {
    // This is a synchronized lazy: the first getValue or setValue builds the inner delegate, and a
    // throwing initializer is retried on the next access.
    private val delegate by lazy(initializer)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = delegate.getValue(thisRef, property)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        delegate.setValue(thisRef, property, value)
    }
}
