/*
 * Drives a home-screen widget that shows one feed item at a time from a section chosen per widget,
 * with previous and next buttons that step through the items. Broadcasts arrive in onReceive or
 * onUpdate, which map them to a WidgetAction. For each widget id, loadAndUpdate fetches that
 * widget's section off the main thread and hands it to updateWidget on the main thread.
 * updateWidget picks a sample, loading or item layout sized by getWidgetSize, stores the shown
 * item id in shared preferences under the widget id, and wires click intents. It pushes the views
 * before an uncached image fetch and again when the fetch ends, and onDeleted removes the
 * per-widget preference keys.
 */
package flipboard.widget

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.ads2.CrashReporter
import app.ads2.Navigation
import app.ads2.VideoIntentFactory
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.section.FeedItemAttribution
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog
import flipboard.util.ImageLoader
import app.rx.ApiSubscriber
import app.rx.MaybeObserverAdapter
import app.math.DisplayUtils
import app.math.PendingIntentFlags
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale

/**
 * Abstract, so concrete widget classes extend it; intents built with javaClass send taps back to
 * whichever subclass is running.
 */
abstract class FlipboardWidgetProvider : AppWidgetProvider() {

    /**
     * Size bucket of a widget; value is the string passed as EXTRA_WIDGET_SIZE in launch intents.
     */
    private enum class WidgetSize(val value: String) {
        Small("small"),
        Medium("medium"),
        Large("large")
    }

    /**
     * Size bucket plus the width and height read from the widget options, both -1 when the options
     * bundle is null.
     */
    private class WidgetSizeInfo(val size: WidgetSize, val width: Int, val height: Int)

    /**
     * keyValue is used as the Intent action of broadcasts; onReceive maps an action back to its
     * constant, and any unknown action becomes ACTION_WIDGET_DEFAULT.
     */
    enum class WidgetAction(val keyValue: String) {
        ACTION_NEXT_ITEM("action_next_item"),
        ACTION_PREVIOUS_ITEM("action_previous_item"),
        ACTION_WIDGET_REFRESH("action_widget_refresh"),
        ACTION_WIDGET_LOADING("action_widget_loading"),
        ACTION_WIDGET_DEFAULT("action_widget_default")
    }

