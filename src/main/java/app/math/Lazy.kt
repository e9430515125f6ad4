/*
 * Wraps a delegate factory so that the real delegate is built on first access and reused after
 * that.
 */
package app.math

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property delegate that is only made by [initializer] on the first read or write of the
 * property, and then used for every later access.
 */
class Lazy<T>(initializer: () -> ReadWriteProperty<Any?, T>) : ReadWriteProperty<Any?, T> {
    /**
     * Kotlin's lazy is synchronized by default, so the initializer runs once even when first
     * accesses happen at the same time; if it throws, the next access tries again.
     */
    private val delegate by lazy(initializer)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = delegate.getValue(thisRef, property)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        delegate.setValue(thisRef, property, value)
    }

    companion object {
        /** A [Lazy] made by [initializer]. */
        fun <T> of(initializer: () -> ReadWriteProperty<Any?, T>): Lazy<T> = Lazy(initializer)
    }
}
