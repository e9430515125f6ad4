/*
 * Keeps one shared, in-memory list of local section links and the index of the selected link, and
 * saves a chosen link's remote id in settings preferences. loadLocations returns the cached list
 * when there is one. Otherwise it fetches the "local" list from the API client, applies schedulers
 * and maps the result through MyListMapper. The mapper builds the links, records the index of the
 * item with proximity rank 1 and fills the cache. findSelectedIndex and saveLocation only act once
 * that cache is filled; before that they return -1 or do nothing.
 */
package app.ads2

import android.content.SharedPreferences
import collections.ListUtils
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedSection
import flipboard.model.MyListResult
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import app.math.RxUtils

object LocalLocationStore {
    private var locations: List<ValidSectionLink>? = null

    /**
     * -0x1 is -1, meaning no selection until the mapper sees an item with proximity rank 1.
     */
    private var currentSelectedIndex: Int = -0x1

    val selectedIndex: Int
        get() {
            return currentSelectedIndex
        }

    private object MyListMapper : Function<MyListResult, List<ValidSectionLink>> {

        fun toLocations(myListResult: MyListResult): List<ValidSectionLink> {
            val items: Iterable<FeedSection> = myListResult.items

            // The size is only a capacity hint, and the list still grows past it if needed.
            val sizeOrDefault: Int = ListUtils.sizeOrDefault(items, 10) // collectionSizeOrDefault
            val destination: ArrayList<ValidSectionLink> = ArrayList<ValidSectionLink>(sizeOrDefault)

            var index: Int = 0
            for (item: Any? in items) {
                // The index only turns negative after wrapping past Int.MAX_VALUE, so this check
                // fails only on overflow.
                if ((index < 0)) ListUtils.throwIndexOverflow()

                val feedSection: FeedSection = item as FeedSection
                val validSectionLink: ValidSectionLink = ValidSectionLink(
                    remoteId = feedSection.remoteid,
                    title = feedSection.title,
                    service = feedSection.service
                )
                // If several items have rank 1, the last one wins; ranks [2, 1, 1] leave the
                // selected index at 2.
                if (feedSection.proximityRank == 1) {
                    setSelectedIndex(index)
                }
                destination.add(validSectionLink)
                index = index + 1
            }

            // Set locations
            LocalLocationStore.setLocations(destination)

            return destination
        }

        override fun apply(o: MyListResult): List<ValidSectionLink> {
            return toLocations(o)
        }
    }

    /**
     * Searches the list for the saved remote id: with ids [a, b, c] and "b" saved, this returns 1,
     * and "z" gives -1.
     */
    fun findSelectedIndex(): Int {
        val prefs: SharedPreferences = SettingsPreferences.getSettingsPreferences()
        val savedRemoteId: String? = prefs.getString("flipboard_tv_local_location", null)
        if (savedRemoteId != null) {
            val list: List<ValidSectionLink>? = locations
            if (list != null) {
                var index: Int = 0
                val it: Iterator<*> = list.iterator()
                while (true) {
                    if (it.hasNext()) {
                        if ((it.next() as ValidSectionLink).remoteId != savedRemoteId) {
                            index = index + 1
                            continue
                        }
                    } else {
                        index = -1
                    }
                    break
                }
                return index
            }
        }
        return -1
    }

    fun loadLocations(): Observable<List<ValidSectionLink>> {
        // From memory
        val locations: List<ValidSectionLink>? = this.locations

        if (locations != null) {
            return Observable.just(locations)
        }

        // The fetch runs only when the cache is empty, and the map step fills the cache as a side
        // effect.
        val myList: Observable<MyListResult> = FlipboardManager.getInstance().getContentService().getApiClient().getThanksLists("local")

        return RxUtils.applySchedulers(myList).map(MyListMapper)
    }

    fun saveLocation(position: Int) {
        val list: List<ValidSectionLink>? = locations
        if (list != null) {
            // An out-of-range position makes List.get throw IndexOutOfBoundsException.
            val location: ValidSectionLink? = list.get(position)
            if (location != null) {
                // Editor.apply() writes to disk asynchronously and does not report failure.
                SettingsPreferences.getSettingsPreferences().edit().putString("flipboard_tv_local_location", location.remoteId).apply()
                return
            }
        }
    }

    /**
     * Passing null clears the cache, so the next loadLocations call fetches again.
     */
    @JvmStatic
    fun setLocations(list: List<ValidSectionLink>?) {
        locations = list
    }

    fun setSelectedIndex(c: Int) {
        currentSelectedIndex = c
    }
}
