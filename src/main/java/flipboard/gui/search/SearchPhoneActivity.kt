/*
 * Phone search screen. start puts an optional search term into the launch intent. onCreate reads
 * it back under the same "search_term" key and hands it to a SearchResultsView built for a
 * non-tablet layout. That view's root view becomes the content.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import flipboard.activities.FlipboardActivity

class SearchPhoneActivity : FlipboardActivity() {

    override fun getPageName() = "search"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        autoRotate = false

        // This is null when the activity is started without the extra, or when start is given a
        // null term.
        val initialSearch = intent.getStringExtra("search_term")

        val searchResultsView = SearchResultsView(context = this, initialSearch = initialSearch, isTablet = false, null)
        setContentView(searchResultsView.rootView)
    }

    companion object {
        @JvmStatic
        fun start(context: Context, searchTerm: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java).apply {
                putExtra("search_term", searchTerm)
            }
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }
    }
}
