/*
 * Offers null-safe non-empty checks: a static one for Java callers and an extension for Kotlin.
 */
package app.collections

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

object CollectionUtils {
    /** True when [collection] is not null and has at least one item. */
    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = collection != null && collection.isNotEmpty()
}

/** True when this collection is not null and has at least one item. */
@OptIn(ExperimentalContracts::class)
fun Collection<*>?.isNotNullOrEmpty(): Boolean {
    // Lets the compiler smart-cast the receiver to non-null after a true result.
    contract {
        returns(true) implies (this@isNotNullOrEmpty != null)
    }
    return this != null && this.isNotEmpty()
}
