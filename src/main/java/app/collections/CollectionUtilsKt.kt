package app.collections

import Me.k_2
import df.j_2

/**
 * Mutates l1 in place when it is already a LinkedHashSet; otherwise copies it. Null l1 returns
 * collection itself, empty collection returns l1 unchanged.
 */
fun <T> union(l1: Collection<T>?, collection: Collection<T>): Collection<T>? {
    if (collection.isEmpty()) return l1
    l1 ?: return collection
    return when (l1) {
        is LinkedHashSet<T> -> {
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
 * Drops nulls and the k_2.b_2 instance, compared by identity, keeping order.
 */
fun filterValidScopes(scopes: Iterable<k_2?>): j_2<k_2> {
    val filtered = j_2<k_2>()
    scopes.forEach {
        if (it != null && it !== k_2.b_2) {
            filtered.add(it)
        }
    }
    return filtered
}
