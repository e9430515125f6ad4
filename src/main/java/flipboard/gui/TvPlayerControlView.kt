/*
 * Extends media3's PlayerControlView with fullscreen, play/pause, previous/next and an "up next"
 * panel, passing every player action to the MediaPlayerController supplied by the host. show()
 * refreshes the fullscreen icon, navigation buttons, auto-next panel and hide timeout before the
 * base class displays the controls. The auto-next countdown is an Rx interval that ticks each
 * second, then plays the next item and hides the controls. autoNextCancelled is shared by clicks,
 * show() and hide(), and keeps the panel off until an item is played. showHideCallback reports
 * visibility after each show and hide.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerControlView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.ConfigHolder
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import app.ads2.DurationFormatter
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import app.rx.ApiSubscriber
import app.rx.bind
import app.feed.text.setTextOrHide

/**
 * Player controls that add an auto-next panel with a countdown, fullscreen toggling and
 * previous/next navigation on top of PlayerControlView.
 */
class TvPlayerControlView constructor(context: Context, attrs: AttributeSet) :
    PlayerControlView(context, attrs) {
    private val playPauseButton: ImageView by bindView(R.id.tv_player_control_play_pause)
    private val fullscreenButton: ImageView by bindView(R.id.tv_player_control_fullscreen)
    private val nextButton: ImageView by bindView(R.id.tv_player_control_next)
    private val previousButton: ImageView by bindView(R.id.tv_player_control_previous)

    private val manualNextGroup: View by bindView(R.id.tv_player_control_manual_next_group)

    private val autoNextVideoTitleView: TextView by bindView(R.id.tv_player_control_auto_next_video_title)
    private val autoNextVideoPublisher: TextView by bindView(R.id.tv_player_control_auto_next_video_publisher)
    private val autoNextVideoDuration: TextView by bindView(R.id.tv_player_control_auto_next_video_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(R.id.tv_player_control_auto_next_video_image)
    private val autoNextCountDownView: TextView by bindView(R.id.tv_player_control_auto_next_countdown)
    private val autoNextCancelButton: View by bindView(R.id.tv_player_control_auto_next_cancel_button)
    private val autoNextGroup: View by bindView(R.id.tv_player_control_auto_next_group)
    private val autoNextButton: View by bindView(R.id.tv_player_control_auto_next_button)

    /**
     * Must be assigned before any click, show() or hide() runs, since every update reads it.
     */
    lateinit var mediaPlayerController: MediaPlayerController

    /**
     * Starts at 0, which matches no defined orientation, so the first real orientation change
     * refreshes the icon.
     */
    private var lastOrientation = 0
    /**
     * Set by the cancel button or by hiding mid-countdown. Cleared whenever an item is played
     * through next, previous or the countdown.
     */
    private var autoNextCancelled = false
    /**
     * Non-null only while a countdown is running; hide() uses that to tell whether hiding interrupted
     * one.
     */
    private var countdownDisposable: Disposable? = null

    /**
     * Receives true after show() and false after hide().
     */
    var showHideCallback: ((Boolean) -> Unit)? = null

    init {
        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isFullscreen) {
                mediaPlayerController.exitFullscreen()
            } else {
                mediaPlayerController.enterFullscreen()
            }
            // Refreshed after the toggle so the icon reflects the new fullscreen state.
            updateFullscreenButton()
        }
        playPauseButton.setOnClickListener {
            mediaPlayerController.togglePlayPause()
        }
        autoNextCancelButton.setOnClickListener {
            // Later show() calls then keep the panel hidden for the current item.
            autoNextCancelled = true
            countdownDisposable?.dispose()
            countdownDisposable = null
            setAutoNextVisible(false)
        }
        autoNextButton.setOnClickListener {
            // Nulled before hide() below, so skipping ahead manually is not recorded as a cancel.
            countdownDisposable?.dispose()
            countdownDisposable = null
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_manual)
                autoNextCancelled = false
            }
            hide()
        }
    }

    private fun setAutoNextVisible(visible: Boolean) {
        // Animates the swap; the auto-next panel and the manual next group are never visible
        // together.
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.setVisibility(if (visible) VISIBLE else GONE)
        manualNextGroup.setVisibility(if (visible) GONE else VISIBLE)
    }

    private fun updateAutoNext() {
        // The panel's title, publisher, duration and image are filled whenever a next item exists,
        // even if the countdown does not start.
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            val nextItem = mediaPlayerController.getNextItem()
            if (nextItem != null) {
                setTextOrHide(autoNextVideoTitleView, nextItem.strippedTitle)
                setTextOrHide(
                    autoNextVideoPublisher,
                    nextItem.authorSectionLink?.title
                )
                setTextOrHide(
                    autoNextVideoDuration,
                    DurationFormatter.format(nextItem.duration).toString()
                )
                ImageLoader.with(context).load(nextItem.availableImage)
                    .into(autoNextVideoImageView)
            }
        }

        // The countdown only starts once playback has reached the end and was not cancelled
        if (autoNextCancelled || !hasNext || (mediaPlayerController.currentPosition == mediaPlayerController.duration).not()) {
            // Position must equal duration exactly; for example, 59_999 of 60_000 ms does not
            // count as the end.
            setAutoNextVisible(false)
            return
        }

        val countDownSeconds = ConfigHolder.getConfigSetting().PlayerAutoPlayCountDownSeconds
        autoNextCountDownView.text = context.getString(
            R.string.up_next_countdown,
            countDownSeconds
        )
        // Disposes any earlier countdown, so repeated show() calls never run two at once.
        countdownDisposable?.dispose()
        // intervalRange emits countDownSeconds + 1 values starting at 0. With 5 seconds it emits 0
        // to 5, one per second, shows 5 down to 0, and completes right after the last value.
        countdownDisposable =
            Observable.intervalRange(0, (countDownSeconds + 1).toLong(), 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .bind(this).doOnNext {
                    autoNextCountDownView.text = context.getString(
                        R.string.up_next_countdown,
                        countDownSeconds - it
                    )
                }.doOnComplete {
                    // Cleared so the next item's end can start a new countdown.
                    autoNextCancelled = false
                    mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_countdown)
                    // Nulled before hide() so completing the countdown is not treated as a cancel.
                    countdownDisposable = null
                    hide()
                }.subscribeWith(ApiSubscriber())
        // The panel appears at once while the countdown runs in the background.
        setAutoNextVisible(true)
    }

    private fun updateFullscreenButton() {
        val fullscreenIcon = if (mediaPlayerController.isFullscreen) {
            R.drawable.ic_exit_fullscreen
        } else {
            R.drawable.ic_fullscreen
        }
        fullscreenButton.setImageResource(fullscreenIcon)
        fullscreenButton.setVisibility(VISIBLE)
    }

    private fun updateNavigationButtons() {
        // Disabled directions are dimmed to 0.4 and made unclickable. Setting a listener again
        // makes the view clickable, so they re-enable on the next show().
        if (mediaPlayerController.hasNavigation()) {
            previousButton.setVisibility(VISIBLE)
            nextButton.setVisibility(VISIBLE)

            if (mediaPlayerController.hasPrevious()) {
                previousButton.setAlpha(1f)
                previousButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.playPrevious(UsageEvent.PlaybackStartMethodData.manual_previous)
                    hide()
                }
            } else {
                previousButton.setAlpha(.4f)
                previousButton.setOnClickListener(null)
                previousButton.setClickable(false)
            }

            if (mediaPlayerController.hasNext()) {
                nextButton.setAlpha(1f)
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.manual_next)
                    hide()
                }
            } else {
                nextButton.setAlpha(.4f)
                nextButton.setOnClickListener(null)
                nextButton.setClickable(false)
            }
        } else {
            // Without navigation, both buttons become fully transparent through alpha rather than
            // visibility.
            previousButton.setAlpha(0f)
            previousButton.setOnClickListener(null)
            previousButton.setClickable(false)

            nextButton.setAlpha(0f)
            nextButton.setOnClickListener(null)
            nextButton.setClickable(false)
        }
    }

    fun updatePlayPauseButton(isPlaying: Boolean) {
        val resId = when {
            // At the exact end the replay icon takes precedence over isPlaying.
            mediaPlayerController.duration == mediaPlayerController.currentPosition -> R.drawable.ic_replay_player
            isPlaying -> R.drawable.ic_pause_player
            else -> R.drawable.ic_play_player
        }
        playPauseButton.setImageResource(resId)
    }

    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        // Hiding the controls while counting down cancels auto-next
        countdownDisposable?.let {
            it.dispose()
            autoNextCancelled = true
            countdownDisposable = null
        }
        super.hide()
        // Invoked after super.hide() so listeners see the controls already hidden.
        showHideCallback?.invoke(false)
    }

    fun updateHideTimeout() {
        // More than 3 s left hides the controls after 3 s. Otherwise -1 stops auto-hiding; for
        // example, with 2_500 ms left the controls stay up for the end-of-video panel.
        if ((mediaPlayerController.duration - mediaPlayerController.currentPosition) > 3_000) {
            setShowTimeoutMs(3_000)
        } else {
            setShowTimeoutMs(-1)
        }
    }

    /**
     * Every piece of state is refreshed before super.show() makes the controls visible.
     */
    override fun show() {
        TransitionManager.beginDelayedTransition(this)
        updateFullscreenButton()
        // Recomputed on each show() because hasPrevious and hasNext change as items play.
        updateNavigationButtons()
        updateAutoNext()
        updateHideTimeout()
        super.show()
        showHideCallback?.invoke(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only the fullscreen icon depends on orientation, and it is refreshed only when the
        // orientation value changes.
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenButton()
            lastOrientation = newConfig.orientation
        }
    }

    /**
     * Host-side view of the player and playlist; currentPosition and duration are compared in the
     * same units as the 3_000 ms timeout.
     */
    interface MediaPlayerController {
        fun hasNext(): Boolean
        fun hasPrevious(): Boolean
        fun hasNavigation(): Boolean
        val currentPosition: Long
        val duration: Long
        fun getNextItem(): FeedItem?
        val isFullscreen: Boolean
        fun enterFullscreen()
        fun exitFullscreen()
        fun togglePlayPause()
        fun playPrevious(method: UsageEvent.PlaybackStartMethodData)
        fun playNext(method: UsageEvent.PlaybackStartMethodData)
    }

    companion object
}
