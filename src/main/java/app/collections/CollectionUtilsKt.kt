/*
 * Order-preserving collection helpers: union merges into a LinkedHashSet, and filterValidScopes
 * removes null and empty scopes.
 */
package app.collections

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import kotlin.reflect.jvm.internal.impl.utils.SmartList

fun <T> union(l1: Collection<T>?, collection: Collection<T>): Collection<T>? {
    // Empty input returns l1 as is, so a null l1 stays null.
    if (collection.isEmpty()) return l1
    l1 ?: return collection
    return when (l1) {
        is LinkedHashSet<T> -> {
            // An existing LinkedHashSet is changed in place and returned, so the caller's set
            // changes; any other collection is copied first.
            l1 += collection
            l1
        }
        else -> {
            val set = LinkedHashSet(l1)
            set += collection
            set
        }
    }
}

/**
 * Drops nulls and the MemberScope.Empty instance, compared by identity, keeping order.
 */
fun filterValidScopes(scopes: Iterable<MemberScope?>): SmartList<MemberScope> {
    val filtered = SmartList<MemberScope>()
    scopes.forEach {
        if (it != null && it !== MemberScope.Empty.INSTANCE) {
            filtered.add(it)
        }
    }
    return filtered
}
