/*
 * Lazily initialized, writable property delegate without locking; a flag records whether the value
 * has been made or assigned.
 */
package util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property whose first value is made by [initializer] on first read (not when its owner is
 * built, for example before resources can be read); it can be set like any other property.
 */
class LazyValue<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {

    /**
     * Kept apart from value so that null can be a stored result and the initializer is not called
     * again.
     */
    private var initialized = false
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
