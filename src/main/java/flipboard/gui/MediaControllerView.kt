/*
 * Draws playback controls over a video and drives them through a MediaPlayerController:
 * play/pause, a 0–1000 seek bar, elapsed and total time, a fullscreen toggle, previous/next
 * buttons and an up-next panel with a countdown. showController refreshes every widget from the
 * controller, starts a 100 ms polling loop that moves the seek bar, fades in and schedules
 * hideController after 3 seconds. hideController stops polling, cancels any running countdown and
 * fades out. setupListeners must run once before the buttons and seek bar react. The
 * autoNextCancelled flag is shared by the countdown, the cancel button and the navigation
 * handlers.
 */
package flipboard.gui

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.ConfigHolder
import flipboard.util.ImageLoader
import app.ads2.DurationFormatter
import app.rx.ApiSubscriber
import app.rx.LifecycleBinder
import app.feed.text.setTextOrHide
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

class MediaControllerView(context: Context, private val mediaPlayerController: MediaPlayerController) : ConstraintLayout(context) {
    /**
     * Everything the view reads or changes about playback goes through this interface; positions
     * and durations are compared in one unit, and formatTime treats them as milliseconds.
     */
    interface MediaPlayerController {
        fun pause()
        fun start()
        fun stopPlayback()
        fun seekTo(pos: Int)
        fun isPlaying(): Boolean
        fun getDuration(): Int
        fun getCurrentPosition(): Int
        fun getBufferPercentage(): Int
        fun isFullscreen(): Boolean
        fun enterFullscreen()
        fun exitFullscreen()
        fun hasPlaylist(): Boolean
        fun hasNext(): Boolean
        fun hasPrevious(): Boolean
        fun next()
        fun previous()
        fun getCurrentItem(): FeedItem?
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.media_controller, this)
        setBackgroundResource(R.color.translucent_black_66)
        // Starts GONE; showController makes it VISIBLE only when its fade-in ends, and
        // hideController leaves it INVISIBLE.
        visibility = GONE
    }

    /**
     * Set when the user cancels the up-next countdown, or when the controller hides while one
     * runs, so the next showController at the end of playback does not restart it; moving to the
     * next or previous item clears it.
     */
    private var autoNextCancelled = false
    /**
     * Handle of the 100 ms polling loop, kept so it can be disposed before a new loop starts and
     * on detach.
     */
    private var progressDisposable: io.reactivex.rxjava3.disposables.Disposable? = null
    private var autoNextDisposable: io.reactivex.rxjava3.disposables.Disposable? = null
    /**
     * One shared instance so showController can remove a pending auto-hide before posting a new
     * one.
     */
    private val hideRunnable = Runnable { hideController() }
    private var orientation: Int = 0

    private val playTimeView: TextView by bindView(R.id.media_controller_playtime)

    private val seekBar: SeekBar by bindView(R.id.media_controller_seek_bar)


    private val playButton: ImageView by bindView(R.id.media_controller_play)


    private val durationView: TextView by bindView(R.id.media_controller_duration)


    private val fullscreenButton: ImageView by bindView(R.id.media_controller_fullscreen)

    private val nextButton: ImageView by bindView(R.id.media_controller_next)

    private val previousButton: ImageView by bindView(R.id.media_controller_previous)

    private val manualNextGroup: View by bindView(R.id.media_controller_manual_next_group)

    private val autoNextVideoTitleView: TextView by bindView(R.id.media_controller_auto_next_video_title)

    private val autoNextVideoPublisher: TextView by bindView(R.id.media_controller_auto_next_video_publisher)

    private val autoNextVideoDuration: TextView by bindView(R.id.media_controller_auto_next_video_duration)

    private val autoNextVideoImageView: FLMediaView by bindView(R.id.media_controller_auto_next_video_image)

    private val autoNextCountDownView: TextView by bindView(R.id.media_controller_auto_next_countdown)

    private val autoNextCancelButton: View by bindView(R.id.media_controller_auto_next_cancel_button)

    private val autoNextGroup: View by bindView(R.id.media_controller_auto_next_group)

    private val autoNextButton: View by bindView(R.id.media_controller_auto_next_button)

    private fun togglePlayback() {
        val mpc = mediaPlayerController
        if (mpc.isPlaying()) {
            stopProgressUpdates()
            mpc.pause()
        } else {
            startProgressUpdates()
            mpc.start()
        }
        updatePlayIcon()
    }

    private fun updateProgress() {
        val mpc = mediaPlayerController
        if (mpc.isPlaying()) {
            val position = mpc.getCurrentPosition()
            val duration = mpc.getDuration()
            // Only update while the buffer has reached the current position
            if (duration > 0 && mpc.getBufferPercentage() >= position * 100 / duration) {
                if (duration > 0) {
                    // Scales the position to the bar's range in Long, because max times a position
                    // in ms can pass Int.MAX_VALUE; with max 1000, position 30000 and duration
                    // 120000 the progress is 250.
                    val progress = (seekBar.max.toLong() * position / duration).toInt()
                    seekBar.progress = progress
                }
                // Maps the buffer percentage onto the bar, so 40% of max 1000 gives 400.
                seekBar.secondaryProgress = mpc.getBufferPercentage() * seekBar.max / 100
                playTimeView.text = formatTime(position)
            }
        }
    }

    private fun startProgressUpdates() {
        // Disposes any running loop first, so repeated calls never leave two loops updating the
        // bar.
        stopProgressUpdates()
        // Ticks are dropped if the main thread falls behind, and each tick is handled on the main
        // thread because updateProgress touches views.
        progressDisposable = Flowable.interval(100, TimeUnit.MILLISECONDS).onBackpressureDrop()
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe { updateProgress() }
    }

    private fun stopProgressUpdates() {
        progressDisposable?.let {
            it.dispose()
            progressDisposable = null
        }
    }

    /**
     * Splits milliseconds into parts and adds hours only when they are non-zero: 3725000 gives
     * 1:02:05, and 65000 gives 01:05.
     */
    private fun formatTime(timeMs: Int): String {
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = timeMs / 60000 % 60
        val hours = timeMs / 3600000
        val stringBuilder = StringBuilder()
        val formatter = Formatter(stringBuilder, Locale.getDefault())

        return if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        private var lastProgress: Int = 0

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromuser: Boolean) {
            // Only drags by the user seek; progress set by updateProgress also fires this callback
            // and must not seek.
            if (!fromuser) {
                return
            }
            val displayDuration = mediaPlayerController.getDuration()
            // Inverse of updateProgress: progress 250 of max 1000 with duration 120000 seeks to
            // 30000.
            val newPosition = (displayDuration.toLong() * progress / seekBar.max).toInt()
            mediaPlayerController.seekTo(newPosition)
        }

        override fun onStartTrackingTouch(bar: SeekBar) {
            lastProgress = seekBar.progress
            // Polling pauses during the drag so it does not pull the thumb back to the playing
            // position.
            stopProgressUpdates()
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            if (seekBar.progress < lastProgress ) {
                mediaPlayerController.stopPlayback()
            }
            lastProgress = seekBar.progress
            // Refreshes the bar and icon at once, then resumes polling.
            updateProgress()
            updatePlayIcon()
            startProgressUpdates()
        }
    }

    /**
     * The up-next panel and the manual previous/next group take turns, so exactly one of them is
     * shown.
     */
    private fun setAutoNextVisible(visible: Boolean) {
        autoNextGroup.visibility = if (visible) View.VISIBLE else View.GONE
        manualNextGroup.visibility = if (!visible) View.VISIBLE else View.GONE
    }

    private fun updateAutoNextInfo(){
        val hasNext = mediaPlayerController.hasNext()
        // Fills the up-next panel from getCurrentItem only when another item follows.
        if (hasNext) {
            val videoItem = mediaPlayerController.getCurrentItem()
            if (videoItem != null) {
                autoNextVideoTitleView.setTextOrHide(videoItem.strippedTitle)
                autoNextVideoPublisher.setTextOrHide(videoItem.authorSectionLink?.title)
                autoNextVideoDuration.setTextOrHide(DurationFormatter.format(videoItem.duration).toString())
                ImageLoader.with(context).load(videoItem.availableImage).into(autoNextVideoImageView)
            }
        }

        // Start the auto next countdown once playback has reached the end
        if (!autoNextCancelled &&
            hasNext &&
            mediaPlayerController.getCurrentPosition() == mediaPlayerController.getDuration()
        ) {
            // Count in seconds from config. intervalRange emits 0 to countDown, starting at once
            // and then every second, so for 5 the label reads 5, 4, 3, 2, 1, 0 and autoAdvance
            // runs on completion after 5 seconds.
            val countDown = ConfigHolder.getConfigSetting().PlayerAutoPlayCountDownSeconds
            autoNextCountDownView.text =
                context.getString(R.string.up_next_countdown, countDown)

            val observable =
                    Observable
                            .intervalRange(0L, countDown + 1L, 0, 1, TimeUnit.SECONDS)
                            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            // The disposable is stored so that the cancel button, the up-next button and
            // hideController can stop the countdown before it advances.
            autoNextDisposable = LifecycleBinder.bind(observable, this)
                    .doOnNext { x ->
                        autoNextCountDownView.text =
                            context.getString(R.string.up_next_countdown, countDown - x)
                    }.doOnComplete { autoAdvance() }
                    .subscribeWith(ApiSubscriber())
            setAutoNextVisible(true)

        } else {
            // Whenever no countdown starts, the manual controls show instead.
            setAutoNextVisible(false)
        }
    }

    private fun autoAdvance() {
        // The handle is cleared before hideController runs, so hideController does not treat the
        // finished countdown as a cancellation.
        autoNextCancelled = false
        mediaPlayerController.next()
        autoNextDisposable = null
        hideController()
    }

    private fun updateFullscreenIcon() {
        val resource = if (mediaPlayerController.isFullscreen()) {
            R.drawable.ic_exit_fullscreen
        } else {
            R.drawable.ic_fullscreen
        }
        fullscreenButton.setImageResource(resource)
    }

    /**
     * With a playlist both buttons show, dimmed to 0.4 and unclickable at either end; without one,
     * alpha 0 hides them while they keep their layout space. Click handlers are rebuilt on each
     * call.
     */
    private fun updateNavigationButtons() {
        if (mediaPlayerController.hasPlaylist()){
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1.0f
                previousButton.setOnClickListener {
                    // Moving to another item clears the cancel flag so the countdown can run again
                    // at the end of that item.
                    autoNextCancelled = false
                    mediaPlayerController.previous()
                    hideController()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                previousButton.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1.0f
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.next()
                    hideController()
                }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false
            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    fun hideController() {
        // A countdown still running when the controller hides counts as cancelled, so it is not
        // restarted on the next show.
        autoNextDisposable?.let {
            it.dispose()
            autoNextCancelled = true
            autoNextDisposable = null
        }
        // Only a controller whose fade-in has finished fades out, because only then is it VISIBLE.
        if (isControllerVisible()) {
            // An IllegalArgumentException from stopping the loop or starting the fade is logged
            // instead of being thrown.
            try {
                stopProgressUpdates()
                animate().alpha(0f).setInterpolator(DecelerateInterpolator()).setDuration(300).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        // INVISIBLE hides the view but keeps its layout; alpha stays at 0 until
                        // showController animates it back.
                        visibility = View.INVISIBLE
                    }
                })
            } catch (e: IllegalArgumentException) {
                Log.w("video", "already removed")
            }

        }
    }

    /**
     * Must be called once after construction; until then the buttons have no handlers and the seek
     * bar keeps its default max.
     */
    fun setupListeners() {
        playButton.setOnClickListener {
            togglePlayback()
            showController()
        }
        seekBar.setOnSeekBarChangeListener(seekBarListener)
        // The progress math in updateProgress and seekBarListener scales positions to this 0–1000
        // range.
        seekBar.max = 1000

        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isFullscreen()) {
                mediaPlayerController.exitFullscreen()
            } else {
                mediaPlayerController.enterFullscreen()
            }
            updateFullscreenIcon()
        }
        // Cancelling hides the countdown panel and brings back the manual buttons without touching
        // playback.
        autoNextCancelButton.setOnClickListener {
            autoNextCancelled = true
            autoNextDisposable?.dispose()
            autoNextDisposable = null
            setAutoNextVisible(false)
        }
        // Skips the rest of the countdown: it advances at once if an item follows, and hides the
        // controller either way.
        autoNextButton.setOnClickListener {
            autoNextDisposable?.dispose()
            autoNextDisposable = null
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.next()
                autoNextCancelled = false
            }
            hideController()
        }
    }

    /**
     * True only after a fade-in has finished; INVISIBLE and GONE both count as hidden.
     */
    fun isControllerVisible(): Boolean = visibility == View.VISIBLE

    /**
     * Widgets are refreshed before the fade-in starts, and updateAutoNextInfo may start the
     * countdown, which a later hideController cancels.
     */
    fun showController() {
        durationView.text = formatTime(mediaPlayerController.getDuration())

        updatePlayIcon()
        updateNavigationButtons()

        updateAutoNextInfo()

        startProgressUpdates()
        animate().alpha(1f).setInterpolator(DecelerateInterpolator()).setDuration(300).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                visibility = View.VISIBLE
            }
        })
        removeCallbacks(hideRunnable)
        // Auto-hide is scheduled only when more than 3000 ms are left, so near the end, for
        // example at 118500 of 120000, the controller and any up-next panel stay up.
        if (mediaPlayerController.getDuration() - mediaPlayerController.getCurrentPosition() > 3000) {
            postDelayed(hideRunnable, 3000L)
        }
    }


    companion object

    fun getMediaPlayerController(): MediaPlayerController {
        return mediaPlayerController
    }

    fun updatePlayIcon() {
        val mpc = mediaPlayerController
        // While playing it shows pause; when not playing, a position equal to the duration is read
        // as finished and shows replay.
        val resource =  if (mpc.isPlaying()) {
            R.drawable.ic_pause_player
        }else if(mpc.getCurrentPosition() == mpc.getDuration()){
            R.drawable.ic_replay_player
        } else {
            R.drawable.ic_play_player
        }
        playButton.setImageResource(resource)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // orientation starts at 0, which is no real orientation, so the first configuration change
        // always refreshes the icon.
        if (orientation != newConfig.orientation) {
            updateFullscreenIcon()
            orientation = newConfig.orientation
        }
    }
    override fun onDetachedFromWindow() {
        // Stops the polling loop so it does not keep running for a detached view.
        stopProgressUpdates()
        super.onDetachedFromWindow()
    }


}
