/*
 * Builds the list of magazines a user can pick from. It merges the two supplied lists, optionally
 * drops the origin section, filters by the search text and sorts by the chosen sort type. Each
 * change of setup, search or sort reruns that pipeline on a background coroutine and publishes the
 * result to magazinesFlow. The sort type's ordinal is saved in user preferences and read back when
 * the view model is next created.
 */
package app.flip.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Magazine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import preferences.PrefKey
import preferences.UserSharedPreferences

class MagazinePickerViewModel(
    private val myMagazinesLambda: () -> List<Magazine>,
    private val contributorMagazinesLambda: () -> List<Magazine>,
    private val userSharedPreferences: UserSharedPreferences,
) : ViewModel() {

    /**
     * Declaration order matters: the ordinal is what is stored in and restored from preferences,
     * so reordering entries changes which sort a saved value selects.
     */
    enum class MagazineSortType {
        MY_ORDER,
        MOST_RECENT,
        A_TO_Z,
        Z_TO_A,
    }

    var selectedMagazine: Magazine? = null
        private set
    private var originSectionId: String? = null
    private var allowFlipIntoOriginSection: Boolean = true

    val magazinesFlow = MutableStateFlow<List<Magazine>>(emptyList())

    private var searchQuery by mutableStateOf("")

    /**
     * With no saved value the index is 0, which is MY_ORDER.
     */
    var sortType by mutableStateOf(MagazineSortType.entries[userSharedPreferences.getInt(PrefKey.create_flip_magazine_sort_type, 0)])

    private fun processMagazineLists(search: String) {
        viewModelScope.launch(Dispatchers.Default) {
            var magazinesList = myMagazinesLambda() + contributorMagazinesLambda()

            // For example, with originSectionId "abc" and the flag false, a magazine whose
            // remoteid is "abc" is removed; with the flag true nothing is removed.
            if (!allowFlipIntoOriginSection) {
                magazinesList = magazinesList.filterNot { it.remoteid == originSectionId }
            }

            // A case-insensitive substring test, so "tech" matches "My Tech Picks".
            if (search.isNotEmpty()) {
                magazinesList = magazinesList.filter { it.title.contains(search, ignoreCase = true) }
            }

            magazinesFlow.emit(sortMagazines(magazinesList, sortType))
        }
    }

    private fun sortMagazines(list: List<Magazine>, magazineSortType: MagazineSortType): List<Magazine> {
        return when (magazineSortType) {
            MagazineSortType.MOST_RECENT -> {
                sortByRecent(list)
            }
            MagazineSortType.A_TO_Z -> {
                sortByTitle(list)
            }
            MagazineSortType.Z_TO_A -> {
                sortByTitleDescending(list)
            }
            // Keeps the merged order: own magazines first, then contributor ones.
            MagazineSortType.MY_ORDER -> {
                list
            }
        }
    }

    private fun sortByTitle(list: List<Magazine>): List<Magazine> {
        return list.sortedWith(TitleComparator())
    }

    private fun sortByRecent(list: List<Magazine>): List<Magazine> {
        return list.sortedWith(DateComparator())
    }

    private fun sortByTitleDescending(list: List<Magazine>): List<Magazine> {
        return list.sortedWith(ReverseTitleComparator())
    }

    private class TitleComparator : Comparator<Magazine> {
        override fun compare(first: Magazine, second: Magazine) = compareValues(first.title, second.title)
    }

    /**
     * Sorts newest first by comparing second against first; a magazine whose last-posted time is 0
     * or less falls back to its creation time, so A posted at 200 and B with lastPosted 0 created
     * at 300 give B before A.
     */
    private class DateComparator : Comparator<Magazine> {
        override fun compare(first: Magazine, second: Magazine): Int {
            val date2 = if (second.magazineDateLastPosted > 0) {
                second.magazineDateLastPosted
            } else {
                second.magazineDateCreated
            }

            val date1 = if (first.magazineDateLastPosted > 0) {
                first.magazineDateLastPosted
            } else {
                first.magazineDateCreated
            }

            return compareValues(date2, date1)
        }
    }

    private class ReverseTitleComparator : Comparator<Magazine> {
        override fun compare(first: Magazine, second: Magazine) = compareValues(second.title, first.title)
    }

    fun refresh() {
        processMagazineLists(searchQuery)
    }

    /**
     * Stores the origin settings before rebuilding, so the first emitted list already honours
     * them.
     */
    fun initialize(preselectedMagazineId: String?, originSectionId: String?, allowFlipIntoOriginSection: Boolean) {
        this.originSectionId = originSectionId
        this.allowFlipIntoOriginSection = allowFlipIntoOriginSection
        processMagazineLists(searchQuery)

        // The lookup uses the unfiltered lists, so a preselected magazine is found even when
        // search or origin filtering would hide it.
        if (preselectedMagazineId != null) {
            selectedMagazine = findMagazineById(preselectedMagazineId)
        }
    }

    fun onSortTypeChanged(newMagazineSortType: MagazineSortType) {
        sortType = newMagazineSortType
        processMagazineLists(searchQuery)
        // Saves the ordinal that the sortType initializer reads back.
        userSharedPreferences.setInt(PrefKey.create_flip_magazine_sort_type, sortType.ordinal)
    }

    fun onSearchChanged(search: String) {
        // Trimmed, so a query of only spaces acts as no search.
        searchQuery = search.trim()
        processMagazineLists(searchQuery)
    }

    // Names the item flip presenter uses.

    val magazines: MutableStateFlow<List<Magazine>> get() = magazinesFlow

    fun refreshMagazines() = refresh()

    fun findMagazine(remoteId: String): Magazine? = findMagazineById(remoteId)

    fun setup(preselectedMagazineId: String?, originSectionId: String?, allowFlipIntoOriginSection: Boolean) =
        initialize(preselectedMagazineId, originSectionId, allowFlipIntoOriginSection)

    /**
     * Returns the first match in own-then-contributor order, or null when no remoteid matches.
     */
    fun findMagazineById(remoteId: String): Magazine? {
        val magazines = myMagazinesLambda() + contributorMagazinesLambda()
        return magazines.find { it.remoteid == remoteId }
    }
}
