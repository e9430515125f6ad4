package flipboard.model;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.ads2.VideoSourceResolver;

import flipboard.json.JsonObject2;
import flipboard.service.AdManager;

import ads.view.SafeZoneChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.annotations.SerializedName;

/**
 * Data model for a full-page or native ad.
 */
public class Ad extends JsonObject2 {
    public static final String TYPE_FULL_PAGE = "full-page";
    public static final String TYPE_NO_AD = "no-ad";
    public static final String TYPE_NATIVE_AD = "native";
    public static final String TYPE_VAST = "video";
    public static final String AD_TYPE_INDUSTRY_STANDARD = "standard";

    public static final String SUB_TYPE_DFP_REDIRECT = "dfp_redirect";
    public static final String SUB_TYPE_NATIVE_ADX = "native_adx";
    public static final String SUB_TYPE_FACEBOOK = "facebook";
    public static final String SUB_TYPE_MAGAZINE = "magazine";

    public static final String IMPRESSION_REASON_BRAND_SAFETY_FLINT_AD = "brand_safety_flint_ad";
    public static final String IMPRESSION_REASON_BRAND_SAFETY_DROPPED = "brand_safety_dropped";

    public String brandsafety;
    public String impressionReason;

    public int ad_id;

    public String ad_type;

    /**
     * The ID identifying the ad network source.
     */
    public String sub_type;

    @SerializedName("order_id")
    public String orderId;

    /**
     * Used instead of impression_value for no-ad entries.
     */
    public String no_ad_impression_value;

    /**
     * Time when this ad is retrieved on client. Used for detecting an expired ad.
     */
    private transient long time;
    private transient int page;
    private transient int position;
    private transient long loadingTime = 0;

    public transient String sectionId;

    /**
     * Useful for tracking an ad when debugging.
     */
    public transient UUID queryId;

    /**
     * Amount of ad drift applied.
     */
    public transient Integer adDrift = null;

    /**
     * The placement index when this ad was injected.
     */
    public transient Integer placementIndex = null;

    public transient AdManager.PendingAd dfp_companion_ad;

    private transient String mediationAdapterClassName;

    public boolean gamOmStarted = false;

    /**
     * Ad frequency controls
     */
    public int min_items_before_shown;
    public int min_pages_before_shown = -1;

    public String click_value;
    public String impression_value;
    public List<String> click_tracking_urls;
    public List<String> impression_tracking_urls;
    public Boolean opensdk_preembedded = false;

    public List<Asset> assets;

    public List<VendorVerification> vendor_verification_scripts = new ArrayList<>();

    public boolean deeplink_clicks = false;

    public VideoInfo video_info;

    public ButtonInfo button_info;

    public List<CompanionAds> companion_ads;

    public FeedItem item;

    public AdMetricValues metric_values;

    public boolean impressionLogged = false;

    public transient String lineItemId;
    public transient String creativeId;
    public String flint_bidder;
    public String flint_ad_id;
    public String flcpm;
    public transient String franchiseId;
    public transient String franchiseType;

    /**
     * Each instance gets a fresh random queryId so an ad can be tracked while debugging.
     */
    public Ad() {
        queryId = UUID.randomUUID();
    }

