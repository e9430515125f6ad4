/*
 * Holds an optional search term from create and passes it to SearchPhoneActivity.start when open
 * is called. The constructor is private, so create is the only way to get an instance.
 */
package flipboard.home

import android.content.Context
import flipboard.gui.search.SearchPhoneActivity

/** Opens the search screen, with [searchTerm] already searched for when there is one. */
class SearchLauncher private constructor(private val searchTerm: String?) {

    fun open(context: Context, navFrom: String) {
        SearchPhoneActivity.start(context, searchTerm)
    }

    companion object {
        @JvmStatic
        fun create(searchTerm: String?): SearchLauncher = SearchLauncher(searchTerm)
    }
}
