/*
 * Every binding here builds a BoundProperty through bound, passing a lambda that looks up a view
 * or reads a resource such as a pixel dimension, string, color or integer. BoundProperty runs that
 * lambda on the first getValue and keeps the result. A lookup that returns null throws through
 * viewNotFound, naming the id and the property. The owner type T decides where a delegate may be
 * declared: a View, an Activity, a ViewHolder, or Any? for the object variants, which capture
 * their source explicitly. Many functions only forward to another binding under a second name.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegates that look up a child view or a resource value the first time the property is
 * read, and keep it from then on. Views are looked up lazily because the delegates are created
 * while the owner is constructed, before its layout has been inflated or set.
 */

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
    bound { _, property -> findViewById<V>(id) ?: viewNotFound(id, property) }

/**
 * Binds a child of [view], for owners that name the view explicitly.
 */
@JvmName("bindChildView")
fun <V : View> bindView(view: View, id: Int): ReadOnlyProperty<Any?, V> =
    bound { _, property -> view.findViewById<V>(id) ?: viewNotFound(id, property) }

/**
 * findViewById on an activity searches its content, so the first read must come after
 * setContentView.
 */
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
    bound { _, property -> findViewById<V>(id) ?: viewNotFound(id, property) }

/**
 * Searches itemView, which a holder has from construction, so reads work as soon as the holder is
 * built.
 */
fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    bound { _, property -> itemView.findViewById<V>(id) ?: viewNotFound(id, property) }

/**
 * Binds the views with the given ids, in the order of the ids.
 */