    /**
     * Gets the asset that is most appropriate to show without adjusting the size of the ad.
     */
    public Ad.Asset getBestAssetToDisplay(int maxWidth, int maxHeight, boolean unsafe) {
        Asset perfectFitAsset = null;
        Asset largestImageAsset = null;
        float maxImageAssetScaleFactor = Float.MAX_VALUE;
        float whatIdeallyFits = Float.MAX_VALUE;

        if (assets != null && maxWidth > 0 && maxHeight > 0) {
            for (Asset asset : assets) {
                if (asset.hasImage()) {
                    int width = asset.width;
                    int height = asset.height;

                    int safeZone = asset.safe_zone;
                    float scale = 0;
                    // Fit-to-cover scale. Example: a 200x100 asset in a 100x100 space is wider, so
                    // scale = 100/100 = 1.0.
                    if ((float) width / (float) height > (float) maxWidth / (float) maxHeight) {
                        // the asset is wide relative to the ad size, so we scale to the height of the ad space.
                        scale = (float) maxHeight / (float) height;
                    } else {
                        // the asset is tall relative to the ad size, so we scale to the width of the ad space.
                        scale = (float) maxWidth / (float) width;
                    }

                    // Assets that may be letterboxed or whose scaled image fits its safe zone are eligible;
                    // among them the one with the smallest scale so far is kept.
                    if (scale < whatIdeallyFits && (asset.allowLetterbox || SafeZoneChecker.fitsSafeZone(width, height, maxWidth, maxHeight, scale, safeZone))) {
                        whatIdeallyFits = scale;
                        perfectFitAsset = asset;
                    }

                    // Track the largest image in case we are allowed to return un-safely-cropped images.
                    if (scale < maxImageAssetScaleFactor) {
                        maxImageAssetScaleFactor = scale;
                        largestImageAsset = asset;
                    }
                }
            }
        }

        if (perfectFitAsset != null) {
            return perfectFitAsset;
        }

        // If no safe asset is found and unsafe cropping is allowed, use the largest image found.
        if (largestImageAsset != null && unsafe) {
            AdManager.log.info("using un-safely-cropped asset, because we couldn't find a safe one to display: %s %s %s", maxWidth, maxHeight, this);
            return largestImageAsset;
        }

        // Only full-page ads log a failure here; other types return null silently.
        if (Ad.TYPE_FULL_PAGE.equals(ad_type)) {
            AdManager.log.info("couldn't find asset to display: %s %s %s", maxWidth, maxHeight, this);
        }
        return null;
    }

    /**
     * Gets the button info.
     */
    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    /**
     * Gets the impression value, using no_ad_impression_value for no-ad entries when it is set.
     */
    public String getImpressionValue() {
        // Any ad with a null ad_type counts as a no-ad, so it can use no_ad_impression_value too.
        if (isNoAd() && !TextUtils.isEmpty(no_ad_impression_value)) {
            return no_ad_impression_value;
        }
        return impression_value;
    }

