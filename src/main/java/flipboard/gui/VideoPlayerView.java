/*
 * VideoView that sizes itself to a computed video box, reports playback and buffering percentages
 * to listeners every 400 ms while playing, and totals watch time. start begins the progress loop
 * and the watch-time clock only when a progress listener is set. pause and seek-bar drags add the
 * elapsed span to the total, and setVideoURI resets it. setMediaController replaces the
 * controller's seek-bar listener, so seeking also stops and restarts the watch-time clock.
 */
package flipboard.gui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import flipboard.service.FlipboardManager;

public class VideoPlayerView extends VideoView {

    private VideoTouchListener touchListener;
    private VideoProgressListener progressListener;
    private VideoBufferingListener bufferingListener;

    // Stuff to track watch-time
    long watchStartTime;
    /**
     * Milliseconds already counted. watchStartTime is the elapsedRealtime mark of the open span,
     * or 0 when no span is open.
     */
    private long totalWatchedMs;

    // Measured size of the video
    private int videoWidth = 480;
    private int videoHeight = 360;
    /**
     * Cached in start and used as the divisor for the progress percentage.
     */
    private int durationMs = -1;

    public VideoPlayerView(Context context, final VideoTouchListener touchListener, VideoProgressListener progressListener) {
        super(context);

        this.touchListener = touchListener;
        this.progressListener = progressListener;
    }

    public void setVideoSize(int width, int height, int videoFixed) {
        // A zero dimension leaves the current size unchanged, which also avoids dividing by zero
        // below.
        if (width != 0 && height != 0) {
            // Mode 2 fits the video inside the screen's long-by-short box and keeps its aspect
            // ratio. A 1920x1080 video on a 1080x2340 screen compares 1920*1080 = 2073600 with
            // 1080*2340 = 2527200, so the else branch sets 2073600/1080 = 1920 wide and 1080 tall.
            if (videoFixed == 2) {
                int currentMinScreen = Math.min(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());
                int currentMaxScreen = Math.max(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());
                int widthMulCurrentMin = width * currentMinScreen;
                int heightMulCurrentMax  = height * currentMaxScreen;
                if (widthMulCurrentMin > heightMulCurrentMax) {
                    this.videoWidth = currentMaxScreen;
                    this.videoHeight = heightMulCurrentMax / width;
                } else {
                    this.videoWidth = widthMulCurrentMin / height;
                    this.videoHeight = currentMinScreen;
                }
            } else {
                // Other modes use the screen's shorter side as the width and scale the height to
                // match: 640x360 with a 1080 px short side gives 360*1080/640 = 607.
                this.videoWidth = Math.min(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());
                this.videoHeight = height * videoWidth / width;
            }
            // The fixed surface size, together with onMeasure, keeps the view at exactly this
            // size.
            getHolder().setFixedSize(this.videoWidth, this.videoHeight);
            requestLayout();
            invalidate();
        }
    }

    void updateProgress() {
        // The loop stops by itself once playback is not running. start() restarts it when a
        // progress listener is set.
        if (isPlaying() && (progressListener != null || bufferingListener != null)) {
            if (progressListener != null) {
                // Integer percent: 30000 ms into a 120000 ms video gives 3000000/120000 = 25.
                progressListener.onProgress((100 * getCurrentPosition()) / durationMs);
            }
            if (bufferingListener != null) {
                bufferingListener.onBuffering(getBufferPercentage());
            }
            // Reposts itself every 400 ms through progressRunnable on the handler created with
            // this view.
            progressHandler.postDelayed(progressRunnable, 400);
        }
    }

    private final Handler progressHandler = new Handler();

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    // Check if the playback has been paused and add
    // the time to the total watched time.
    void accumulateWatchTime() {
        // If the video has actually started playing, we've got a watchStart time set
        if (watchStartTime != 0) {
            // elapsedRealtime keeps counting through device sleep and is unaffected by wall-clock
            // changes.
            totalWatchedMs += SystemClock.elapsedRealtime() - watchStartTime;
        }

        // Reset watch time so this method won't count it again if called twice.
        watchStartTime = 0;
    }

    /**
     * Get the total video watch-time.
     * Any current playback time is included in the returned duration.
     * @return total video watch-time, in milliseconds.
     */
    public long getTotalWatchedTime() {
        // Closes the open span first, so a span in progress is included in the total.
        accumulateWatchTime();
        return totalWatchedMs;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always measure to the fixed video size
        setMeasuredDimension(videoWidth, videoHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener is called for every touch event, including moves and releases, not only
        // taps.
        touchListener.onVideoTouched();
        // Allow VideoView to do other stuff with the touch; uses media controller if available
        return false;
    }

    @Override
    public void pause() {
        super.pause();
        accumulateWatchTime();
    }

    public void setBufferingUpdateCallback(VideoBufferingListener bufferingListener) {
        this.bufferingListener = bufferingListener;
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
        // Finds the platform controller's progress bar by its framework id name. The controller
        // must already contain a SeekBar with that id.
        View progressControl = controller.findViewById(getResources().getIdentifier("mediacontroller_progress", "id", "android"));
        SeekBar seekBar = (SeekBar) progressControl;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This listener takes the controller's place, so it does the controller's seek.
                if (fromUser) {
                    // Maps bar position to time using long math to avoid int overflow: progress
                    // 250 of max 1000 on a 200000 ms video seeks to 50000 ms.
                    seekTo((int) ((long) getDuration() * progress / seekBar.getMax()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting a drag closes the open watch span so scrubbed time is not counted;
                // releasing the bar opens a new span.
                accumulateWatchTime();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                watchStartTime = SystemClock.elapsedRealtime();
            }
        });
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        // Reset watch time
        watchStartTime = 0;
        totalWatchedMs = 0;
    }

    @Override
    public void start() {
        // Calls made while already playing are ignored, so the progress loop and the clock are not
        // started twice.
        if (!isPlaying()) {
            super.start();
            if (progressListener != null) {
                // The duration is cached here for the percentage math in updateProgress.
                durationMs = this.getDuration();
                updateProgress();
                watchStartTime = SystemClock.elapsedRealtime();
            }
        }
    }

    public interface VideoTouchListener {
        void onVideoTouched();
    }

    public interface VideoProgressListener {
        void onProgress(int percentComplete);
    }

    public interface VideoBufferingListener {
        void onBuffering(int percentComplete);
    }
}
