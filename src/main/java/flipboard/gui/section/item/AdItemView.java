/*
 * Shows one ad asset in a feed, turns taps on the asset's hot spots into clicks or video playback,
 * and reports view and click metrics. bindAd stores the pending ad and sets up the button group.
 * bindItem then builds a verification session from that pending ad, so bindAd must run first. Each
 * layout change posts bindAsset, which picks an asset for the current size, maps its hot spots to
 * view coordinates and loads the image. Activation and visibility go to the ImpressionTracker;
 * onViewFinished logs the viewed metric with the count of log events for this ad since
 * startObserving, then renews the verification session and drops the subscription.
 */
package flipboard.gui.section.item;

import flipboard.gui.Activatable;

import io.reactivex.rxjava3.disposables.Disposable;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import app.ads2.ImpressionTracker;
import app.ads2.VideoIntentFactory;

import colors.ColorExtractor;


import app.feed.text.UiUtils;

import ads.view.NativeAdSession;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.core.content.res.ResourcesCompat;

import app.rx.ApiSubscriber;

public class AdItemView extends FrameLayout implements ChildViewHolder, Activatable, ImpressionTracker.ImpressionListener {
    private Ad ad;
    private FeedItem feedItem;
    private Ad.Asset asset;
    private Section section;
    /**
     * Keys are hot-spot rectangles in this view's pixel coordinates, built in bindAsset. The field
     * stays null until an asset with hot spots is bound, and findHotSpot then finds nothing.
     */
    private Map<RectF, Ad.HotSpot> hotSpotRects;
    /**
     * Set on ACTION_DOWN and cleared on cancel or up, so an ACTION_UP with no down before it in
     * this view never counts as a tap.
     */
    private boolean tapPending;
    private AdManager.PendingAd adPayload;
    FLMediaView mediaView;
    private ImageView imageView;
    /**
     * Set only by setVideoInfo; while it is null, a video-capable hot spot falls through to its
     * click_url branch.
     */
    private Ad.VideoInfo videoInfo;
    private List<String> clickTrackingUrls;
    private Disposable adSubscription;
    private AdButtonGroup buttonGroup;
    /**
     * Reset to zero by each startObserving and read once by onViewFinished, so each count covers
     * one observation window.
     */
    private AtomicInteger viewedCount = new AtomicInteger(0);
    /**
     * contains current ImpressionListener
     */
    private final ImpressionTracker impressionTracker = new ImpressionTracker(this);
    private NativeAdSession verificationSession = null;

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    /**
     * Returns the first entry whose rectangle holds the touch point; where rectangles overlap, the
     * map's iteration order decides.
     */
    private Ad.HotSpot findHotSpot(MotionEvent e) {
        if (hotSpotRects != null) {
            for (Map.Entry<RectF, Ad.HotSpot> entry : hotSpotRects.entrySet()) {
                if (entry.getKey().contains(e.getX(), e.getY())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public boolean canBeClosed() {
        return false;
    }

    /**
     * Starts verification tracking before the count is reset and the ad-log subscription opens;
     * onViewFinished undoes these steps.
     */
    public void startObserving() {
        if (verificationSession != null) {
            verificationSession.startTracking();
            verificationSession.startPlayback();
        }
        viewedCount.set(0);
        adSubscription = AdManager.adLogSubject.observe().subscribeWith(new ApiSubscriber<Ad>() {
            @Override
            public void onNext(Ad ad) {
                // This is a reference comparison, so only log events for this exact Ad instance
                // count, not events for an equal copy.
                if (ad == getAd(AdItemView.this)) {
                    getViewedCount(AdItemView.this).incrementAndGet();
                }
            }
        });
    }

    public boolean isHandlingScroll(int orientation) {
        return false;
    }

    /** The page activates its views while it is on screen; that is when the ad is seen. */
    @Override
    public boolean setActive(boolean active) {
        impressionTracker.setActive(active);
        // The requested state is returned as is; this view never refuses activation.
        return active;
    }

    public boolean onVisibilityChanged(boolean visible) {
        impressionTracker.setVisible(visible);
        return visible;
    }

    /** Each active period of the view is one observation window. */
    @Override
    public void onResume() {
        startObserving();
    }

    @Override
    public void onTimeSpent(long timeSpentMillis) {
        onViewFinished(timeSpentMillis);
    }

    public void onViewFinished(long visibleMillis) {
        // ad must already be set by bindAsset or setVideoInfo, or this call fails.
        AdMetricValues metricValues = ad.getMetricValues();

        if ((metricValues != null) && (metricValues.getViewed() != null)) {
            int times = viewedCount.get();
            AdManager.logAdMetricWithValue(metricValues.getViewed(),
                    visibleMillis, null, times != 0 ? Integer.valueOf(times) : null, false
            );
        }
        if (verificationSession != null) {
            verificationSession.finishTracking();
            // A finished session is not reused; a new one is made so the next startObserving
            // tracks a fresh session.
            startVerification();
        }

        if (adSubscription != null) {
            adSubscription.dispose();
            adSubscription = null;
        }
    }

    void bindAsset() {
        int width = getWidth();
        int height = getHeight();
        // Before the first layout the size is zero, so nothing is bound yet; onLayout calls this
        // again once the size is known.
        if (width <= 0 || height <= 0) {
            return;
        }
        adPayload.selectAsset(width, height);

        // Reference check: hot spots are rebuilt only when selectAsset returns a different asset,
        // so a re-layout that keeps the same asset keeps the existing map.
        if (asset != adPayload.asset) {
            asset = adPayload.asset;
            ad = adPayload.ad;

            if (asset.hot_spots != null) {
                // The scale maps the asset's own coordinates onto the current view size, and the
                // rectangles are built from it.
                float scale = asset.getScaleFactor(width, height);

                this.hotSpotRects = new ArrayMap<RectF, Ad.HotSpot>(asset.hot_spots.size());
                for (Ad.HotSpot hotSpot : asset.hot_spots) {
                    this.hotSpotRects.put(asset.getHotspotScreenRectF(hotSpot, scale, width, height), hotSpot);
                }
            }
        }

        if (asset != null) {
            // A remote URL takes precedence; a preloaded drawable is used only when there is no
            // URL.
            if (asset.url != null) {
                ImageLoader.with(getContext()).load(asset.url).into(mediaView);
            } else if (asset.drawable != null) {
                // The ImageView is made once, so its scale type follows allowLetterbox of the
                // first drawable asset bound.
                if (imageView == null) {
                    imageView = new ImageView(getContext());
                    if (asset.allowLetterbox) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    // Keeps the ad buttons drawn above the newly added image instead of hidden
                    // under it.
                    buttonGroup.bringToFront();
                }
                imageView.setImageDrawable(asset.drawable);

                // Set the background color based on the bitmap
                if (asset.drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) asset.drawable;
                    int defaultColor = UiUtils.getColorRes(getContext(), R.color.gray_dark);
                    // The extracted swatch fills the areas the image leaves empty, for example
                    // FIT_CENTER letterbox bars; gray_dark is used when no swatch is found.
                    int swatchColor = ColorExtractor.from(bitmapDrawable.getBitmap()).generate().getSwatchColor(defaultColor);
                    imageView.setBackgroundColor(swatchColor);
                }
            }
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bindItem(Section tocSection, Section section, FeedItem item) {
        feedItem = item;
        this.section = section;
        // Reads adPayload, so bindAd must have been called before this.
        startVerification();
        setTag(item);
    }

    public void bindAd(Section section, AdManager.PendingAd pendingAd) {
        adPayload = pendingAd;
        // These URLs act as the fallback for hot spots that carry no tracking URLs of their own.
        clickTrackingUrls = pendingAd.ad.click_tracking_urls;
        Ad.ButtonInfo buttonInfo = pendingAd.ad.getButtonInfo();
        if (buttonInfo != null) {
            buttonGroup.bind(section, buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(pendingAd.ad);
            buttonGroup.setVisibility(VISIBLE);
        } else {
            buttonGroup.setVisibility(GONE);
        }
    }

    public void startVerification() {
        if (adPayload.ad.vendor_verification_scripts != null) {
            verificationSession = NativeAdSession.Factory.create(getView(), getContext(), adPayload.ad.vendor_verification_scripts, false);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The context must be an Activity or this cast throws; registering makes a long press open
        // a context menu.
        Activity activity = (Activity) getContext();
        activity.registerForContextMenu(this);

        mediaView = findViewById(R.id.image);

        buttonGroup = findViewById(R.id.ad_buttons);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.tile_border_default, null);
        mediaView.setForeground(drawable);
        // Activation of the media view runs through runOnMain rather than directly in this call.
        FlipboardManager.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                mediaView.setActive(true);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // layout has changed, run bind asset again to check if the asset changed
            post(new Runnable() {
                @Override
                public void run() {
                    bindAsset();
                }
            });
        }
    }

    /**
     * Static accessors let the anonymous subscriber in startObserving reach these private fields.
     */
    static Ad getAd(AdItemView adItemView) {
        return adItemView.ad;
    }

    static AtomicInteger getViewedCount(AdItemView adItemView) {
        return adItemView.viewedCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result = false;

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tapPending = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (tapPending) {
                    tapPending = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tapPending) {
                    // Taps are ignored while FlipboardManager reports a touch as active.
                    if (!FlipboardManager.getInstance().isTouchActive()) {
                        Ad.HotSpot hotspot = findHotSpot(e);
                        if (hotspot != null) {
                            result = true;
                            // Hot-spot tracking URLs take precedence over the ad-level list.
                            List<String> clickUrls = hotspot.click_tracking_urls != null ? hotspot.click_tracking_urls : clickTrackingUrls;

                            // The tap-to-expand metric is logged even when the video has no URL
                            // and so does not start.
                            if (hotspot.video_supported && videoInfo != null) {
                                AdMetricValues metricValues = ad.metric_values;
                                if (metricValues != null) {
                                    AdManager.logAdMetricSimple(metricValues.getTap_to_expand(), ad, true, false);
                                }
                                if (videoInfo.url != null) {
                                    VideoIntentFactory.startAdVideo(getContext(), videoInfo, section);
                                }
                            } else if (hotspot.click_url != null) {
                                AdManager.handleAdClick((FlipboardActivity) getContext(), section, ad, hotspot.click_url);
                                AdManager.logAdClick(clickUrls, ad);
                            } else {
                                // A hot spot with no click URL and no playable video does not
                                // consume the tap, so the superclass handles it.
                                result = false;
                            }
                        }
                    }
                    tapPending = false;
                }
                break;
        }
        return result || super.onTouchEvent(e);
    }

    /**
     * This replaces the bound ad as well as the video info, so later metrics and clicks use this
     * ad.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }
}
