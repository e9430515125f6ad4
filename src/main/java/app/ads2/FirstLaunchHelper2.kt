/*
 * Runs the first-launch flow. start checks the network, shows a blocking dialog and moves to a
 * background thread, where the picked and default sections are added to the user. It then starts
 * an update of the cover story and the first two sections. A FirstLaunchObserver watches that
 * update and, on the main thread, either opens TabletTocActivity in a fresh task or shows a retry
 * dialog. inProgress and isPendingFinish are shared module-level flags: applyFirstLaunchSections
 * clears isPendingFinish at the start of each run, and showTabletToc sets it so its one-time
 * cleanup runs once per run.
 */
package app.ads2

import android.content.DialogInterface
import android.content.Intent
import dialog.AlertDialogBuilder
import app.math.Observer
import onboarding.OnboardingManager
import dialog.ActionSheetBuilder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.SettingsPreferences
import kotlin.math.min

object FirstLaunchHelper2 {
    /**
     * While true, showTabletToc skips its one-time cleanup; showTabletToc always sets it back to
     * false at its end.
     */
    private var inProgress = false
    /**
     * True once showTabletToc has done its cleanup for the current run; applyFirstLaunchSections
     * resets it before each run.
     */
    @JvmStatic
    var isPendingFinish = false

    /**
     * Watches the section update started by enterFeed; error and finished keep their values across
     * events for this one instance.
     */
    private class FirstLaunchObserver(private val activity: FlipboardActivity) :
        Observer<Section, Section.UpdateType, Any?> {
        private var error: Exception? = null
        private var finished = false
        private var dialogShown = false
        /**
         * The activity is finished before TabletTocActivity starts with NEW_TASK and CLEAR_TASK,
         * so the first-launch screens leave the back stack.
         */
        private fun showTabletToc(observer: FirstLaunchObserver) {
            FlipboardManager.instance.markFirstLaunchDone()
            val intent = TabletTocActivity.createIntent(
                observer.activity, "firstlaunch", TabletTocActivity.Mode.OPEN_TILES_PAGE
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            observer.activity.finish()
            observer.activity.startActivity(intent)
            // The flag set here keeps a second call in the same run from tracking activation and
            // clearing firstRunSections again.
            if (!inProgress && !isPendingFinish) {
                isPendingFinish = true
                SignInManager.trackActivated("firstlaunch")
                FlipboardManager.instance.sessionFlag = false
                FlipboardManager.instance.firstRunSections.clear()
                SettingsPreferences.settingsPreferences.edit()
                    .remove("key_playstore_flipit_redirect").apply()
            }

            inProgress = false
        }

        /**
         * OK has a null listener so it only closes the dialog; Help opens the FAQ through
         * HelpshiftHelper.
         */
        private fun showRetryDialog(observer: FirstLaunchObserver) {
            val builder = AlertDialogBuilder(observer.activity)
            builder.setTitleRes(R.string.first_launch_failed_title)
            builder.setMessageRes(R.string.please_try_again_later)
            builder.setPositiveButton(R.string.ok_button, null)
            builder.setNeutralButton(
                R.string.help_button
            ) { di: DialogInterface?, i: Int -> HelpshiftHelper.showFaq(observer.activity) }
            observer.activity.showDialog(builder)
        }

        override fun onEvent(
            observable: Section, msg: Section.UpdateType,
            arg: Any?
        ) {
            when (msg) {
                Section.UpdateType.IN_PROGRESS -> {
                    // arg is true while the update is running, and those events are ignored; only
                    // the false event that ends it goes on.
                    if (arg as Boolean) {
                        return
                    }
                    // update finished
                    observable.removeObserver(this)

                    // are we successful?
                    if (!finished) {
                        // Once finished is true, later completion events do nothing, so the tablet
                        // table of contents is posted at most once per observer; a false result
                        // lets a later completion event check again.
                        finished = observable.isFinished()

                        // if dialog is created, we are handling the error on that listener
                        if (!dialogShown) {
                            if (finished) {
                                // Both outcomes touch the activity's UI, so they are posted to the
                                // main thread.
                                FlipboardManager.instance.postOnMainThread { showTabletToc(this) }
                            } else {
                                FlipboardManager.instance.postOnMainThread { showRetryDialog(this) }
                            }
                        }
                    }
                }

                // Keeps only the first exception reported; later ones are dropped.
                Section.UpdateType.EXCEPTION -> if (error == null) {
                    error = arg as Exception
                }

                else -> {}
            }
        }
    }

    private fun applyFirstLaunchSections(
        activity: FlipboardActivity,
        configFirst: ConfigFirstLaunch?, contentDiscoveryOptionsLocal: Set<FirstRunSection>
    ) {
        // Cleared at the start of each run so showTabletToc can do its cleanup again.
        isPendingFinish = false

        // start with the sections the user picked
        val sections: MutableList<FirstRunSection> = ArrayList(contentDiscoveryOptionsLocal)

        // add default sections
        val defaults =
            if (!FlipboardManager.instance.isTabletMode && configFirst?.TopicPickerDefaultSections != null) configFirst.TopicPickerDefaultSections else if (configFirst != null) configFirst.DefaultSections
            ?: emptyList() else emptyList()
        // On phones the topic picker defaults are used when set, otherwise DefaultSections, or
        // none without a config. i starts at 2, so defaults with a config service go after the
        // first two picked sections and keep their order, and min keeps the index in range when
        // fewer were picked. Example: picked [A, B, C] and defaults [X with a service, Y without,
        // Z with] give [A, B, X, Z, C, Y].
        var i = 2
        for (defaultSection in defaults) {

            // sections with a config service go near the top, the rest at the tail of the list
            if (FlipboardManager.instance.hasConfigService(defaultSection.remoteid)) {
                sections.add(min(i, sections.size), defaultSection)
                i += 1
            } else {
                sections.add(defaultSection)
            }
        }
        val sectionsToAdd: MutableList<Section> = ArrayList()
        for (config in sections) {
            // Only sections without a config service become new Section objects, so the defaults
            // placed by index above are not in sectionsToAdd.
            if (!FlipboardManager.instance.hasConfigService(config.remoteid)) {
                sectionsToAdd.add(Section(config, config.title))
            }
        }
        var idx = 0
        for (sectionToAdd in sectionsToAdd) {
            // True only for the final section, passed as the third argument of
            // addSectionWithDefaults.
            val lastToAdd = idx == sectionsToAdd.size - 1
            FlipboardManager.instance.user.addSectionWithDefaults(
                sectionToAdd, true, lastToAdd,
                "firstlaunch", null, null
            )
            ++idx
        }
        // The feed is entered with the user's full section list, not just the sections added here.
        val selectedSections = FlipboardManager.instance.user.sections
        enterFeed(activity, selectedSections)
    }

    private fun enterFeed(activity: FlipboardActivity, selectedSections: List<Section>) {
        // mark the selected sections
        for (section in selectedSections) {
            section.isSelected = true
        }

        // refresh the cover stories
        FlipboardManager.instance.user.refreshCoverStoriesNow()

        // update the cover story and the first selected sections
        val sections: MutableList<Section> = ArrayList(3)

        // add cover story and top sections
        sections.add(FlipboardManager.instance.user.coverStory)
        // take(2) copes with fewer than two sections, so the list holds the cover story plus at
        // most two sections.
        sections.addAll(selectedSections.take(2))

        // kick off an update and observe its result
        SectionUpdater.update(
            sections, true, false, -1, selectedSections.map { it.remoteId },
            emptyMap(), FirstLaunchObserver(activity)
        )
    }

    /**
     * Runs on the background thread
     */
    private fun setupAndEnter(activity: FlipboardActivity) {
        applyFirstLaunchSections(
            activity,
            OnboardingManager.getFirstLaunchConfig(),
            FlipboardManager.instance.firstRunSections
        )
    }

    /**
     * Run the first launch flow.
     */
    @JvmStatic
    fun start(flipboardActivity: FlipboardActivity) {
        // guard against running the flow with no network
        if (!FlipboardManager.instance.networkManager.isOnline) {
            // When offline, an action sheet explains the failure and the flow stops before any
            // flag or preference changes.
            val errorDialog = ActionSheetBuilder()
            errorDialog.setTitleRes(R.string.first_launch_failed_title)
            errorDialog.setMessage(flipboardActivity.getString(R.string.fl_account_login_failed_offline_message))
            errorDialog.setPositiveButtonRes(R.string.ok_button)
            errorDialog.show(flipboardActivity.supportFragmentManager, "error")
            return
        }
        flipboardActivity.getBlockingDialogBuilder().setMessageRes(R.string.building_your_flipboard).show()

        // mark this as fresh user
        SettingsPreferences.settingsPreferences.edit().putBoolean("fresh_user", true).apply()
        // fresh_user is saved before the background work starts, so it stays set even if the
        // update later fails.
        FlipboardManager.instance.postOnBackground { setupAndEnter(flipboardActivity) }
    }

    /**
     * Set from outside this object; while true, showTabletToc skips its cleanup.
     */
    fun setInProgress(b: Boolean) {
        inProgress = b
    }

    fun isInProgress(): Boolean {
        return inProgress
    }
}
