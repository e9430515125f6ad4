package flipboard.io

import flipboard.service.Section

/**
 * Holds the user's favorite and opted-out sections. Equality and hash compare both lists element
 * by element, in order.
 */
class FavoritesAndOptOuts(
        val userFavorites: List<Section>,
        val userOptOuts: List<Section>
) {
    /** [userFavorites], for Kotlin callers that read it as a property. */
    val favorites: List<Section>
        @JvmName("favoritesProperty")
        get() = userFavorites

    /** [userOptOuts], for Kotlin callers that read it as a property. */
    val optOuts: List<Section>
        @JvmName("optOutsProperty")
        get() = userOptOuts

    fun getFavorites(): List<Section> {
        return userFavorites
    }

    fun getOptOuts(): List<Section> {
        return userOptOuts
    }

    /** Destructures as (favorites, opt-outs). */
    operator fun component1(): List<Section> = userFavorites

    operator fun component2(): List<Section> = userOptOuts

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FavoritesAndOptOuts) return false

        if (userFavorites != other.userFavorites) return false
        if (userOptOuts != other.userOptOuts) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the usual 31 multiplier, so swapping the two lists gives a different hash.
        return userFavorites.hashCode() * 31 + userOptOuts.hashCode()
    }

    override fun toString(): String {
        return "FavoritesAndOptOuts(userFavorites=$userFavorites, userOptOuts=$userOptOuts)"
    }

}
