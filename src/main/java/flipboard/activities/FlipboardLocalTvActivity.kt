/*
 * Shows a local TV section for a location the user picks from a spinner. Locations load on an IO
 * thread; once they arrive, the stored choice picks the spinner position, the follow button and a
 * SectionPage are built for that location, and the page's view is added to the layout. Lifecycle
 * callbacks are forwarded to the page, with flags covering a resume that comes before loading ends
 * and a restart after a stop. Choosing another location saves it and launches a new instance,
 * which then finishes the older ones.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import app.math.observeMain
import app.math.subscribeOnIo as subscribeIo
import app.feed.packages.SectionPage
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.ItemSelectedListener
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads2.LocalLocationStore
import app.rx.ApiSubscriber
import app.feed.text.UiUtils

class FlipboardLocalTvActivity : FlipboardLocalTvActivityBase() {
    /**
     * Stays null until the locations arrive, and also when there is no location at the chosen
     * index, so getFeedItems returns null in that time.
     */
    private var sectionView: SectionPage? = null
    /**
     * Records an onResume that happened before the page existed, so the page is activated as soon
     * as it is built; onPause clears it so a load finishing while paused does not activate the
     * page.
     */
    private var resumePending = false
    /**
     * Set in onStop and consumed in the next onStart, which tells the page it was in the
     * background.
     */
    private var wasStopped = false
    private var currentSection: Section? = null

    private val contentView: ViewGroup by bindView(R.id.local_tv_main)

    private val loadingView: ProgressBar by bindView(R.id.local_tv_loading)

    private val spinner: Spinner by bindView(R.id.local_tv_location_spinner)

    private val locationSelectorContainer: View by bindView(R.id.local_tv_location_selector_container)

    private val backButton: View by bindView(R.id.local_tv_back_button)

    private val followButton: FollowButton by bindView(R.id.local_tv_follow_button)

    private val viewModel: SectionViewModel by lazy {
        ViewModelProvider(this).get(SectionViewModel::class.java)
    }

    override fun getFeedItems(): List<FeedItem>? {
        return sectionView?.feedItems
    }

    override fun getPageName(): String {
        return "section"
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.local_tv)

        val progressDrawable = loadingView.indeterminateDrawable
        UiUtils.tintDrawable(progressDrawable, UiUtils.getColorRes(this, R.color.brand_red))

        backButton.setOnClickListener { finish() }

        viewModel.setSource("flipboard_tv_home")
        LocalLocationStore.loadLocations()
            .subscribeIo()
            .observeMain()
            .doOnNext { sections ->
                loadingView.visibility = View.GONE
                // findSelectedIndex wins when it is not -1, then selectedIndex, then 0. For
                // example, -1 and 2 give 2, and -1 and -1 give 0.
                val idx = when {
                    LocalLocationStore.findSelectedIndex() > -1 -> LocalLocationStore.findSelectedIndex()
                    LocalLocationStore.selectedIndex > -1 -> LocalLocationStore.selectedIndex
                    else -> 0
                }

                // Entries are the titles in the order of sections, so a spinner position is also
                // an index into sections, which the listener's saveLocation relies on.
                spinner.adapter = ArrayAdapter(
                    this@FlipboardLocalTvActivity,
                    R.layout.tv_location_spinner_item,
                    sections.map { it.title }
                ).apply {
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                }
                spinner.setSelection(idx)
                // The listener is given idx so that the callback the spinner makes for this
                // initial selection does not trigger a relaunch.
                spinner.onItemSelectedListener =
                    LocationItemSelectedListener(idx, this@FlipboardLocalTvActivity)

                locationSelectorContainer.visibility = View.VISIBLE
                // getOrNull gives null for an empty list or an index past its end; then no page or
                // follow section is set up, though the selector is still shown.
                val location = sections.getOrNull(idx)
                if (location != null) {
                    val section = FlipboardManager.instance.user.getSectionById(location.remoteId, null, location.title, location.service, location.imageUrl, false)
                    followButton.setSection(section)
                    followButton.setFollowingCentered(true)
                    followButton.from = "flipboard_tv_home"
                    val sectionPage = SectionPage(
                        this@FlipboardLocalTvActivity, viewModel,
                        section, "flipboard_tv_home", false, false, hideActionBar = true
                    ).apply {
                        // The page receives the activity's saved state bundle, so it can restore
                        // from it just as the activity does.
                        onCreate(b)
                    }
                    this@FlipboardLocalTvActivity.contentView.addView(sectionPage.contentView)

                    if (resumePending) {
                        resumePending = false
                        sectionPage.setActive(true, true)
                    }
                    sectionView = sectionPage
                    currentSection = section
                }
            }
            .doOnError {
                // On failure only the progress bar is hidden; the location selector is not made
                // visible.
                loadingView.visibility = View.GONE
            }
            .subscribe(ApiSubscriber())
    }

    override fun onDestroy() {
        // The page is torn down before the activity's own onDestroy runs.
        sectionView?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The section shown is marked read only when it was actually built.
        currentSection?.let { FlipboardManager.instance.markItemRead(it, null) }
    }

    override fun onPause() {
        super.onPause()
        resumePending = false
        sectionView?.setActive(false, true)
    }

    override fun onResume() {
        super.onResume()
        // Before the load finishes there is no page to activate, so the request is stored in
        // resumePending.
        if (sectionView == null) {
            resumePending = true
        } else {
            sectionView?.setActive(true, true)
        }
    }

    override fun onStart() {
        super.onStart()
        val intent = intent
        // After 300 ms, every other open instance of this activity is finished, so after a
        // location switch only the newly launched one remains.
        if (UiUtils.consumeBooleanExtra(intent, EXTRA_SHOULD_FINISH_OTHER_SECTION_ACTIVITIES, false)) {
            FlipboardManager.instance.postDelayedAction(300) {
                FlipboardActivity.forEachOfType(FlipboardLocalTvActivity::class.java) {
                    if (it !== this) {
                        it.finish()
                    }
                }
            }
        }
        if (wasStopped) {
            sectionView?.markBackground()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    /**
     * Relaunches the activity when the user picks a location other than the one it was built with.
     */
    private class LocationItemSelectedListener(
        private val initialPosition: Int,
        private val activity: FlipboardLocalTvActivity
    ) : ItemSelectedListener() {
        override fun onItemSelected(
            parent: AdapterView<*>,
            view: View,
            position: Int,
            id: Long
        ) {
            // With initialPosition 2, picking 2 again does nothing, while picking 3 saves 3 and
            // launches a new instance.
            if (position != initialPosition) {
                LocalLocationStore.saveLocation(position)
                launch(activity, true)
            }
        }
    }

    companion object {
        const val EXTRA_SHOULD_FINISH_OTHER_SECTION_ACTIVITIES = "should_finish_other_section_activities"

        /**
         * Always asks the new instance to finish the others. When switchingLocation is true, the
         * transition animation is turned off so the swap looks like it happens in place.
         */
        fun launch(activity: Activity, switchingLocation: Boolean = false) {
            val intent = Intent(activity, FlipboardLocalTvActivity::class.java)
            intent.putExtra(EXTRA_SHOULD_FINISH_OTHER_SECTION_ACTIVITIES, true)
            activity.startActivity(intent)
            if (switchingLocation) {
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