    /**
     * Builds the layout shown while content loads, chosen by size bucket; tapping the logo opens
     * LaunchActivity tagged with the widget id, the size and the logo source.
     */
    private fun createLoadingViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val sizeInfo: WidgetSizeInfo = getWidgetSize(context, appWidgetManager, appWidgetId)
        val launchActivityIntent = LaunchActivity.createIntent(context, "widget")
        launchActivityIntent.putExtra("appWidgetIds", intArrayOf(appWidgetId))
        launchActivityIntent.putExtra("launch_from", "widget")
        launchActivityIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, sizeInfo.size.value)
        launchActivityIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SOURCE, "logo")

        val layoutId = when (sizeInfo.size) {
            WidgetSize.Medium -> R.layout.appwidget_loading_medium
            WidgetSize.Large -> R.layout.appwidget_loading_large
            WidgetSize.Small -> R.layout.appwidget_loading_small
        }

        val loadingViews = RemoteViews(context.packageName, layoutId)
        // The widget id is the request code, so each widget keeps its own PendingIntent; with
        // FLAG_UPDATE_CURRENT, a shared code would overwrite the extras of another widget's
        // intent.
        loadingViews.setOnClickPendingIntent(R.id.appwidget_loading_logo, PendingIntent.getActivity(context, appWidgetId, launchActivityIntent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))

        return loadingViews
    }

    /**
     * Builds the sample layout for logged-out or first-launch users; both the body and the
     * call-to-action open LaunchActivity with source sample.
     */
    private fun createSampleViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val sizeInfo: WidgetSizeInfo = getWidgetSize(context, appWidgetManager, appWidgetId)
        val sampleIntent = Intent(context, LaunchActivity::class.java)
        sampleIntent.putExtra("appWidgetIds", intArrayOf(appWidgetId))
        sampleIntent.putExtra("launch_from", "widget")
        sampleIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, sizeInfo.size.value)
        sampleIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SOURCE, "sample")

        var layoutId = R.layout.appwidget_sample_medium
        when(sizeInfo.size) {
            WidgetSize.Large -> layoutId = R.layout.appwidget_sample_large
            WidgetSize.Small -> layoutId = R.layout.appwidget_sample_small
            else -> {}
        }

        val sampleViews = RemoteViews(context.packageName, layoutId)
        val sampleIntentPending = PendingIntent.getActivity(context, appWidgetId, sampleIntent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
        sampleViews.setOnClickPendingIntent(R.id.appwidget_sample, sampleIntentPending)
        sampleViews.setOnClickPendingIntent(R.id.appwidget_sample_cta, sampleIntentPending)

        // Text sizes grow with height in integer steps, and only when the options gave a height.
        // Medium or large at height 280: (280 - 170) / 55 = 2, so title 22 and subtitle 14. Small
        // at height 110: (110 - 80) / 15 = 2, so title 15 and subtitle 11. Below the base the step
        // turns negative, e.g. medium at 100 gives -1 and title 19.
        if (sizeInfo.height > 0) {
            var titleTextSize: Float
            var subtitleTextSize: Float

            when(sizeInfo.size) {
                WidgetSize.Large, WidgetSize.Medium -> {
                    val spWidth = (sizeInfo.height - 170) / 55
                    titleTextSize = spWidth + 20f
                    subtitleTextSize = spWidth + 12f
                    sampleViews.setTextViewTextSize(R.id.appwidget_sample_title, TypedValue.COMPLEX_UNIT_DIP, titleTextSize)
                    sampleViews.setTextViewTextSize(R.id.appwidget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, subtitleTextSize)
                }
                else -> {
                    val spWidth = (sizeInfo.height - 80) / 15
                    titleTextSize = spWidth + 13f
                    subtitleTextSize = spWidth + 9f
                    sampleViews.setTextViewTextSize(R.id.appwidget_sample_title, TypedValue.COMPLEX_UNIT_DIP, titleTextSize)
                    sampleViews.setTextViewTextSize(R.id.appwidget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, subtitleTextSize)
                }
            }
        }

        return sampleViews
    }

    /**
     * Returns the [FeedItem] to show and stores its id.
     */
    private fun pickWidgetItem(widgetSection: FlipboardWidgetSection, appWidgetId: Int, direction: Int): FeedItem? {
        widgetSection.section.resetSection()
        // The stored id under the key "<widgetId>ItemId" marks the item on screen; an empty
        // string, as written on refresh, means none.
        val currentItemId: String? = FlipboardWidgetManager.preferences.getString("${appWidgetId}ItemId", "")
        // Items are loaded only when the list is empty, so an already loaded list is reused across
        // taps.
        if (widgetSection.primaryWidgetItems.isEmpty()) {
            widgetSection.loadPrimaryItems()
        }
        val primaryItems = widgetSection.primaryWidgetItems

        if (primaryItems.isEmpty()) {
            val logger = FlipboardWidgetManager.instance.logger
            if (logger.isEnabled) Log.e(
                if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                "flattenItems is empty."
            )
            // Returns null without touching the stored id, so a later tap starts again from the
            // same id.
            return null
        }

        // An id no longer in the list also gives -1 from indexOfFirst, so a stale id falls back to
        // the first item.
        val currentWidgetItemIndex: Int = if (currentItemId == "") -1 else primaryItems.indexOfFirst { it.id == currentItemId }

        // Without a known current item the first one is shown, otherwise move by the direction and wrap around
        val newItemIndex = if (currentWidgetItemIndex != -1) currentWidgetItemIndex + direction else 0
        // With 5 items, index 4 and direction 1 give 5, which equals the count, so the first item
        // is shown; index 0 and direction -1 give -1, so the last is shown. Direction 0 keeps the
        // current item.
        val newItem = when {
            newItemIndex < 0 -> primaryItems.last()
            newItemIndex == primaryItems.count() -> primaryItems.first()
            else -> primaryItems[newItemIndex]
        }

        // apply updates the in-memory preferences at once and writes to disk later; the next tap
        // reads this id back as the current item.
        FlipboardWidgetManager.preferences.edit().putString("${appWidgetId}ItemId", newItem.id).apply()

        return newItem
    }

    /**
     * Lists up to four distinct author names of the primary items, one per line. With six distinct
     * authors, joinToString writes the first four and then the and-more string as a fifth line;
     * with four or fewer no suffix is added. Returns an empty string when there are no items.
     */
    private fun buildPlusListText(widgetSection: FlipboardWidgetSection, context: Context): String {
        val primaryItems = widgetSection.primaryWidgetItems
        if (primaryItems.isEmpty()) {
            return ""
        }
        val authors = primaryItems.asSequence().map { item ->
            item.primaryItem.authorDisplayName?.trim() }

        // Names were trimmed above, so a whitespace-only name becomes empty and is dropped here;
        // distinct runs after the filter, so a repeated author keeps only its first place.
        val plusQuantity = authors.filterNot { entry -> isNullOrEmptyString(entry) }.distinct()
        val plusText = context.resources.getString(R.string.cover_stories_provenance_and_more)
        return plusQuantity.joinToString("\n", limit = 4, truncated = plusText)
    }

    private fun isNullOrEmptyString(value: String?): Boolean {
        return value == null || value.length == 0
    }

    /**
     * Portrait reads the minimum width and maximum height from the options, landscape the maximum
     * width and minimum height. For example, 400x500 is Medium because the width fails the Large
     * check, while 300x120 is Small. With no options bundle the result is Medium with -1 for both
     * sides.
     */
    private fun getWidgetSize(context: Context, widgetManager: AppWidgetManager, appWidgetId: Int): WidgetSizeInfo {
        var height = -1
        var width = -1
        var widgetSize = WidgetSize.Medium

        val options = widgetManager.getAppWidgetOptions(appWidgetId)
        if (options != null) {
            val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            width = options.getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            height = options.getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

            val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
            val model = Build.MODEL.lowercase(Locale.getDefault())
            if (manufacturer == "sony" && (model.contains("c660") || model.contains("c650"))) {
                // Always show medium widgets on c660 or c650
            } else if (width >= 430 && height >= 480) {
                // Show large widgets if they're at least 430x480
                widgetSize = WidgetSize.Large
            } else if (height < 155) {
                // Show small widgets if they're less than 155 high
                widgetSize = WidgetSize.Small
            }
        }

        return WidgetSizeInfo(widgetSize, width, height)
    }

    /**
     * Puts the static pattern into the image view and returns an empty stream, so a subscriber
     * completes without a bitmap and its doFinally still runs.
     */
    private fun loadPlaceholder(remoteViews: RemoteViews, widgetImageId: Int, imageResource: Int): Observable<Bitmap> {
        remoteViews.setImageViewResource(widgetImageId, imageResource)
        return Observable.empty()
    }

    /**
     * The text is set even when it ends up hidden; null or blank text collapses the view with GONE
     * rather than leaving an empty gap.
     */
    private fun setTextOrHide(views: RemoteViews, id: Int, value: CharSequence?) {
        views.setTextViewText(id, value)
        if (value.isNullOrBlank()) {
            views.setViewVisibility(id, View.GONE)
        } else {
            views.setViewVisibility(id, View.VISIBLE)
        }
    }

        /**
         * Order matters: the sample and loading layouts return before any item is picked, so
         * neither moves the stored item id. After that the item is picked, the intents are built,
         * and the item layout is pushed once before an uncached image fetch and again when the
         * fetch ends.
         */
        private fun updateWidget(context: Context, widgetManager: AppWidgetManager, widgetAction: WidgetAction, appWidgetId: Int, widgetSection: FlipboardWidgetSection) {
        if (!FlipboardManager.Companion.instance.user.isLoggedIn || FlipboardManager.Companion.instance.isFirstLaunch) {
            // Show sample widget as long as the user is logged out or on first launch.
            widgetManager.updateAppWidget(appWidgetId, createSampleViews(context, widgetManager, appWidgetId))
            return
        }

        if (widgetAction == WidgetAction.ACTION_WIDGET_LOADING) {
            widgetManager.updateAppWidget(appWidgetId, createLoadingViews(context, widgetManager, appWidgetId))
            return
        }

        // An empty stored id makes pickWidgetItem show the first item, since this action maps to
        // direction 0 below.
        if (widgetAction == WidgetAction.ACTION_WIDGET_REFRESH) {
            // Reset the current item id
            FlipboardWidgetManager.preferences.edit().putString("${appWidgetId}ItemId", "").apply()
        }

        // Only the chevron actions move; refresh and default keep direction 0, which shows the
        // stored item again, or the first item when none is stored.
        val direction = when (widgetAction) {
            WidgetAction.ACTION_PREVIOUS_ITEM -> -1
            WidgetAction.ACTION_NEXT_ITEM -> 1
            else -> 0
        }

        // Pick and store the item to show
        val widgetItem = pickWidgetItem(widgetSection, appWidgetId, direction)
        if (widgetItem == null) {
            // The section associated with the widget may return an empty list of items. If the user
            // presses the next or previous buttons, an update is triggered so the feed reloads.
            if (FlipboardManager.Companion.instance.user.isLoggedIn && (widgetAction == WidgetAction.ACTION_NEXT_ITEM || widgetAction == WidgetAction.ACTION_PREVIOUS_ITEM)) {
                widgetSection.section.let { FeedUpdater.updateFeed(it, false, false) }
            }
            return
        }

        // Read again here because the layout, the text sizes and the intent extras below depend on
        // the bucket and height.
        val sizeInfo: WidgetSizeInfo = getWidgetSize(context, widgetManager, appWidgetId)

        // Build the intent for a storyboard section, a video or a regular item
        val detailIntent: Intent
        val sectionLink: FeedSectionLink? = widgetItem.detailSectionLink
        // A storyboard item takes the section launcher only when it has a detail link; otherwise
        // it falls through to the video or plain-detail checks.
        if (widgetItem.isStoryboardSection && sectionLink != null) {
            // create a launcher for the storyboard section
            val sectionLauncher = SectionLauncher.fromFeedLinkWithReferrer(sectionLink)
            detailIntent = sectionLauncher.buildIntent(context, "widget", widgetSection.section.sectionId, widgetItem.id)
        } else if (widgetItem.isVideo) {
            // When the video factory returns null, the plain detail intent is used instead. The
            // more-videos section id is passed only when the section config has videoIcon set to
            // false. Only the plain-story branch adds the widget id, size and source extras.
            detailIntent = VideoIntentFactory.createVideoIntent(
                context = context,
                originSectionId = widgetSection.section.sectionId,
                moreVideosSectionId = widgetItem.moreStoriesSectionLink?.remoteid?.takeIf { !widgetSection.section.config.videoIcon },
                videoItem = widgetItem,
                videoUrl = widgetItem.videoUrl,
                navFrom = "widget",
                logUsage = true,
                singleTop = false
            ) ?: Navigation.createDetailIntent(context, widgetItem.id, widgetSection.section.sectionId, "widget")
        } else {
            // create a detail view launcher for stories
            detailIntent = Navigation.createDetailIntent(context, widgetItem.id, widgetSection.section.sectionId, "widget")
            detailIntent.putExtra("appWidgetIds", intArrayOf(appWidgetId))
            detailIntent.putExtra("extra_opened_from_widget", true)
            detailIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, sizeInfo.size.value)
            detailIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SOURCE, "main")
        }

        // The logo opens LaunchActivity, tagged the same way as the loading layout's logo.
        val launchActivityIntent = LaunchActivity.createIntent(context, "widget")
        launchActivityIntent.putExtra("appWidgetIds", intArrayOf(appWidgetId))
        launchActivityIntent.putExtra("launch_from", "widget")
        launchActivityIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, sizeInfo.size.value)
        launchActivityIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SOURCE, "logo")

        // Previous and next are broadcasts back to this provider's own class, carrying the widget
        // id so onReceive updates just that widget. They share the request code and component, so
        // only their different actions keep them apart as separate PendingIntents.
        val previousIntent = Intent(context, javaClass)
        previousIntent.putExtra("appWidgetIds", intArrayOf(appWidgetId))
        previousIntent.action = WidgetAction.ACTION_PREVIOUS_ITEM.keyValue

        val nextIntent = Intent(context, javaClass)
        nextIntent.putExtra("appWidgetIds", intArrayOf(appWidgetId))
        nextIntent.action = WidgetAction.ACTION_NEXT_ITEM.keyValue

        var layoutId = R.layout.appwidget_medium
        when (sizeInfo.size) {
            WidgetSize.Small -> layoutId = R.layout.appwidget_small
            WidgetSize.Large -> layoutId = R.layout.appwidget_large
            else -> {}
        }

        // Everything below changes these views in place; the image callbacks and hideProgressBar
        // later use the same object and push it again.
        val remoteViews = RemoteViews(context.packageName, layoutId).apply {
            // Attach the intents, so clicking on the widget or on the prev/next buttons
            // opens the item, or updates the widget, respectively.
            setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, appWidgetId, detailIntent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))
            setOnClickPendingIntent(R.id.widget_logo, PendingIntent.getActivity(context, appWidgetId, launchActivityIntent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))
            setOnClickPendingIntent(R.id.widget_chevron_previous, PendingIntent.getBroadcast(context, appWidgetId, previousIntent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))
            setOnClickPendingIntent(R.id.widget_chevron_next, PendingIntent.getBroadcast(context, appWidgetId, nextIntent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))

            // Set the title and subtitle
            setTextViewText(R.id.widget_title, widgetItem.title?: "")
            // The attribution line is hidden when it comes back null or blank.
            setTextOrHide(this, R.id.widget_subtitle, FeedItemAttribution.buildSectionAttribution(context, widgetSection.section, widgetItem, 0, true, true, false))

            // Adjust the title size to the widget height and hide the subtitle on low widgets
            if (sizeInfo.height > 0) {
                // The title grows one step per 55 units of height above 170, starting from 17: at
                // height 390, (390 - 170) / 55 = 4, giving 21. Small widgets keep the size set in
                // their layout.
                if (sizeInfo.size == WidgetSize.Large || sizeInfo.size == WidgetSize.Medium) {
                    val titleTextSize = (sizeInfo.height - 170) / 55 + 17
                    setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_DIP, titleTextSize.toFloat())
                }

                if (sizeInfo.height < 95) {
                    setViewVisibility(R.id.widget_subtitle, View.GONE)
                }
            }

            // Set authors plus list on large widgets
            if (sizeInfo.size == WidgetSize.Large) {
                setTextViewText(R.id.widget_plus_list, buildPlusListText(widgetSection, context))
            }

            // Background image. First set the background pattern into place, then
            // load the item's image.
            setImageViewResource(R.id.widget_background_image, R.drawable.background_pattern)
            // The progress bar stays visible until doFinally, at the end of the image stream,
            // hides it.
            setViewVisibility(R.id.widget_progress_bar, View.VISIBLE)

            // Do not bother to try and fetch the image if there is no image.
            val target: Observable<Bitmap>
            val image = widgetItem.availableImage
            if (image != null && image.hasValidUrl()) {
                val isPhone = FlipboardManager.Companion.instance.isPhone
                // Orientation here comes from the device type and the screen shape, not from the
                // configuration used by getWidgetSize: phones always count as portrait.
                val isPortrait: Boolean = isPhone || (FlipboardManager.Companion.instance.isTabletMode && DisplayUtils.screenWidth() < DisplayUtils.screenHeight())
                val minWidthOption = if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
                val maxHeightOption = if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                // The option values are in dp and are converted to pixels for the fetch size.
                var imageWidth = DisplayUtils.dpToPx(widgetManager.getAppWidgetOptions(appWidgetId).getInt(minWidthOption), context)
                var imageHeight = DisplayUtils.dpToPx(widgetManager.getAppWidgetOptions(appWidgetId).getInt(maxHeightOption), context)
                // These are caps for the fetch size. In portrait the width is held to two thirds
                // of the screen width and the height to two thirds of the screen height; in
                // landscape the screen height caps the width and the screen width caps the height.
                // On a 1080 by 2400 portrait screen the caps are 720 by 1600, and an option of 0
                // or any larger value is replaced by its cap.
                val maxSize = if (isPortrait) {
                    DisplayUtils.screenWidth() * 2 / 3
                } else {
                    DisplayUtils.screenHeight() * 2 / 3
                }
                val minSize = if (isPortrait) {
                    DisplayUtils.screenHeight() * 2 / 3
                } else {
                    DisplayUtils.screenWidth() * 2 / 3
                }
                if (imageWidth <= 0 || imageWidth > maxSize) {
                    imageWidth = maxSize
                }
                if (imageHeight <= 0 || imageHeight > minSize) {
                    imageHeight = minSize
                }
                val imageDescription = ImageLoader.from(context).load(image)
                // Only an uncached image gets this early push, so the pattern and progress bar
                // show during the download; a cached image reaches the widget through the single
                // push at the end.
                if (!imageDescription.isCached(imageWidth, imageHeight)) {
                    // show the placeholder while the image loads
                    widgetManager.updateAppWidget(appWidgetId, this)
                }
                // The bitmap is written into the captured views when it arrives; a failed fetch is
                // swapped for the pattern, whose empty stream completes normally.
                target = imageDescription.asBitmap().fetch(imageWidth, imageHeight)
                        .doOnNext { bitmap -> setImageViewBitmap(R.id.widget_background_image, bitmap) }
                        .onErrorResumeNext { _: Throwable -> loadPlaceholder(this, R.id.widget_background_image, R.drawable.background_pattern) }
            } else {
                target = loadPlaceholder(this, R.id.widget_background_image, R.drawable.background_pattern)
            }

            // doFinally runs on completion and on error alike, so the bar is hidden and the views
            // are pushed in every case. Without this final push, a cached image or a plain pattern
            // would never reach the widget.
            target.doOnError { }
                    .doFinally { hideProgressBar(this, widgetManager, appWidgetId) }
                    .subscribe(ApiSubscriber())
        }
    }

    /**
     * Hiding the bar changes only the local views, so they are pushed again to show that change
     * together with any loaded image.
     */
    private fun hideProgressBar(views: RemoteViews, manager: AppWidgetManager, appWidgetId: Int) {
        views.setViewVisibility(R.id.widget_progress_bar, View.GONE)
        manager.updateAppWidget(appWidgetId, views)
    }

    @SuppressLint("CheckResult")
    private fun loadAndUpdate(context: Context, appWidgetManager: AppWidgetManager, widgetAction: WidgetAction, appWidgetId: Int) {
        // Single.fromObservable signals an error if the section stream completes empty or emits
        // more than once, so updateWidget runs only for exactly one section. Loading runs on the
        // io scheduler and updateWidget on the main thread; errors go to ApiSubscriber.
        Single.fromObservable(FlipboardWidgetManager.instance.loadSection(context, appWidgetId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { widgetSection -> updateWidget(context, appWidgetManager, widgetAction, appWidgetId, widgetSection) }
                .subscribe(ApiSubscriber())
    }

    /**
     * A resize or other options change re-renders the widget with the default action, so the
     * size-dependent layout and text sizes are recomputed while the same item stays shown.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    /**
     * For each deleted widget, both per-widget preference keys, the section and the shown item id,
     * are removed before the widget manager is told.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val s = "onDeleted"
        val logger = FlipboardWidgetManager.instance.logger
        if (logger.isEnabled) Log.d(
            if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
            s
        )
        super.onDeleted(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            FlipboardWidgetManager.preferences.edit().remove("${appWidgetId}Section").apply()
            FlipboardWidgetManager.preferences.edit().remove("${appWidgetId}ItemId").apply()
        }

        FlipboardWidgetManager.instance.removeAllWidgets(appWidgetIds)
    }

    /**
     * Only logs, then defers to the base class.
     */
    override fun onDisabled(context: Context) {
        val s = "onDisabled"
        val logger = FlipboardWidgetManager.instance.logger
        if (logger.isEnabled) Log.d(
            if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
            s
        )
        super.onDisabled(context)
    }

    /**
     * Calls enable on the widget manager after the base class, when the first widget of this
     * provider is added.
     */
    override fun onEnabled(context: Context?) {
        val s = "onEnabled"
        val logger = FlipboardWidgetManager.instance.logger
        if (logger.isEnabled) Log.d(
            if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
            s
        )
        super.onEnabled(context)
        FlipboardWidgetManager.instance.enable()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent is reported and ignored rather than thrown.
        if (context == null || intent == null) {
            CrashReporter.logException(IllegalArgumentException("Context or intent was null"), "Context: $context, Intent: $intent")
            return
        }

        val s = "onReceived, $intent"
        val logger = FlipboardWidgetManager.instance.logger
        if (logger.isEnabled) Log.d(
            if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
            s
        )

        val action = intent.action
        // The action string is compared against each keyValue; a null action falls to the else
        // branch.
        val widgetAction = when (action) {
            WidgetAction.ACTION_NEXT_ITEM.keyValue -> WidgetAction.ACTION_NEXT_ITEM
            WidgetAction.ACTION_PREVIOUS_ITEM.keyValue -> WidgetAction.ACTION_PREVIOUS_ITEM
            WidgetAction.ACTION_WIDGET_REFRESH.keyValue -> WidgetAction.ACTION_WIDGET_REFRESH
            WidgetAction.ACTION_WIDGET_LOADING.keyValue -> WidgetAction.ACTION_WIDGET_LOADING
            else -> WidgetAction.ACTION_WIDGET_DEFAULT
        }

        // Other actions are left to the default provider handling
        if (widgetAction == WidgetAction.ACTION_WIDGET_DEFAULT) {
            // Standard widget broadcasts go through super, which dispatches to onUpdate, onDeleted
            // and the other callbacks; an exception there is reported instead of escaping the
            // receiver.
            FlipboardManager.instance.crashInfo.breadcrumbs.add("Default widget action: ${intent.action ?: ""}")
            try {
                super.onReceive(context, intent)
            } catch (e: Exception) {
                CrashReporter.reportException(e)
            }
            return
        }

        // A NullPointerException from getInstance is reported and leaves manager null, so no
        // widget is updated, but the settings check below still runs.
        val manager: AppWidgetManager? = try {
            AppWidgetManager.getInstance(context)
        } catch (e: NullPointerException) {
            CrashReporter.reportException(IllegalArgumentException("AppWidgetManager maybe null", e))
            null
        }

        if (manager != null) {
            // Only the ids in the appWidgetIds extra are updated; a missing extra updates nothing.
            val appWidgetIds = (intent.extras)?.getIntArray("appWidgetIds")
            appWidgetIds?.forEach {
                loadAndUpdate(context, manager, widgetAction, it)
            }
        }

        // After a chevron tap, the widget settings screen opens as long as no update interval
        // preference has been stored.
        if ((widgetAction == WidgetAction.ACTION_PREVIOUS_ITEM
                    || widgetAction == WidgetAction.ACTION_NEXT_ITEM)
            && !FlipboardWidgetManager.preferences.contains("pref_key_widget_update_interval_millis")
        ) {
            FLPreferenceActivity.launchForScreen(context, FLPreferenceActivity.TargetScreen.Widget)
        }
    }

    /**
     * The default action means direction 0, so each widget re-renders its stored item.
     */
    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, ids: IntArray) {
        ids.forEach {
            loadAndUpdate(context, widgetManager, WidgetAction.ACTION_WIDGET_DEFAULT, it)
        }
    }
}
