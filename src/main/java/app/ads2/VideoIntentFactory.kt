package app.ads2

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.core.net.toUri
import app.feed.text.UiUtils
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.VideoActivity
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Centralizes the logic of creating video intents based on the video source type.
 * This encapsulates the decision logic for what type of video player to use
 * (native, YouTube app, YouTube webview, or generic webview).
 */
object VideoIntentFactory {
    /**
     * Creates an intent that opens the video with the appropriate player.
     *
     * @param context The context used to create the intent.
     * @param videoItem The FeedItem containing video information
     * @return the intent, or null when the video can't be opened
     */
    @JvmStatic
    fun createVideoIntent(
        context: Context,
        originSectionId: String?,
        moreVideosSectionId: String?,
        videoItem: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        logUsage: Boolean,
        singleTop: Boolean,
        startMethod: String? = null
    ): Intent? {
        // Checked before resolving, so the resolver's own null branch is never reached from here.
        if (videoUrl == null) {
            return null
        }

        // resolve the video source type
        val sourceType = VideoSourceResolver.resolveSourceType(
            videoUrl,
            videoItem?.mimeType,
            videoItem?.service,
            videoItem?.h264URL
        )

        return when (sourceType) {
            VideoSourceResolver.VideoSourceType.YOUTUBE_APP -> {
                // youtube app
                val videoUri = videoUrl.toUri()
                // Only URLs with a v query parameter, such as watch?v=abc, open in the YouTube
                // app; others, such as short youtu.be-style links, return null.
                val youtubeVideoId = videoUri.getQueryParameter("v")
                if (youtubeVideoId != null) {
                    // Only starting an activity throws ActivityNotFoundException; building the
                    // intent does not, so this catch does not cover a missing YouTube app.
                    try {
                        return Intent(
                            Intent.ACTION_VIEW,
                            "vnd.youtube://$youtubeVideoId".toUri()
                        )
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                        return null
                    }
                }
                return null
            }

            VideoSourceResolver.VideoSourceType.YOUTUBE_WEBVIEW, VideoSourceResolver.VideoSourceType.WEBVIEW -> {
                // webview
                return Intent(Intent.ACTION_VIEW, videoUrl.toUri())
            }

            VideoSourceResolver.VideoSourceType.NATIVE -> {
                // native video player
                return TvVideoActivity.Launcher.createIntent(
                    context, videoItem, videoUrl, videoItem?.mimeType,
                    navFrom, originSectionId, moreVideosSectionId, singleTop, startMethod
                )
            }

            VideoSourceResolver.VideoSourceType.INVALID -> {
                // invalid url
                CrashReporter.logException(
                    IllegalArgumentException("Invalid video URL"),
                    "URL: $videoUrl"
                )
                return null
            }
        }
    }

    /**
     * Creates an intent and starts the appropriate video activity.
     * This is a convenience method that combines intent creation and activity launch.
     *
     * @param context The context used to start the activity.
     * @param videoUrl video url
     * @param videoItem FeedItem to play
     */
    @JvmStatic
    fun startVideo(
        context: Context,
        originSectionId: String?,
        moreVideosSectionId: String?,
        videoItem: FeedItem?,
        videoUrl: String? = videoItem?.videoUrl,
        navFrom: String,
        logUsage: Boolean,
        singleTop: Boolean,
        startMethod: String? = null
    ) {
        val intent = createVideoIntent(
            context,
            originSectionId,
            moreVideosSectionId,
            videoItem,
            videoUrl,
            navFrom,
            logUsage,
            singleTop,
            startMethod
        )
        if (intent != null) {
            // Throws ActivityNotFoundException if no activity can handle an ACTION_VIEW intent.
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                UiUtils.showShortToastRes(context, R.string.something_wrong_error_message)
            }
        } else {
            UiUtils.showShortToastRes(context, R.string.something_wrong_error_message)
        }
    }

    /**
     * Starts a video tapped in a feed: the player's "more videos" lists [moreVideosSectionId] (the
     * video source's section), or the origin section without one. [isItemPromoted] logs the view;
     * with no takeover player here, [openTakeoverIfAvailable] opens it in a new player screen.
     */
    @JvmStatic
    fun startVideo(
        context: Context,
        originSectionId: String?,
        moreVideosSectionId: String?,
        videoItem: FeedItem?,
        fromSource: String,
        isItemPromoted: Boolean,
        openTakeoverIfAvailable: Boolean
    ) {
        // The player looks its "more videos" section up among the user's: a source not yet known joins them.
        moreVideosSectionId?.let { FlipboardManager.instance.user.getOrCreateSectionByTitle(it, null, null, null, null, false) }
        startVideo(context, originSectionId, moreVideosSectionId, videoItem, navFrom = fromSource, logUsage = isItemPromoted, singleTop = openTakeoverIfAvailable)
    }

    /**
     * Starts the video player activity for an ad.
     *
     * @param videoInfo Ad's videoInfo
     */
    @JvmStatic
    fun startAdVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        val intent = Intent(context, VideoActivity::class.java)
        intent.putExtra("video_url", videoInfo.url)
        intent.putExtra("impressionValues", videoInfo.metric_values)
        intent.putExtra("extra_is_portrait", videoInfo.vertical)

        if (section != null) {
            intent.putExtra("extra_section_id", section.sectionId)
        }
        context.startActivity(intent)
    }

    fun startVideoForResult(
        activity: FlipboardActivity,
        view: View,
        feedItem: FeedItem?,
        url: String?,
        metric_values: AdMetricValues?,
        vertical: Boolean,
        currentPosition: Int,
        firedQuartileMetrics: BooleanArray,
        section: Section?,
        onResult: (Intent?) -> Unit
    ) {
        // The item is cached in the section so the player can look it up by the feed_item_id
        // passed below.
        feedItem?.let {
            FeedItemCache.putItemInSection(section, it)
        }

        val intent = Intent(activity, VideoActivity::class.java)
        intent.putExtra("video_url", url)
        intent.putExtra("impressionValues", metric_values)
        // Resume position and the quartile metrics already fired are passed so playback and
        // impression tracking carry on rather than restart.
        intent.putExtra("vast_seek_to", currentPosition)
        intent.putExtra("video_fired_imp", firedQuartileMetrics)
        intent.putExtra("extra_is_portrait", vertical)
        intent.putExtra("feed_item_id", feedItem?.id)
        section?.let {
            intent.putExtra("extra_section_id", it.sectionId)
        }

        // The scale-up animation grows from the whole bounds of the tapped view.
        activity.startActivityForResult(
            intent, 101,
            { requestCode, resultCode, data -> onResult(data) },
            ActivityOptions.makeScaleUpAnimation(
                view,
                0,
                0,
                view.width,
                view.height
            ).toBundle()
        )
    }
}
