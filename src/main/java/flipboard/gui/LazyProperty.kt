package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * generic non thread-safe lazy implementation just to compute the value on first access
 */
private class LazyProperty<T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    /**
     * A private marker so a null result counts as computed and is not recomputed.
     */
    private object UninitializedValue

    private var value: Any? = UninitializedValue

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == UninitializedValue) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
