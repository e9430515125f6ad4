/*
 * Hosts one of several account screens in a single activity. The intent's integer extra picks a
 * Presenter implementation, whose hasToolbar, title and isFullscreen decide the layout, toolbar
 * title and rotation, and whose view is added to the fragment container. Callers build the intent
 * through the companion's createIntent or launch helpers. An unknown or missing type is logged,
 * and the activity finishes without content.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.ads2.CrashReporter
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar

class GenericActivity : FlipboardActivity() {
    private var presenter: Presenter? = null

    /**
     * Falls back to a fixed name when presenter is still null (before onCreate assigns it, or
     * after an invalid type) or when the presenter's pageName is null.
     */
    override fun getPageName(): String = presenter?.pageName ?: "unknown_generic"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields -1, which matches no type and takes the else branch.
        val presenterType = intent.getIntExtra(EXTRA_TYPE, -1)
        val newPresenter = when (presenterType) {
            TYPE_CHANGE_EMAIL -> ChangeEmailController(this)
            TYPE_UPDATE_PASSWORD -> UpdatePasswordView(this)
            else -> {
                CrashReporter.logException(IllegalArgumentException("Invalid presenter type for GenericActivity"))
                finish()
                // Returning here skips the layout setup, so presenter stays null.
                return
            }
        }
        presenter = newPresenter
        if (newPresenter.hasToolbar()) {
            setContentView(R.layout.fragment_container_with_toolbar_background_default)
            val toolbar = findViewById(R.id.toolbar) as FLToolbar
            setupToolbar(toolbar)
            val title = newPresenter.title
            // A null or blank title leaves the toolbar's existing title unchanged.
            if (!title.isNullOrBlank()) {
                toolbar.setTitle(title)
            }
        } else {
            setContentView(R.layout.fragment_container)
        }
        autoRotate = newPresenter.isFullscreen
        val container = findViewById(R.id.fragment_container) as ViewGroup
        container.addView(newPresenter.view)
    }

    interface Presenter {
        val view: View
        fun hasToolbar(): Boolean = true
        val title: String
        val pageName: String?
        val isFullscreen: Boolean
            get() = true
    }

    companion object {
        const val EXTRA_TYPE = "extra_type"

        const val TYPE_CHANGE_EMAIL = 1

        const val TYPE_UPDATE_PASSWORD = 0

        fun createIntent(context: Context, type: Int): Intent {
            return Intent(context, GenericActivity::class.java).apply {
                putExtra(EXTRA_TYPE, type)
            }
        }

        fun launch(context: Context, type: Int) {
            context.startActivity(createIntent(context, type))
        }

        /** Opens the account screen of [type] (change e-mail or update password). */
        fun startAccountAction(context: Context, type: Int) = launch(context, type)
    }
}
