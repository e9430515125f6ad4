/*
 * Plays one video URL through a MediaPlayer drawn onto a TextureView, with a mute toggle icon
 * overlaid in the bottom-start corner. prepare builds a player when a URL is set, when the texture
 * surface appears, or when the host session stream reports Started. The player is torn down when
 * the surface is destroyed, the stream reports Stopped, or the view detaches. MediaPlayer
 * callbacks advance the integer playerState and push VideoState events to getVideoStateObservable
 * subscribers, while play and pause check that state before touching the player. While playing
 * with a DurationCallback set, a 400 ms poll reports percent progress and wall time is summed for
 * getTotalWatchedTime.
 */
package flipboard.gui;

import flipboard.gui.Activatable;

import app.rx.ApiSubscriber;
import events.EventEmitter;
import events.ViewLifecycle;

import io.reactivex.rxjava3.core.Flowable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import io.reactivex.rxjava3.functions.Consumer;

import app.math.AnalyticsSession;
import flipboard.core.R;
import flipboard.json.Json;
import flipboard.toolbox.usage.UsageEvent;
import app.feed.text.UiUtils;
import app.ads2.CrashReporter;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class FLFlippableVideoView extends FrameLayout implements Activatable {
    private boolean cropToFit = false;
    private String videoUrl;
    private int videoWidth;
    private int videoHeight;
    private TextureView textureView;
    boolean autoPlay = false;
    boolean looping = false;
    boolean muted = false;
    /**
     * Set by setActive or setPageActive; autoplay after preparation and looping on completion both
     * happen only while this is true.
     */
    boolean pageActive;
    EventEmitter<VideoStateEvent, VideoState> videoStateSubject = new EventEmitter<VideoStateEvent, VideoState>();

    Surface surface = null;
    /**
     * When true, updateTransform recomputes the TextureView matrix on prepare, on each size change
     * and on every play.
     */
    private boolean shouldTransform = true;
    /**
     * Reused by updateTransform, which resets it before applying each new scale.
     */
    private Matrix transformMatrix = new Matrix();
    public DurationCallback durationCallback;
    MediaPlayer mediaPlayer = null;
    private long watchStartTime;
    private long watchedTime;
    /**
     * Height in pixels that updateTransform last computed for the scaled video; 0 until it first
     * runs.
     */
    private int scaledHeight = 0;
    /**
     * 0 means no session yet; the first player's id is stored here and every later player built by
     * prepare joins that same session.
     */
    private int audioSessionId = 0;
    private FLChameleonImageView volumeIcon;
    /**
     * Counts restarts done by the completion listener while looping; only resetLoopCount sets it
     * back to 0.
     */
    int loopCount = 0;

    /**
     * Handle of the 400 ms progress poll started by play; null whenever no poll is running.
     */
    private io.reactivex.rxjava3.disposables.Disposable durationDisposable = null;

    int playerState; // A simple state machine
    static final int STATE_IDLE = 0;
    static final int STATE_CHECKING_AVAILABILITY = 1;
    static final int STATE_MEDIA_EXISTS = 2;
    static final int STATE_PLAYING = 3;
    static final int STATE_PAUSED = 4;
    static final int STATE_STOPPED = 5;
    static final int STATE_COMPLETED = 6;
    static final int STATE_ERROR = -1;

    @SuppressWarnings("unused")
    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FLFlippableVideoView);
        cropToFit = a.getBoolean(R.styleable.FLFlippableVideoView_cropToFit, false);
        autoPlay = a.getBoolean(R.styleable.FLFlippableVideoView_autoPlay, false);
        looping = a.getBoolean(R.styleable.FLFlippableVideoView_looping, false);
        muted = a.getBoolean(R.styleable.FLFlippableVideoView_muted, false);
        a.recycle();

        setBackgroundColor(Color.BLACK);
        playerState = STATE_IDLE;
        videoWidth = 0;
        videoHeight = 0;

        textureView = new TextureView(getContext());
        volumeIcon = new FLChameleonImageView(getContext());
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.item_space);
        volumeIcon.setPadding(padding, padding, padding, padding);
        volumeIcon.setDefaultAndPressedColors(UiUtils.getColorRes(getContext(), R.color.white), UiUtils.getColorRes(getContext(), R.color.gray_light));
        volumeIcon.setOnClickListener(clickListener);
        // Hidden until setIconVisible(true); clicks toggle mute through clickListener.
        volumeIcon.setVisibility(GONE);

        textureView.setOpaque(false);
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        addView(textureView);
        // The icon is added after the texture so the FrameLayout draws it on top of the video.
        addView(volumeIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
    }

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // A new Surface wraps each texture. If a URL is already set, either build the player
            // now or give this surface to an existing player, such as one built by setVideoUrl
            // before the surface existed.
            surface = new Surface(surfaceTexture);
            if (videoUrl != null) {
                // Locks the same monitor the synchronized methods use, so mediaPlayer can't be
                // swapped between the null check and its use.
                synchronized (FLFlippableVideoView.this) {
                    if (mediaPlayer == null) {
                        prepare(true);
                    } else {
                        mediaPlayer.setSurface(surface);
                    }
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // The texture is gone, so the Surface is released and the player drawing into it is
            // torn down; returning true lets the TextureView release the SurfaceTexture itself.
            if (surface != null) {
                surface.release();
            }
            surface = null;
            releasePlayer();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // prepareAsync has finished: the state moves from CHECKING_AVAILABILITY to
            // MEDIA_EXISTS, which isPlayable accepts, so the play call below can start.
            playerState = STATE_MEDIA_EXISTS;
            setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            if (shouldTransform) {
                updateTransform();
            }
            videoStateSubject.emit(new VideoStateEvent(VideoState.Prepared));

            // Autoplay needs all three at once: the page is active, autoPlay is on and a URL is
            // set.
            if (pageActive && autoPlay && hasVideoUrl()) {
                play();
            }
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            setVideoSize(width, height);
            if (shouldTransform) {
                updateTransform();
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Progress is pinned to 100 before looping or completing, so the callback sees the end
            // even if the last 400 ms tick reported less.
            if (durationCallback != null) {
                durationCallback.onProgress(100);
            }
            // Looping restarts the same player and leaves playerState at PLAYING with the poll
            // still running. Otherwise the state becomes COMPLETED, which isPlayable still
            // accepts, so a later play() starts the player again.
            if (pageActive && looping) {
                ++loopCount;
                mediaPlayer.start();
            } else {
                playerState = STATE_COMPLETED;
                stopProgressTracking();
                videoStateSubject.emit(new VideoStateEvent(VideoState.Completed));
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            playerState = STATE_ERROR;
            videoStateSubject.emit(new VideoStateEvent(VideoState.Error));
            return true;
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                videoStateSubject.emit(new VideoStateEvent(VideoState.Buffering));
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                videoStateSubject.emit(new VideoStateEvent(VideoState.Buffered));
                break;
            }
            // Returning false leaves the info unhandled; only buffering start and end become
            // events.
            return false;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The icon and volume are set for the opposite of the current flag first, then the
            // flag flips, so muted keeps matching what the icon shows.
            setVolumeAndIcon(!muted);
            muted = !muted;
        }
    };

    @Override
    public boolean setActive(boolean active) {
        // Activating with autoPlay on tries play(), which does nothing until the player is
        // prepared; the prepared listener then starts it instead. Every other case pauses.
        pageActive = active;
        if (autoPlay && active) {
            play();
        } else {
            pause();
        }
        return active;
    }

    boolean hasVideoUrl() {
        return videoUrl != null;
    }

    /**
     * Builds a fresh player for videoUrl and starts asynchronous preparation; the outcome arrives
     * on preparedListener or errorListener. With preserveTexture true it needs a live surface and
     * binds it now; with false, onSurfaceTextureAvailable binds the surface later.
     */
    private synchronized void prepare(boolean preserveTexture) {
        if (preserveTexture && surface == null) {
            return;
        }
        if (!hasVideoUrl()) {
            return;
        }
        // Any earlier player is reset and released first, so at most one player exists at a time.
        releasePlayer();

        try {
            mediaPlayer = new MediaPlayer();
            if (audioSessionId != 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            } else {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            if (preserveTexture) {
                mediaPlayer.setSurface(surface);
            }
            if (videoUrl != null) {
                mediaPlayer.setDataSource(getContext(), Uri.parse(videoUrl));
                mediaPlayer.setOnInfoListener(infoListener);
                if (onBufferingUpdateListener != null) {
                    mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
                }
            }

            mediaPlayer.prepareAsync();
            playerState = STATE_CHECKING_AVAILABILITY;
            videoStateSubject.emit(new VideoStateEvent(VideoState.Preparing));
        } catch (IOException e) {
            playerState = STATE_ERROR;
        }
    }

    /**
     * Scales the TextureView content about its centre to keep the video's aspect ratio. With
     * cropToFit and a video wider than the view, the width grows to match the view's height; in
     * every other case the width fills the view and the height follows. Example: view 1080x1920
     * and video 1920x1080 (ratio about 1.78). cropToFit gives width 3413, scaleX 3.16 and scaleY
     * 1; without it, height is 1080/1.78 = 607 and scaleY is about 0.32.
     */
    synchronized void updateTransform() {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();

        float videoAspectRatio = (float) videoWidth / videoHeight;

        int newWidth = viewWidth;
        int newHeight = viewHeight;
        if (cropToFit && videoAspectRatio > (float) viewWidth / viewHeight) {
            newWidth = (int) (viewHeight * videoAspectRatio);
        } else {
            newHeight = (int) (viewWidth / videoAspectRatio);
        }
        scaledHeight = newHeight;
        Matrix matrix = transformMatrix;
        matrix.reset();
        float scaleX = newWidth / (float) viewWidth;
        float scaleY = newHeight / (float) viewHeight;
        matrix.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
        textureView.setTransform(matrix);
    }

    public void resetLoopCount() {
        loopCount = 0;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The session lifecycle stream builds a player on Started, which needs an existing
        // surface, and releases it on Stopped.
        AnalyticsSession.Sharing.events()
                .compose(ViewLifecycle.bind(this))
                .subscribe(new ApiSubscriber<Object>() {
                    @Override
                    public void onNext(Object event) {
                        super.onNext(event);
                        if (event instanceof AnalyticsSession.LifecycleEvent.Started) {
                            prepare(true);
                        } else if (event instanceof AnalyticsSession.LifecycleEvent.Stopped) {
                            releasePlayer();
                        }
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Tracking stops before the player goes, so the current watch span is added to watchedTime
        // and the poll ends.
        stopProgressTracking();
        releasePlayer();
        super.onDetachedFromWindow();
    }

    /**
     * Drops the player and returns to IDLE; does nothing when no player exists. The progress poll
     * is not stopped here; it then sees a duration of -1 and skips its ticks.
     */
    synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            playerState = STATE_IDLE;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once the video size is known, the view takes the video's aspect ratio. An exact side is
        // kept and the other follows from the ratio, capped by any AT_MOST limit; with neither
        // side exact, the raw video size is used, capped the same way. Example: width EXACTLY
        // 1080, height AT_MOST 2000 and video 1920x1080 give height 1080*1080/1920 = 607.
        if (videoWidth > 0 && videoHeight > 0) {
            int width = -1;
            int height = -1;
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                width = MeasureSpec.getSize(widthMeasureSpec);
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    height = MeasureSpec.getSize(heightMeasureSpec);
                } else {
                    height = width * videoHeight / videoWidth;
                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                        height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                    }
                }
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec);
                width = height * videoWidth / videoHeight;
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
            } else {
                width = videoWidth;
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                height = videoHeight;
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
            }
            // The texture gets exactly the computed size, while the icon may take any size up to
            // it.
            if (textureView != null) {
                textureView.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            volumeIcon.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            setMeasuredDimension(width, height);
        } else {
            // Until a nonzero video size is known, normal FrameLayout measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setIconVisible(boolean visible) {
        volumeIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * True only in MEDIA_EXISTS, PLAYING, PAUSED or COMPLETED, with a player present.
     */
    private synchronized boolean isPlayable() {
        return mediaPlayer != null && playerState != STATE_ERROR && playerState != STATE_IDLE
                && !(playerState == STATE_CHECKING_AVAILABILITY || playerState == STATE_STOPPED);
    }

    private synchronized boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public synchronized void play() {
        if (isPlayable()) {
            // Applies the current mute flag to the player and sets the matching icon before
            // starting.
            setVolumeAndIcon(muted);
            if (shouldTransform) {
                updateTransform();
            }
            mediaPlayer.start();
            playerState = STATE_PLAYING;
            videoStateSubject.emit(new VideoStateEvent(VideoState.Playing));
            // Progress reporting and watch timing run only when a DurationCallback is set and the
            // player has actually started.
            if (durationCallback != null && isPlaying()) {
                stopProgressTracking();
                // stopProgressTracking has just added any open span to watchedTime, so restarting
                // the clock here loses no time.
                watchStartTime = SystemClock.elapsedRealtime();
                // Any older poll subscription is disposed before a new one is made on each play. It
                // reports percent every 400 ms until stopProgressTracking.
                durationDisposable = Flowable.interval(400L, TimeUnit.MILLISECONDS)
                        .onBackpressureDrop()
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object tick) {
                                // Runs on the interval's own thread, and getDuration and
                                // getCurrentPosition lock on the view. After releasePlayer, the
                                // duration is -1 and the tick does nothing. Example: position
                                // 15000 ms of a 60000 ms video gives 25.
                                int duration = getDuration();
                                if (duration > 0) {
                                    int percent = getCurrentPosition() * 100 / duration;
                                    // Out-of-range percentages go to the crash reporter instead of
                                    // the callback.
                                    if (percent < 0 || percent > 100) {
                                        IllegalStateException illegalStateException = new IllegalStateException("Position percentage is wrong. Current " + getCurrentPosition() + " Position " + duration);
                                        CrashReporter.logException(illegalStateException, Json.toJson(UsageEvent.EventCategory.item));
                                    } else if (durationCallback != null && mediaPlayer != null) {
                                        durationCallback.onProgress(percent);
                                    }
                                }
                            }
                        });
            }
        }
    }

    public synchronized void pause() {
        // Only a player that is actually playing is paused, so pausing an idle, preparing or
        // completed view emits nothing.
        if (isPlayable() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playerState = STATE_PAUSED;
            videoStateSubject.emit(new VideoStateEvent(VideoState.Paused));
            stopProgressTracking();
        }
    }

    /**
     * Closes the watch-time span and ends the poll; calling it again while nothing runs changes
     * nothing.
     */
    private void stopProgressTracking() {
        updateWatchedTime();
        if (durationDisposable != null) {
            durationDisposable.dispose();
            durationDisposable = null;
        }
    }

    /**
     * Sets volume 0 or 1 on both channels and shows the matching icon; mediaPlayer must be
     * non-null here.
     */
    private synchronized void setVolumeAndIcon(boolean mute) {
        if (mute) {
            volumeIcon.setImageResource(R.drawable.ic_audio_off);
            mediaPlayer.setVolume(0, 0);
        } else {
            volumeIcon.setImageResource(R.drawable.ic_audio_on);
            mediaPlayer.setVolume(1, 1);
        }
    }

    /**
     * Returns -1 when no player exists; the poll relies on this value through getDuration.
     */
    public synchronized int getCurrentPosition() {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.getCurrentPosition();
    }

    public synchronized int getDuration() {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.getDuration();
    }

    public synchronized void seekTo(int milliseconds) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(milliseconds);
        }
    }

    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
    }

    public void setShouldTransform(boolean shouldTransform) {
        this.shouldTransform = shouldTransform;
    }

    /** The URL of the video that this view plays; null until one is set. */
    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Only a URL that differs ignoring case rebuilds the player. url must not be null because
     * equalsIgnoreCase is called on it, and the first URL always differs from the null field.
     * prepare(false) binds no surface; onSurfaceTextureAvailable supplies it.
     */
    public void setVideoUrl(String url) {
        if (!url.equalsIgnoreCase(this.videoUrl)) {
            videoUrl = url;
            prepare(false);
        }
    }

    /**
     * Only stores the size. onMeasure and updateTransform read it, and a zero on either side makes
     * onMeasure fall back to FrameLayout measuring.
     */
    public synchronized void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    /**
     * Takes effect on the next play(); the running player's volume is not changed here.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setPageActive(boolean active) {
        pageActive = active;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        // Read only in prepare, so it reaches the next player built, not one already preparing.
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setForeground(Drawable drawable) {
        super.setForeground(drawable);
    }

    public io.reactivex.rxjava3.core.Observable<VideoStateEvent> getVideoStateObservable() {
        return videoStateSubject.events();
    }

    public enum VideoState {
        Preparing,
        Prepared,
        Playing,
        Paused,
        Stopped,
        Completed,
        Error,
        Buffering,
        Buffered
    }

    /**
     * A start time of 0 means no span is open. Example: a span started at 10000 ms and closed at
     * 14500 ms adds 4500 ms and resets the start to 0.
     */
    private void updateWatchedTime() {
        if (watchStartTime != 0) {
            watchedTime += (SystemClock.elapsedRealtime() - watchStartTime);
        }
        watchStartTime = 0;
    }

    /**
     * Also closes any open span, so playback after this call is not counted until play() opens a
     * new one.
     */
    public long getTotalWatchedTime() {
        updateWatchedTime();
        return watchedTime;
    }

    public void setDurationCallback(DurationCallback durationCallback) {
        this.durationCallback = durationCallback;
    }

    public interface DurationCallback {
        void onProgress(int percentage);
    }

    public static class VideoStateEvent extends EventEmitter.Event<VideoState> {
        public VideoStateEvent(VideoState type) {
            super(type);
        }

        /** The state that the player entered. */
        public VideoState getState() {
            return getType();
        }

        /** The state, so that an event can be destructured as (state). */
        public VideoState component1() {
            return getType();
        }
    }
}
