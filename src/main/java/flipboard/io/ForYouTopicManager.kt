/*
 * Answers and acts for For You topics by passing straight through to CacheManager, keyed by
 * section remote id.
 */
package flipboard.io

import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable

/**
 * The For You topics that also stand on the home carousel. Such a topic is protected: taking it
 * out of For You takes it off home too, so the user is asked first, and it is unfollowed by
 * removing it from the carousel favorites.
 */
object ForYouTopicManager {

    /**
     * A topic is protected exactly when CacheManager holds its remote id.
     */
    @JvmStatic
    fun isTopicProtected(remoteId: String): Boolean = CacheManager.containsRemoteId(remoteId)

    /** Takes [sections] off the home carousel; emits the favorites and opt-outs that remain. */
    @JvmStatic
    fun unfollowTopics(sections: List<Section>, navFrom: String): Observable<FavoritesAndOptOuts> =
        CacheManager.removeFavorites(sections, navFrom)
}
