/*
 * Offers a deferred delegate for Int properties, built as an anonymous object around Kotlin's
 * lazy.
 */
package app.math

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates whose backing delegate is made on first use, for preferences that can only
 * be opened once the app context exists.
 */
object LazyDelegates {

    /** An int preference delegate made by [factory] on the first read or write. */
    fun lazyIntPref(factory: () -> ReadWriteProperty<Any?, Int>): ReadWriteProperty<Any?, Int> =
        object : ReadWriteProperty<Any?, Int> {
            // Each lazyIntPref call gets its own object, so each one calls its factory at most
            // once, on the first read or write.
            private val delegate by lazy(factory)

            // thisRef and property are passed through unchanged, so the inner delegate sees the
            // real owner and property.
            override fun getValue(thisRef: Any?, property: KProperty<*>): Int = delegate.getValue(thisRef, property)

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
                delegate.setValue(thisRef, property, value)
            }
        }
}
