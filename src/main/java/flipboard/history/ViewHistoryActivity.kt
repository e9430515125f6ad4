/*
 * Hosts the reading history screen and forwards its lifecycle to a ViewHistoryPresenter. The
 * presenter is built in onCreate around the history section and an activity-scoped
 * SectionsViewModel. Resume and pause switch the presenter active and inactive, and destroy
 * releases it before the activity is torn down.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.FlipboardActivity
import sections.SectionsViewModel

/**
 * The reading history: the articles the user opened, newest first, with a search over them and
 * a button that clears them (ViewHistoryPresenter). Opened from the profile page.
 */
class ViewHistoryActivity : FlipboardActivity() {
    private lateinit var presenter: ViewHistoryPresenter

    override fun getPageName() = "view_history"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A start without the extra is recorded as coming from unknown.
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown"
        val model = ViewModelProvider(this)[SectionsViewModel::class.java]
        val section = ViewHistoryHelper.getViewHistorySection(this)
        // Set before the presenter is built, so the model already names the history section when
        // the presenter receives it.
        model.currentSectionId = section.remoteId
        presenter = ViewHistoryPresenter(this, section, model, navFrom)
        // The presenter's view is attached before presenter.onCreate runs with the saved state.
        setContentView(presenter.contentView)
        presenter.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        presenter.setActive(true, true)
    }

    override fun onPause() {
        presenter.setActive(false, true)
        super.onPause()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_NAV_FROM = "extra_nav_from"

        @JvmStatic
        fun start(context: Context, navFrom: String) {
            context.startActivity(Intent(context, ViewHistoryActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom))
        }
    }
}
