/*
 * Plays one video URL full screen on a black background, with a media controller, a loading
 * spinner and, for VAST items, a label with a call-to-action button. handleIntent copies the
 * launch extras into fields on create and on each new intent. onCreate builds the views, onResume
 * starts playback through playVideo, the connection subscription restarts or resumes it when the
 * network returns, and onPrepared sizes and starts the player. Progress and completion feed
 * AdHelper ad tracking through the shared firedImpressions array, which finish returns to the
 * caller with the playback position. The orientation listener and the
 * lockedPortrait/lockedLandscape flags keep fullscreen toggles from being undone by the next
 * sensor reading.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads2.VideoIntentFactory;
import app.feed.text.UiUtils;
import app.lifecycle.ActivityLifecycle;
import app.math.ColorUtils;
import app.usage.UsageEvents;
import ads.reporting.AdHelper;
import ads.view.VastUtils;
import ads.view.VideoAdSession;
import io.reactivex.rxjava3.functions.Consumer;
import flipboard.core.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLTextView;
import flipboard.gui.MediaControllerView;
import flipboard.gui.VideoPlayerView;
import flipboard.gui.section.SectionTimeSpent;
import flipboard.gui.section.SectionUsageTracker;
import flipboard.history.ViewHistoryHelper;
import flipboard.io.ConnectionState;
import flipboard.io.NetworkAvailableEvent;
import flipboard.model.AdMetricValues;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.AdManager;
import flipboard.service.FeedItemCache;
import flipboard.service.FeedItemUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

/**
 * Displays a video on a black background. Can be reached from an Ad or from a normal article.
 */
