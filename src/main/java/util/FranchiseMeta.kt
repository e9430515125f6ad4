/*
 * Lazily initialized, writable property delegate whose reads and writes lock on the delegate
 * instance.
 */
package util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A read-write property whose first value is only made by [initializer] when it is first read
 * (so objects that Gson creates get their transient state on first use); a write replaces it.
 */
class FranchiseMeta<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    /**
     * A separate flag, not a null check, so an initializer that returns null still runs only once.
     */
    private var initialized = false
    private var value: T? = null

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        return value as T
    }

    @Synchronized
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // Setting marks it initialized, so a write before the first read means the initializer
        // never runs.
        this.value = value
        initialized = true
    }
}