fun <V : View> RecyclerView.ViewHolder.bindViews(vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> =
    bound { _, property -> ids.map { id -> itemView.findViewById<V>(id) ?: viewNotFound(id, property) } }

/**
 * The owner type is Any, so this delegate can only be declared in a non-null owner. The string is
 * read once and reused from then on.
 */
fun View.bindString(id: Int): ReadOnlyProperty<Any, String> =
    bound { _, _ -> resources.getString(id) }

fun Activity.bindString(id: Int): ReadOnlyProperty<Activity, String> =
    bound { _, _ -> getString(id) }

/**
 * Dimension resources are bound as whole pixels, as layout code uses them.
 */
fun View.bindDimen(id: Int): ReadOnlyProperty<View, Int> =
    bound { _, _ -> resources.getDimensionPixelSize(id) }

/**
 * getDimensionPixelSize rounds to whole pixels and gives at least 1 for a non-zero size, so 0.4 px
 * becomes 1.
 */
fun RecyclerView.ViewHolder.bindDimen(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, Int> =
    bound { _, _ -> itemView.resources.getDimensionPixelSize(id) }

/**
 * Color resources are resolved against the owner's context, so themed color state lists pick up
 * its theme.
 */
fun View.bindColor(id: Int): ReadOnlyProperty<Any, Int> =
    bound { _, _ -> ContextCompat.getColor(context, id) }

/**
 * An Activity is itself a Context, so colors resolve against the activity's theme.
 */
fun Activity.bindColor(id: Int): ReadOnlyProperty<Activity, Int> =
    bound { _, _ -> ContextCompat.getColor(this, id) }

/**
 * Same as [bindColor]: the color value of a color resource.
 */
fun Activity.bindColorRes(id: Int): ReadOnlyProperty<Activity, Int> =
    bound { _, _ -> ContextCompat.getColor(this, id) }

/**
 * The names below are the same bindings under the names some callers use (`bind` is in
 * ViewBinding.kt).
 */
fun <V : View> View.id(id: Int): ReadOnlyProperty<View, V> = bindView(id)

/**
 * viewRef and id forward to View.bindView, so they share its lookup and its error.
 */
fun <V : View> View.viewRef(id: Int): ReadOnlyProperty<View, V> = bindView(id)

fun View.loadDimen(id: Int): ReadOnlyProperty<View, Int> = bindDimen(id)

/**
 * Reads the activity's resources directly; no Activity form of bindDimen exists to forward to.
 */
fun Activity.dimenLazy(id: Int): ReadOnlyProperty<Activity, Int> =
    bound { _, _ -> resources.getDimensionPixelSize(id) }

fun Activity.colorResource(id: Int): ReadOnlyProperty<Activity, Int> = bindColor(id)

/**
 * An integer resource, such as a maximum text length.
 */
fun Activity.bindInteger(id: Int): ReadOnlyProperty<Activity, Int> =
    bound { _, _ -> resources.getInteger(id) }

fun Activity.bindIntegerRes(id: Int): ReadOnlyProperty<Activity, Int> = bindInteger(id)

/**
 * The view holders of the list's current children, in child order.
 */
fun RecyclerView.viewHolders(): List<RecyclerView.ViewHolder> =
    (0 until childCount).mapNotNull { index -> getChildViewHolder(getChildAt(index)) }

/**
 * Sets all four margins, in pixels.
 */
fun ViewGroup.MarginLayoutParams.applyMargins(left: Int, top: Int, right: Int, bottom: Int) {
    setMargins(left, top, right, bottom)
}

/**
 * The same bindings for owners that are not the view or activity itself, such as presenters and
 * adapters that hold a view or an activity, or views that name themselves explicitly.
 */
object ViewBindings {

    /**
     * The object variants capture the view, holder, context or resources when they are created and
     * ignore thisRef, so they can be declared in any class.
     */
    fun <V : View> bindView(view: View, id: Int): ReadOnlyProperty<Any?, V> =
        bound { _, property -> view.findViewById<V>(id) ?: viewNotFound(id, property) }

    /**
     * Searches holder.itemView, not the class that declares the property.
     */
    fun <V : View> bindView(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, V> =
        bound { _, property -> holder.itemView.findViewById<V>(id) ?: viewNotFound(id, property) }

    fun bindDimen(context: Context, id: Int): ReadOnlyProperty<Any?, Int> =
        bound { _, _ -> context.resources.getDimensionPixelSize(id) }

    fun bindDimen(view: View, id: Int): ReadOnlyProperty<Any?, Int> =
        bound { _, _ -> view.resources.getDimensionPixelSize(id) }

    fun bindDimension(view: View, id: Int): ReadOnlyProperty<Any?, Int> =
        bound { _, _ -> view.resources.getDimensionPixelSize(id) }

    fun dimen(view: View, id: Int): ReadOnlyProperty<Any?, Int> =
        bound { _, _ -> view.resources.getDimensionPixelSize(id) }

    /**
     * Takes Resources directly; as with the others, the value is fixed after the first read.
     */
    fun dimenLazy(resources: Resources, id: Int): ReadOnlyProperty<Any?, Int> =
        bound { _, _ -> resources.getDimensionPixelSize(id) }

    fun lazyDimensionPixelSize(context: Context, id: Int): ReadOnlyProperty<Any?, Int> =
        bound { _, _ -> context.resources.getDimensionPixelSize(id) }

    fun lazyColor(context: Context, id: Int): ReadOnlyProperty<Any?, Int> =
        bound { _, _ -> ContextCompat.getColor(context, id) }
}

/**
 * Returns Nothing, so each elvis branch type-checks as V and a missing view fails at the first
 * read, naming the property.
 */
private fun viewNotFound(id: Int, property: KProperty<*>): Nothing =
    throw IllegalStateException("View ID $id for '${property.name}' not found.")

/**
 * This is the single factory, so every binding shares BoundProperty's caching.
 */
private fun <T, V> bound(initializer: (T, KProperty<*>) -> V): ReadOnlyProperty<T, V> = BoundProperty(initializer)

/**
 * Computes the value on first read and returns the same value afterwards; not thread-safe, as
 * views and their resources are only touched on the main thread.
 */
private class BoundProperty<T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    /**
     * A private marker so a null result counts as computed and is not recomputed.
     */
    private object Unset

    // Starts as Unset rather than null, so a computed null also replaces it and is never
    // recomputed.
    private var value: Any? = Unset

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        // === compares with the marker object itself, so no value's equals can be taken for it.
        if (value === Unset) {
            value = initializer(thisRef, property)
        }
        // The cast is unchecked because value is typed Any? to hold the marker. Past the check,
        // value always holds the initializer's result of type V.
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