public class VideoActivity extends FlipboardActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, View.OnClickListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * All log output of this activity goes to the "video" log.
     */
    private static final FlipLog log = FlipLog.getLog("video");

    /**
     * Read from extra_section_id; used to look up the section, or to create it.
     */
    private String sectionId;
    private String videoUrl;
    /**
     * Only the value "type_h264" makes logVideoPlayback send a playback event.
     */
    private String videoType;
    private String articleUrl;
    private boolean isPortrait;
    /**
     * -1 means no position to restore. Set from the intent, the saved state or a call-to-action
     * click, and in playVideo it takes precedence over the vast_seek_to extra.
     */
    private int resumePosition;
    private String navFrom;
    /**
     * Read from the "impressionValues" extra; when null, finish and the controller's start skip
     * their ad metric logs.
     */
    private AdMetricValues adMetricValues;
    private Section section;
    private FeedItem feedItem;

    /**
     * Lets onResume tell the first resume apart from later ones.
     */
    private boolean firstResume = true;

    /**
     * Whether the player has been prepared
     */
    private boolean prepared = false;

    /**
     * If we play a Vast video, we keep track of which progress impressions have already been fired
     */
    private boolean[] firedImpressions = new boolean[5];
    /**
     * Both come from the resolved feed item. A non-null flintAd makes completion close the
     * activity and enables the call-to-action click.
     */
    private Vast vast = null;
    private Ad flintAd = null;

    /**
     * When a video is played from a normal feed item, we send a usage log event to the server.
     * Make sure the usage log event is not sent twice
     */
    private boolean usageLogged = false;

    /**
     * Percentage of the video watched (0 to 100), or -1 if not yet known
     */
    private int playbackPercent = -1;
    /**
     * Set in onPrepared. While it is still 0, logVideoPlayback reports 0 percent instead of
     * dividing by it.
     */
    private int durationMs = 0;
    /**
     * Falls back to its current value, so a new intent without the extra keeps the earlier
     * setting.
     */
    private boolean openedFromBriefing = false;

    /**
     * True after completion, or after a seek to exactly the duration; it makes the controller's
     * getCurrentPosition report the full duration.
     */
    private boolean completed = false;

    /**
     * Created in playVideo only when flintAd carries vendor verification scripts, and cleared in
     * finish after finishTracking.
     */
    private VideoAdSession adSession = null;

    /**
     * When the user switches to/from fullscreen with the controls, we keep track of which orientation they chose
     * and ignore the accelerometer until it reports the matching orientation.
     */
    private boolean lockedPortrait = false;
    /**
     * Counterpart of lockedPortrait for a landscape choice; the orientation listener clears it at
     * the first landscape reading.
     */
    private boolean lockedLandscape = false;

    /**
     * Listener used when requesting audio focus while viewing a video
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * Follows the device's rotation from onCreate until onDestroy
     */
    private OrientationEventListener orientationListener;


    /**
     * Created in onCreate; nothing creates it when the activity has no intent.
     */
    VideoPlayerView videoPlayer;

    /**
     * Its callbacks, defined in onCreate, translate controller actions into player calls and ad
     * trackers.
     */
    MediaControllerView mediaController;

    /**
     * Set in onPrepared; logVideoPlayback subtracts it from the current time to get time_spent.
     */
    private long playbackStart;
    /**
     * Read from "log_usage"; gates item-view logging, view history and trackItemViewed.
     */
    private boolean logUsage;
    /**
     * Shown by playVideo while playbackPercent is -1, and hidden once the player reports a
     * non-zero video size.
     */
    private FLBusyView busyView;

    /**
     * Inflated only for VAST items; when it is null, updateVastLabelVisibility does nothing.
     */
    private View vastLabel;

    /**
     * Last size reported by the player, kept so that onConfigurationChanged can resize the view
     * without asking the player.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Set only when playVideo gets through its try block. A later resume that finds it still false
     * closes the activity.
     */
    private boolean playbackStarted;

    /**
     * Finishes the activity manually
     */
    private void dismiss() {
        // The playback usage event is sent before finish builds the result.
        log.d("VideoActivity dismiss");
        logVideoPlayback();
        finish();
    }

    /**
     * Derives orientation from the default display's current pixel size rather than from the
     * configuration. For example, 1080x1920 gives portrait, 1920x1080 gives landscape, and equal
     * sides give square.
     */
    private int getDisplayOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int orientation;
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if (width == height) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (width < height) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    /**
     * Called from both onCreate and onNewIntent, so every field read here is overwritten by the
     * newest intent.
     */
    private void handleIntent(Intent intent) {
        videoUrl = intent.getStringExtra("video_url");
        videoType = intent.getStringExtra("video_type");
        isPortrait = intent.getBooleanExtra("extra_is_portrait", false);
        resumePosition = intent.getIntExtra("vast_resume_position", -1);
        sectionId = intent.getStringExtra("extra_section_id");

        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing);

        // If the user has no section with this id, a placeholder section is created and added to
        // the user, so later lookups by that id find it.
        if (sectionId != null) {
            section = FlipboardManager.getInstance().getUser().getSectionById(sectionId);
            if (section == null) {
                section = new Section(sectionId, null, null, null, null, false);
                service.getUser().addSection(section);
            }
        }

        if (videoUrl == null) {
            log.e("No URL given");
            finish();
        }

        String feedItemId = intent.getStringExtra("feed_item_id");
        // The feed item is resolved only when both an item id and a section are available;
        // otherwise it keeps its previous value.
        if (feedItemId != null && section != null) {
            feedItem = section.getFeedItem(feedItemId);
            if (feedItem == null) {
                // An ad placed in the feed is not among the section's items: its launcher cached it.
                feedItem = FeedItemCache.INSTANCE.getItem(sectionId, feedItemId);
            }
            // The unwrapped item is the one later read for VAST data, the ad, video info and the
            // label texts.
            feedItem = FeedItemUtil.unwrapActivityItem(feedItem);
        }

        if (feedItem != null) {
            vast = feedItem.getVAST();
            flintAd = feedItem.getFlintAd();
        }

        // May be null; every ad metric call made through this field checks for null first.
        adMetricValues = intent.getParcelableExtra("impressionValues");

        // Progress impressions that were already fired arrive from the launcher, and finish hands
        // the array back under the same key, so a relaunch does not repeat them. A missing extra
        // yields five fresh false slots.
        firedImpressions = intent.getBooleanArrayExtra("video_fired_imp");
        if (firedImpressions == null) {
            firedImpressions = new boolean[5];
        }

        articleUrl = intent.getStringExtra("article_url");
        navFrom = intent.getStringExtra("flipboard_nav_from");
        logUsage = intent.getBooleanExtra("log_usage", false);
    }

    /**
     * Points the player at the URI, restores the position, starts ad verification and requests
     * audio focus. The spinner is shown only while no playback percentage has been recorded since
     * the last reset.
     */
    private void playVideo(Uri videoUri) {
        if (playbackPercent == -1) {
            busyView.setVisibility(View.VISIBLE);
        }
        try {
            videoPlayer.setVideoURI(videoUri);

            // A resumePosition of 0 or more wins, including 0; otherwise vast_seek_to is used only
            // when it is above 0. For example, resumePosition -1 with an extra of 5000 seeks to
            // 5000 ms.
            int seekTo = -1;
            Intent intent = getIntent();
            if (intent != null) {
                seekTo = intent.getIntExtra("vast_seek_to", -1);
            }

            if (resumePosition >= 0) {
                videoPlayer.seekTo(resumePosition);
            } else if (seekTo > 0) {
                videoPlayer.seekTo(seekTo);
            }

            //start Video Ad Session.
            if (flintAd != null && flintAd.vendor_verification_scripts != null) {
                // When there is VAST data, the ad session loads only after the player reports that
                // it has buffered 100 percent.
                adSession = VideoAdSession.Factory.create(getContentView(), this, flintAd.vendor_verification_scripts);
                // Load ad once buffering is complete.
                if (vast != null) {
                    videoPlayer.setBufferingUpdateCallback(new VideoPlayerView.VideoBufferingListener() {
                        @Override
                        public void onBuffering(int percent) {
                            if (percent >= 100) {
                                // adSession is null after finish, so a late buffering callback
                                // does not load the ad.
                                if (adSession != null) {
                                    adSession.load(true);
                                }
                            }
                        }
                    });
                }

                // Tracking starts right after creation, whether or not a load is pending.
                adSession.startTracking();
            }

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // The listener ignores focus changes. It is kept in a field so that onPause and
                // onCompletion can abandon focus with the same object.
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {
                    }
                };
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // An exception thrown above is only logged and skips this line, which leaves
            // playbackStarted false for onResume to act on.
            playbackStarted = true;

        } catch (Exception ex) {
            log.errorThrowable(ex);
        }
    }

    /**
     * The VAST label is visible only in portrait; landscape and square both hide it.
     */
    private void updateVastLabelVisibility(int orientation) {
        if (vastLabel != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                vastLabel.setVisibility(View.VISIBLE);
            } else {
                vastLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from onDestroy, and from onNewIntent before the fields change, so each item's watched
     * time is reported against that item.
     */
    private void logPlaybackDuration() {
        log.debug("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", videoPlayer.getTotalWatchedTime());
        log.debug("VideoActivity activeTime: %s seconds", activeTime / 1000.0);
        log.debug("VideoActivity: now-lastActivityTime (sec): %s ", (System.currentTimeMillis() - lastActivityTime) / 1000.0);

        if (logUsage && feedItem != null) {
            UsageEvents.trackItemViewed(feedItem, section, false, 1, 1, videoPlayer.getTotalWatchedTime(), null, null, false, -1, false);
        }
    }

    @Override
    public String getUsageName() {
        return "video";
    }

    /**
     * Sends at most one playback event per prepare, because onPrepared resets usageLogged. When
     * the percent is unknown it is taken from the position, e.g. 30000 of 120000 ms gives 25
     * (integer division).
     */
    void logVideoPlayback() {
        if ("type_h264".equals(videoType) && !usageLogged) {
            usageLogged = true;
            long duration = System.currentTimeMillis() - playbackStart;
            if (playbackPercent == -1) {
                playbackPercent = durationMs == 0 ? 0 : videoPlayer.getCurrentPosition() * 100 / durationMs;
            }
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
            event.set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.url, articleUrl)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.success, Integer.valueOf(playbackPercent))
                    .set(UsageEvent.CommonEventData.time_spent, Long.valueOf(duration));
            if (feedItem != null) {
                event.set(UsageEvent.CommonEventData.server_properties, feedItem.findAdditionalUsage())
                        .set(UsageEvent.CommonEventData.item_partner_id, feedItem.getPartnerID());
            }
            event.submit();
        }
    }

    /**
     * Logs the ad load metric only once the player has been prepared, adds the section's time
     * spent, and returns the position, completion flag and fired impressions to the caller.
     */
    @Override
    public void finish() {
        if (prepared && adMetricValues != null) {
            long totalWatchedTime = videoPlayer.getTotalWatchedTime();
            AdManager.logAdLoadMetric(adMetricValues.getPlayback_duration(), totalWatchedTime, null, false, null, openedFromBriefing);
        }

        Intent intent = new Intent();

        // Inherited active time plus the current stretch since lastActivityTime; for example,
        // 40000 ms plus a stretch that began 10 s ago gives 50000.
        long timeTintSpent = activeTime;
        if (lastActivityTime > 0) {
            timeTintSpent += System.currentTimeMillis() - lastActivityTime;
        }

        if (section != null) {
            SectionUsageTracker.instances.add(new SectionTimeSpent(section.getSectionId(), timeTintSpent));
        }
        if (videoPlayer != null) {
            intent.putExtra("vast_seek_to", videoPlayer.getCurrentPosition());
            // This flag is true only after onCompletion set the percent to 100.
            intent.putExtra("result_data_playback_completed", playbackPercent == 100);
        }
        if (adSession != null) {
            adSession.finishTracking();
        }
        // Clearing it stops the buffering callback from loading the ad after tracking has
        // finished.
        adSession = null;
        intent.putExtra("video_fired_imp", firedImpressions);
        setResult(3, intent);
        super.finish();
        // Replaces the default exit animation with a fade, after super.finish.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The subscription is bound to the activity's lifecycle. On each NetworkAvailableEvent, a
        // position of 0 or less reruns the whole playVideo setup, and a later position just
        // resumes the player.
        if (videoUrl != null) {
            FlipboardManager.getInstance().getNetworkManager().connectionState()
                    .compose(ActivityLifecycle.bindToActivity(VideoActivity.this))
                    .subscribe(new Consumer<ConnectionState>() {
                        @Override
                        public void accept(ConnectionState connectionState) {
                            if (connectionState instanceof NetworkAvailableEvent) {
                                int currentPosition = videoPlayer.getCurrentPosition();
                                if (currentPosition <= 0) {
                                    playVideo(Uri.parse(videoUrl));
                                } else {
                                    videoPlayer.start();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        log.d("VideoActivity onPause");

        // The collapse metric is logged only when the item carries video metric values.
        if (feedItem != null && feedItem.getVideoInfo() != null && feedItem.getVideoInfo().metric_values != null) {
            AdManager.logAdMetricSimple(feedItem.getVideoInfo().metric_values.getCollapse(), flintAd, true, openedFromBriefing);
        }

        if (adSession != null) {
            // Collapse Ad Session tracking.
            adSession.collapse();
        }

        // The usage event is sent before super.onBackPressed closes the activity.
        logVideoPlayback();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Shows the controller only while no touch is active and the activity is resumed and not
        // finishing.
        if (!service.isTouchActive() && mediaController != null && resumed && !isFinishing()) {
            mediaController.showController();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Focus is released when the video ends, not only when the activity pauses.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        // Reports 100 percent with the player's real duration, using the shared impressions array
        // so that no tracker fires twice.
        AdHelper.trackVideoProgress(feedItem, 100, adMetricValues, adSession, mp.getDuration(),
                            this, VastUtils.getTrackingEvents(vast), firedImpressions, true, openedFromBriefing);

        playbackPercent = 100;
        completed = true;

        // An ad closes as soon as it completes; other videos show the controller so the user can
        // replay or move on.
        if (flintAd != null) {
            dismiss();
        } else {
            mediaController.showController();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-lays out the content, then fits the video to the display's new shape using the stored
        // dimensions.
        View contentView = getContentView();
        if (contentView != null) {
            contentView.requestLayout();
            contentView.invalidate();
        }
        if (videoPlayer != null) {
            int orientation = getDisplayOrientation();
            videoPlayer.setVideoSize(videoWidth, videoHeight, orientation);
            updateVastLabelVisibility(orientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.d("VideoActivity onCreate");
        // The window feature has to be requested before the content view is set, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        autoRotate = false;

        Intent intent = getIntent();
        if (intent == null) {
            // Without an intent no views are built and nothing plays.
            return;
        }

        handleIntent(intent);
        // A player made anew after the screen turned carries on from where onSaveInstanceState
        // left it.
        if (savedInstanceState != null) {
            // A position saved by onSaveInstanceState overrides the one from the intent.
            resumePosition = savedInstanceState.getInt("vast_resume_position", resumePosition);
        }

        // The item view and view-history entry are recorded once per creation, and again in
        // onNewIntent for each new item.
        if (logUsage && feedItem != null) {
            // Timestamp the view only if the action needs to be logged
            UsageEvents.logItemView(feedItem, section, navFrom, null, null, -1, false);
            ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem);
        }

        setContentView(R.layout.video_landscape);
        // set black bg to this layout for solid black bg
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.video_landscape_layout);
        relativeLayout.setBackgroundColor(UiUtils.getColorRes(this, R.color.true_black));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The touch listener toggles the controller. The progress listener feeds each percentage
        // to AdHelper along with the shared impressions array.
        videoPlayer = new VideoPlayerView(this, new VideoPlayerView.VideoTouchListener() {
            @Override
            public void onVideoTouched() {
                if (resumed && !isFinishing()) {
                    if (mediaController.isControllerVisible()) {
                        mediaController.hideController();
                    } else {
                        mediaController.showController();
                    }
                }
            }
        }, new VideoPlayerView.VideoProgressListener() {
            @Override
            public void onProgress(int percent) {
                AdHelper.trackVideoProgress(feedItem, percent, adMetricValues, adSession,
                        videoPlayer.getDuration(), VideoActivity.this, VastUtils.getTrackingEvents(vast), firedImpressions, true, openedFromBriefing);
            }
        });

        relativeLayout.addView(videoPlayer, layoutParams);
        videoPlayer.setOnCompletionListener(this);
        videoPlayer.setOnErrorListener(this);
        videoPlayer.setOnPreparedListener(this);
        videoPlayer.setOnClickListener(this);
        // A generated id is required because the controller and the VAST label are positioned
        // relative to the player by id.
        videoPlayer.setId(View.generateViewId());

        // Set up controller with the correct view hierarchy to give correct spacing to UI elements
        mediaController = new MediaControllerView(this, new MediaControllerView.MediaPlayerController() {
            @Override
            public void start() {
                // Clearing completed makes getCurrentPosition report the live position again.
                completed = false;
                videoPlayer.start();
                if (adSession != null) {
                    adSession.resume();
                }
                if (adMetricValues != null) {
                    AdManager.logAdMetricSimple(adMetricValues.getResume(), flintAd, true, openedFromBriefing);
                }
            }

            @Override
            public FeedItem getCurrentItem() {
                if (section != null && feedItem != null) {
                    // Returns the section's next video item after feedItem, or null without a
                    // section or item.
                    return section.getNextItem(feedItem, "video");
                }
                return null;
            }

            @Override
            public void pause() {
                videoPlayer.pause();
                if (adSession != null) {
                    // Pausing marks the ad session as skipped, and also fires the pause trackers.
                    adSession.skip();
                }
                AdHelper.firePauseTrackers(adMetricValues, flintAd, VastUtils.getTrackingEvents(vast), openedFromBriefing);
            }

            @Override
            public void stopPlayback() {
                AdHelper.fireRewind(adMetricValues, flintAd, openedFromBriefing);
            }

            @Override
            public int getDuration() {
                return videoPlayer.getDuration();
            }

            @Override
            public int getCurrentPosition() {
                // After the end, the controller is given the full duration so its bar stays full.
                if (completed) {
                    return videoPlayer.getDuration();
                } else {
                    return videoPlayer.getCurrentPosition();
                }
            }

            @Override
            public void seekTo(int i) {
                // True only for an exact match; for example, with a 60000 ms duration, seeking to
                // 60000 sets it and seeking to 59999 clears it.
                completed = i == videoPlayer.getDuration();
                videoPlayer.seekTo(i);
            }

            @Override
            public int getBufferPercentage() {
                return videoPlayer.getBufferPercentage();
            }

            @Override
            public boolean isPlaying() {
                return videoPlayer.isPlaying();
            }

            @Override
            public boolean isFullscreen() {
                // Fullscreen means the display's shape matches the video's orientation, as given
                // by the extra_is_portrait flag.
                int orientation = getDisplayOrientation();
                if (isPortrait) {
                    return orientation == Configuration.ORIENTATION_PORTRAIT;
                } else {
                    return orientation == Configuration.ORIENTATION_LANDSCAPE;
                }
            }

            @Override
            public void enterFullscreen() {
                // Requests the sensor orientation that matches the video and sets the matching
                // lock flag, so that the orientation listener does not hand rotation back to the
                // user before the device reaches that orientation.
                if (isPortrait) {
                    lockedPortrait = true;
                    lockedLandscape = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    lockedPortrait = false;
                    lockedLandscape = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            @Override
            public void exitFullscreen() {
                // Leaving fullscreen always requests portrait, whatever the video's orientation.
                lockedPortrait = true;
                lockedLandscape = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            @Override
            public boolean hasPlaylist() {
                // A playlist needs a video item in a section whose metadata has the video icon
                // flag set.
                return feedItem != null && feedItem.isVideo() && section != null && section.getMetadata().getVideoIcon();
            }

            @Override
            public boolean hasNext() {
                if (section != null && feedItem != null) {
                    FeedItem nextItem = section.getNextItem(feedItem, "video");

                    // A neighbour counts only if it has a video URL; next and previous launch the
                    // neighbour without checking its URL again.
                    return nextItem != null && nextItem.getVideoUrl() != null;
                }
                return false;
            }

            @Override
            public boolean hasPrevious() {
                if (section != null && feedItem != null) {
                    FeedItem previousItem = section.getPreviousItem(feedItem, "video");

                    return previousItem != null && previousItem.getVideoUrl() != null;
                }
                return false;
            }

            @Override
            public void next() {
                if (section != null && feedItem != null) {
                    FeedItem nextItem = section.getNextItem(feedItem, "video");
                    if (nextItem != null) {
                        // Relaunches the video activity through VideoIntentFactory with the
                        // neighbouring item, keeping the section id and navFrom.
                        VideoIntentFactory.startVideo(VideoActivity.this, sectionId, null, nextItem, nextItem.getVideoUrl(), navFrom, true, true, null);
                    }
                }
            }

            @Override
            public void previous() {
                if (section != null && feedItem != null) {
                    FeedItem previousItem = section.getPreviousItem(feedItem, "video");
                    if (previousItem != null) {
                        VideoIntentFactory.startVideo(VideoActivity.this, sectionId, null, previousItem, previousItem.getVideoUrl(), navFrom, true, true, null);
                    }
                }
            }
        });
        // Called only once the controller has been constructed with its callbacks.
        mediaController.setupListeners();

        RelativeLayout.LayoutParams mediaControllerLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Aligning all four edges to the player makes the controller overlay the video exactly.
        mediaControllerLayoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, videoPlayer.getId());
        mediaControllerLayoutParam.addRule(RelativeLayout.ALIGN_TOP, videoPlayer.getId());
        mediaControllerLayoutParam.addRule(RelativeLayout.ALIGN_START, videoPlayer.getId());
        mediaControllerLayoutParam.addRule(RelativeLayout.ALIGN_END, videoPlayer.getId());
        relativeLayout.addView(mediaController, mediaControllerLayoutParam);

        if (feedItem != null && feedItem.isVast()) {
            vastLabel = getLayoutInflater().inflate(R.layout.vast_label, null);
            vastLabel.setVisibility(View.INVISIBLE);

            FLTextView ctaText = (FLTextView) vastLabel.findViewById(R.id.vast_call_to_action);
            FLTextView labelText = (FLTextView) vastLabel.findViewById(R.id.vast_video_label);
            TextView captionText = (TextView) vastLabel.findViewById(R.id.vast_video_caption);

            RelativeLayout.LayoutParams vastLabelLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // A missing or empty reason hides the label text but keeps its space, because it is
            // set to INVISIBLE rather than GONE.
            String reasonText = feedItem.getReason() != null ? feedItem.getReason().getText() : "";
            if (TextUtils.isEmpty(reasonText)) {
                labelText.setVisibility(View.INVISIBLE);
            } else {
                labelText.setText(reasonText);
            }

            UiUtils.setTextOrHide(captionText, feedItem.getCaption());

            String callToAction = feedItem.getCta_text();
            if (TextUtils.isEmpty(callToAction)) {
                ctaText.setVisibility(View.INVISIBLE);
            } else {
                ctaText.setText(callToAction);
                ctaText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (flintAd != null) {
                            // Saves the position before leaving for the ad's destination, so that
                            // the next playVideo seeks back to it.
                            resumePosition = videoPlayer.getCurrentPosition();
                            AdManager.logAdClick(VastUtils.getClickTracking(vast), flintAd);
                            AdManager.handleAdClick(VideoActivity.this, section, flintAd, VastUtils.getClickThrough(vast));
                        }
                    }
                });
            }
            // The label sits below the player; its visibility is set later by
            // updateVastLabelVisibility.
            vastLabelLayout.addRule(RelativeLayout.BELOW, videoPlayer.getId());
            relativeLayout.addView(vastLabel, vastLabelLayout);
        }

        busyView = new FLBusyView(this);
        // The spinner is a square whose side comes from a dimension resource; it is centred and
        // tinted white.
        int BUSY_VIEW_SIZE = getResources().getDimensionPixelSize(R.dimen.video_player_loading_view_size);
        RelativeLayout.LayoutParams busyViewLayout = new RelativeLayout.LayoutParams(BUSY_VIEW_SIZE, BUSY_VIEW_SIZE);
        busyViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

        busyView.getIndeterminateDrawable().setColorFilter(
                ColorUtils.getColorFilter(Color.WHITE));
        relativeLayout.addView(busyView, busyViewLayout);

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The listener acts only while system auto-rotate is on and the requested
                // orientation is not already USER.
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER) {
                        // A reading within 5 degrees of 0 or 180 counts as portrait. A pending
                        // portrait lock is cleared, and otherwise rotation returns to the user
                        // unless a landscape lock is still waiting. A reading of -1, which the
                        // listener reports when the device lies flat, also falls in this band.
                        if (Math.abs(orientation) < 5 || Math.abs(orientation - 180) < 5) {
                            if (lockedPortrait) {
                                lockedPortrait = false;
                            } else {
                                if (!lockedLandscape) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                }
                            }
                        } else if (Math.abs(orientation - 90) < 5 || Math.abs(orientation - 270) < 5) {
                            if (lockedLandscape) {
                                lockedLandscape = false;
                            } else {
                                if (!lockedPortrait) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                }
                            }
                        }
                    }
                }
            }
        };
        // Stays enabled until onDestroy disables it.
        orientationListener.enable();


    }


    @Override
    public void onDestroy() {
        // The watched time is logged after the controller is hidden and the listener is disabled.
        if (mediaController != null && mediaController.isControllerVisible()) {
            mediaController.hideController();
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }

        logPlaybackDuration();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log.error("Error playing video ad: %d, %d", what, extra);
        // An error counts as 0 percent watched, and dismiss then logs playback and closes the
        // activity.
        playbackPercent = 0;
        dismiss();
        // Returning true marks the error handled, so the player does not report completion too,
        // which would set 100 percent and fire the completion trackers.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        log.d("VideoActivity onNewIntent");
        // The previous item's playback and watch time are logged before handleIntent overwrites
        // the fields. Resetting the percent makes the spinner show for the new video when onResume
        // calls playVideo.
        active = true;
        logVideoPlayback();
        logPlaybackDuration();
        playbackPercent = -1;

        handleIntent(intent);

        if (logUsage && feedItem != null) {
            // Timestamp the view only if the action needs to be logged
            UsageEvents.logItemView(feedItem, section, navFrom, null, null, -1, false);
            ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem);
        }
    }

    @Override
    protected void onPause() {
        log.d("VideoActivity onPause");
        // Focus is abandoned only if playVideo registered a listener.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        if (mediaController != null) {
            mediaController.hideController();
        }

        // The pause runs later through service.postAsync, and playback is logged only if the
        // player is still playing when the task runs.
        service.postAsync(new Runnable() {
            @Override
            public void run() {
                if (videoPlayer != null) {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                        logVideoPlayback();
                    }
                }
            }
        });
        super.onPause();
    }

    /**
     * Stores the size and duration, keeps the screen on, enables the controller, and resets the
     * per-playback usage flag and start time before starting.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();
        durationMs = mp.getDuration();

        mp.setOnVideoSizeChangedListener(this);
        mp.setScreenOnWhilePlaying(true);
        if (videoPlayer != null) {
            int orientation = getDisplayOrientation();
            videoPlayer.setVideoSize(videoWidth, videoHeight, orientation);
            updateVastLabelVisibility(orientation);
            mediaController.setEnabled(true);
            usageLogged = false;

            playbackStart = System.currentTimeMillis();
            completed = false;

            videoPlayer.start();

            // don't show the loading view once we start playing normally
            if (videoHeight > 0 && videoWidth > 0) {
                busyView.setVisibility(View.GONE);
            }
            // finish checks this before logging the ad load metric.
            prepared = true;
        }
    }

    @Override
    protected void onResume() {
        log.d("VideoActivity onResume");
        super.onResume();

        // A later resume whose first playback never started closes the activity.
        if (!firstResume && !playbackStarted) {
            finish();
        }
        firstResume = false;

        // Every resume, the first included, reloads the URI through playVideo, which also restores
        // any saved position.
        playVideo(Uri.parse(videoUrl));

        // Forces the window into fullscreen each time the activity resumes.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // remember the playback position and pause the player
        if (videoPlayer != null && videoPlayer.getDuration() > 0) {
            resumePosition = videoPlayer.getCurrentPosition();
            videoPlayer.pause();
            savedInstanceState.putInt("vast_resume_position", resumePosition);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        log.d("VideoActivity onStart");
        super.onStart();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        this.videoHeight = height;
        this.videoWidth = width;

        // Hides the spinner once the new size is non-zero, then fits the view to the current
        // display shape.
        if (height > 0 && width > 0) {
            busyView.setVisibility(View.GONE);
        }

        int orientation = getDisplayOrientation();
        videoPlayer.setVideoSize(width, height, orientation);
        updateVastLabelVisibility(orientation);
    }

    @Override
    public void applyRequestedOrientation() {
        // Always asks for the user's preferred orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