    public long getLoadingTime() {
        return loadingTime;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    /**
     * Falls back to the metric values of the feed item when the ad has none of its own.
     */
    public AdMetricValues getMetricValues() {
        if (metric_values != null) {
            return metric_values;
        }

        if (item != null) {
            return item.getAdMetricValues();
        }

        return null;
    }

    public int getPage() {
        return page;
    }

    public int getPosition() {
        return position;
    }

    public long getTime() {
        return time;
    }

    public boolean isDfpPersistentVideo() {
        if (item == null) {
            return false;
        }

        float aspectRatio = 0f;
        if (item.getDfpMediaContent() != null) {
            aspectRatio = item.getDfpMediaContent().getAspectRatio();
        }
        // A zero ratio, meaning unknown, counts as persistent, as does landscape or square
        // content.
        return isDfpVideoAd() && (aspectRatio == 0f || aspectRatio >= 1f);
    }

    public boolean isDfpVideoAd() {
        return item != null && item.getDfpMediaContent() != null && item.getDfpMediaContent().hasVideoContent();
    }

    /**
     * Returns whether this ad is too old and should be considered expired
     */
    public boolean isExpired(long currentTime) {
        // A time of 0 means never set, so the ad is never expired. Otherwise it expires 10 minutes
        // (600000 ms) after time.
        return time > 0 && currentTime - time >= 10 * DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * Gets whether the ad is full-page or not.
     */
    public boolean isFullPage() {
        return (ad_type != null) && ad_type.equals(TYPE_FULL_PAGE);
    }

    /**
     * Gets whether the ad is a native ad or not.
     */
    public boolean isNative() {
        // A VAST ("video") ad also counts as native.
        return (ad_type != null) && (ad_type.equals(TYPE_NATIVE_AD) || isVast() || ad_type.equals(AD_TYPE_INDUSTRY_STANDARD));
    }

    /**
     * Gets whether this is a no-ad entry or has no ad type.
     */
    public boolean isNoAd() {
        return ad_type == null || ad_type.equals(TYPE_NO_AD);
    }

    public boolean isThirdPartyNetworkAd() {
        return ad_type != null && SUB_TYPE_DFP_REDIRECT.equals(sub_type);
    }

    /**
     * An ad with no item is valid as long as ad_type is set.
     */
    public boolean isValid() {
        if (ad_type == null) {
            return false;
        } else if (item != null) {
            boolean invalid = false;
            if (item.isVast() && !VideoSourceResolver.isAccountEligible()) {
                invalid = true;
            } else if (item.isMraidAd() && item.getScript() == null) {
                invalid = true;
            }
            return !invalid;
        }
        return true;
    }

    /**
     * Gets whether the item is a VAST ad or not.
     */
    public boolean isVast() {
        return (ad_type != null) && ad_type.equals(TYPE_VAST);
    }

    public void setLoadingTime(long time) {
        loadingTime = time;
    }

    public void setMediationAdapterClassName(String name) {
        mediationAdapterClassName = name;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public static class ButtonInfo extends JsonObject2 {
        public boolean disable_gradient;
        public List<Button> buttons;
    }

    public static class Button extends JsonObject2 {
        public String text;
        public String click_url;
        public String click_value;
        public String icon_url;
        public boolean video_supported;
        public String color = "#000000";

        public int getColor() {
            // Throws IllegalArgumentException for a color string that cannot be parsed.
            return Color.parseColor(color);
        }
    }

    // An image asset of an ad.
    public static class Asset extends JsonObject2 {
        public int width;
        public int height;
        public String url;

        /**
         * Size of the asset's safe zone.
         */
        public int safe_zone;

        /**
         * If true, it is okay to letterbox, otherwise it should be scaled up to fit.
         */
        public boolean allowLetterbox;

        /**
         * Regions within the image that specify their own links.
         */
        public List<Ad.HotSpot> hot_spots;

        public transient Drawable drawable; // a cached resource drawable that has been used
        public String dfp_asset_id;

        public RectF getHotspotScreenRectF(Ad.HotSpot hotspot, float scaleFactor, int screenWidth, int screenHeight) {

            // doesn't handle rotation
            float left = (width / 2.0F - hotspot.x) * scaleFactor;
            float top = (height / 2.0F - hotspot.y) * scaleFactor;
            return new RectF(screenWidth / 2.0F - left, screenHeight / 2.0F - top, screenWidth / 2.0F - left + scaleFactor * hotspot.width, screenHeight / 2.0F - top + scaleFactor * hotspot.height);

        }

        public float getScaleFactor(int maxWidth, int maxHeight) {
            float scaleFactor;
            // Same cover rule as getBestAssetToDisplay; a height or width of 0 gives infinity or
            // NaN.
            if ((1f * width / height) > (1f * maxWidth / maxHeight)) {
                scaleFactor = 1f * maxHeight / height;
            } else {
                scaleFactor = 1f * maxWidth / width;
            }
            return scaleFactor;
        }

        /**
         * Gets whether the ad has a URL or drawable for an image.
         */
        public boolean hasImage() {
            return !TextUtils.isEmpty(url) || drawable != null;
        }
    }

    // A tappable region of an ad asset.
    public static class HotSpot extends JsonObject2 {
        public int x;
        public int y;
        public int width;
        public int height;
        public String click_url;
        public String click_value;
        public boolean video_supported;
        public List<String> click_tracking_urls;
        public String id;
    }

    public static class VideoInfo extends JsonObject2 {
        public String url;
        public boolean vertical;
        public AdMetricValues metric_values;
    }
}
