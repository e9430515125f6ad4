/*
 * Hosts one Compose screen chosen by a PresenterType read from the launching intent. onCreate
 * builds the matching presenter and finishes at once if none could be built. Otherwise it hooks
 * the presenter's lifecycle observer, plays its enter animation and sets its Compose content. The
 * stored presenter is used again by finish for the exit animation, and the stored observer by
 * onDestroy, which removes that same instance.
 */
package com.flipboard.composeBridge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.lifecycle.DefaultLifecycleObserver
import commentary.CommentaryPresenter
import customfeed.CustomFeedPresenter
import customfeed.CustomFeedTuningPresenter
import flipboard.service.FlipboardManager
import app.flip.compose.ItemFlipPresenter
import javax.inject.Inject
import app.di.ActivityComponent
import app.magazine.CreateMagazinePresenter
import app.rx.hideWithDisposable
import flipboard.activities.FlipboardActivity as ContextItem

open class ComposeBridgeActivity : ContextItem() {

    @Inject
    lateinit var flipboardManager: FlipboardManager

    init {
        // This screen's own fields are injected once its context is there, as each *Base activity
        // registers the injection of its own.
        addOnContextAvailableListener { (generatedComponent() as ActivityComponent).inject(this) }
    }

    private lateinit var presenterType: PresenterType
    private var presenter: ComposeBridgePresenter? = null
    private var lifecycleObserver: DefaultLifecycleObserver? = null

    /**
     * Subclasses may pick the type another way. The default getter turns a missing extra into -1,
     * which getOrNull maps to null, so requireNotNull throws IllegalArgumentException; it throws
     * the same way for any ordinal outside 0..4.
     */
    protected open fun parsePresenterType(intent: Intent): PresenterType = intent.presenterTypeExtra

    override fun getScreenName(): String = "compose_bridge_${presenterType.name.lowercase()}"

    override fun finish() {
        super.finish()
        // This runs after super.finish so the overridden animation applies to this activity's
        // exit. The presenter is still null when onCreate finishes early, so no exit transition
        // plays then.
        presenter?.transitionOut(this, flipboardManager.isTabletMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before getScreenName is read, because that method throws while the
        // lateinit presenterType is uninitialized.
        presenterType = parsePresenterType(intent)
        val presenter: ComposeBridgePresenter? = when (presenterType) {
            PresenterType.Commentary -> CommentaryPresenter.create(this, intent)
            PresenterType.CustomFeeds -> CustomFeedPresenter.create(this, intent)
            PresenterType.CustomFeedsTuning -> CustomFeedTuningPresenter.fromIntent(this, intent)
            PresenterType.ItemFlip -> ItemFlipPresenter.create(this, intent)
            PresenterType.MagazineCreateOrEdit -> CreateMagazinePresenter.create(this, intent)
        }

        // A factory that returns null ends the screen before any observer or content is set.
        if (presenter == null) {
            finish()
            return
        }

        this.presenter = presenter
        // The observer returned here is kept, so onDestroy removes the same instance.
        lifecycleObserver = presenter.initialize()?.also { lifecycle.addObserver(it) }
        presenter.transitionIn(this, flipboardManager.isTabletMode)

        setContent {
            presenter.Compose()
        }
        if (presenter.showsContentView()) {
            hideWithDisposable(this, contentView)
        }
    }

    override fun onDestroy() {
        lifecycleObserver?.let { lifecycle.removeObserver(it) }
        super.onDestroy()
    }

    companion object {
        // The presenter type travels in the intent as its ordinal.
        private var Intent.presenterTypeExtra: PresenterType
            get() = requireNotNull(PresenterType.entries.getOrNull(getIntExtra("extra_presenter_type", -1)))
            set(value) {
                putExtra("extra_presenter_type", value.ordinal)
            }

        /**
         * The intent always targets ComposeBridgeActivity itself; for example,
         * PresenterType.ItemFlip is stored as ordinal 3.
         */
        fun createIntent(context: Context, presenterType: PresenterType): Intent {
            return Intent(context, ComposeBridgeActivity::class.java).apply {
                presenterTypeExtra = presenterType
            }
        }
    }
}
