/*
 * Decides, for one section feed, when to request the next ad and which page each ad goes on, and
 * reports impressions, skips, unplaced ads, clicks and metrics for those ads. Page landings arrive
 * through onPageLanded, which counts pages since the last ad against a pacing list from config and
 * then calls requestAd. requestAd sends either a GAM request or a Flint request, and both deliver
 * through the subscriber from createAdCallback. That subscriber stores a non-native ad in nextAd
 * for getNextAd to place, or hands a native ad straight to the screen's callback. State such as
 * nextAd, pendingRequest and the page counters is shared between the UI thread and the Rx
 * callbacks, guarded by locking on the manager and by volatile fields. Until reinitialize runs,
 * adsEnabled is false and the slot queue is unset, so landings and placement requests are ignored.
 */
package flipboard.service;

import io.reactivex.rxjava3.disposables.Disposable;

import app.ads2.CrashReporter;
import app.ads2.NativeAdHelper;
import app.ads2.Navigation;

import app.feed.text.UiUtils;

import app.math.CommonUtils;
import app.math.DisplayUtils;
import app.math.StringFormatter;

import app.rx.ApiSubscriber;
import app.rx.EventSubject;
import app.rx.BackgroundSchedulers;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.core.ObservableSource;
import app.rx.UiSchedulers;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

import dialog.ActionSheetBuilder;
import dialog.DialogActionListener;

import app.usage.UsageEvents;

import okhttp3.HttpUrl;

import ads.reporting.AdHelper;
import ads.reporting.BrandSafetyTargetingKeys;

import app.ads.AdQueryConfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import flipboard.activities.FlipboardActivity;
import flipboard.core.AppResources;
import flipboard.gui.Floater;
import flipboard.gui.section.Group;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.AdUnit;
import flipboard.model.Ad;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.util.FlipLog;
import flipboard.util.ImageLoader;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class AdManager {

    /**
     * Shared logger for messages about ad requests, placement and impressions.
     */
    public static final FlipLog log = FlipLog.getLog("admanager");

    /**
     * Emits each clicked ad and, when a metric call asks for it, each ad whose metric URL was
     * sent.
     */
    public static final EventSubject<Ad> adLogSubject = new EventSubject<>();

    /**
     * Supplies the size of the ad area in pixels; createAdCallback falls back to the display size
     * when it reports zero.
     */
    private ScreenSizeProvider sizeProvider;

    /**
     * Read on the first reinitialize and then shared by every manager; while touch exploration is
     * on, ads are turned off.
     */
    private static Boolean touchExplorationEnabled;

    /**
     * Pacing used when there is no section id or when config has no pacing list for the feed type.
     */
    private static int defaultAdPacing = 7;

    private final String sectionId;
    /**
     * Pages moved forward since the last ad or since a fetch was armed; it is compared with
     * min_pages_before_shown and with the prefetch threshold.
     */
    private volatile int pagesSinceLastAd;
    /**
     * The in-flight ad request; while it is non-null, requestFlintAd and requestDfpAd refuse a new
     * request, and each request's doFinally sets it back to null.
     */
    volatile Disposable pendingRequest;
    // last landed page index gets updated for any page landing
    private volatile int lastLandedPageIndex;
    /**
     * A received non-native ad waiting for a slot; while it is set, createAdCallback rejects
     * further ads and onPageLanded starts no fetch.
     */
    volatile PendingAd nextAd;
    /**
     * Set when an ad is placed or a native ad arrives; its page tells onPageLanded whether the
     * reader has moved past it.
     */
    volatile Ad lastAd;
    /**
     * Page of the last ad marked shown, -1 after reinitialize; markAdShown only moves it for a
     * page more than one past it.
     */
    volatile int lastAdPageIndex;
    /**
     * A native ad handed to the screen but not yet landed on; while it is set, no GAM request is
     * made and another arriving native ad is logged as unplaced.
     */
    @Nullable
    public Ad unseenAd;

    // keep track of ads in order.
    // used to fire tracking pixels for any skipped slots.
    private AdSlotQueue pendingAds;

    /**
     * Targeting config passed to every NativeAdHelper load; create makes it empty.
     */
    private final AdQueryConfig adRequestParams;
    /**
     * Screen callback that receives each ad accepted by createAdCallback.
     */
    private Function1<PendingAd, Object> adCallback;
    /**
     * Ads counted as placed in this feed; it selects the entry of the pacing list and is sent as
     * position adsPlaced + 1 with each request.
     */
    private int adsPlaced;
    /**
     * When true, onPageLanded never starts a fetch, though it still counts pages and logs
     * impressions.
     */
    public Boolean fetchDisabled = false;
    /**
     * Taken from the enable-ads preference and cleared while touch exploration is on; when false,
     * the public entry points return early.
     */
    private boolean adsEnabled;
    /**
     * Highest page index counted so far, -1 after reinitialize; moving back to a lower page does
     * not raise pagesSinceLastAd.
     */
    private volatile int lastPageIndexShown;
    /**
     * Set by getNextAd when the ad it returns carries brand-safety keys; getNextAd returns null
     * until setPendingNextAd(false) clears it.
     */
    private boolean pendingNextAd = false;
    /**
     * A fetch armed after an ad but held back until pagesSinceLastAd reaches the prefetch
     * threshold.
     */
    private boolean pendingFetch = false;

    /**
     * Outcome reported for an ad; key is sent as the event type in the Flint request, and
     * logAdEvent maps each value to its own analytics event name.
     */
    public enum AdEventType {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

        public final String key;

        AdEventType(String key) {
            this.key = key;
        }
    }

    /**
     * Gives the pixel size of the area ads are laid out in; getScreenSizeDp turns it into dp.
     */
    public interface ScreenSizeProvider {
        Point getSize();
    }

    /**
     * An ad together with its chosen asset and, once rendered, its view; this is the unit that
     * travels from the request pipeline to the screen and into the slot queue.
     */
    public static class PendingAd {
        public final Ad ad;
        public Ad.Asset asset;
        public View adView;
        public Floater<? extends View> adViewHolder;
        /**
         * When non-null, getNextAd holds the ad back through pendingNextAd instead of queuing it.
         */
        public BrandSafetyKeys brandSafetyKeys;
        /**
         * Ad that replaceAdWithFallback loads in place of this one; when it is null, a no-ad is
         * sent instead.
         */
        public Ad flintBackupAd;

        @SuppressWarnings("WeakerAccess")
        public PendingAd(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }

        public PendingAd(Ad ad) {
            this.ad = ad;
        }

        /**
         * Replaces asset with the ad's best match for the given size; an ad without an asset is
         * filed half a page earlier in AdSlotQueue.
         */
        public void selectAsset(int width, int height) {
            asset = ad.getBestAssetToDisplay(width, height, true);
        }
    }

    /** A {@link PendingAd} made from its ad alone, for the ads that screens place themselves. */
    public static class AdHolder extends PendingAd {
        public AdHolder(Ad ad) {
            super(ad);
        }
    }

    /**
     * Orders placed ads by page so that onPageLanded can find the ones a reader jumped over;
     * doubling the page leaves room for asset-less ads to sort just before the page they were
     * filed under.
     */
    static class AdSlotQueue {
        // key: page position * 2, minus one if the ad has no asset
        private TreeMap<Integer, PendingAd> adsByPage = new TreeMap<>();

        /**
         * Both bounds are exclusive on the doubled keys, and the order of the arguments does not
         * matter. Example: lower 3 and upper 6 give keys 7 to 11, covering pages 4 and 5 and the
         * asset-less ad filed at 6, but not the asset ads on pages 3 or 6.
         */
        public Collection<PendingAd> getAdsInRange(int lower, int upper) {
            if (upper > lower) {
                return adsByPage.subMap((lower * 2), false, (upper * 2), false).values();
            } else {
                return adsByPage.subMap((upper * 2), false, (lower * 2), false).values();
            }
        }

        /**
         * A second ad with the same key replaces the first in the map.
         */
        public void addAd(int pageIndex, PendingAd ad) {
            if (ad.asset == null) {
                adsByPage.put(pageIndex * 2 - 1, ad); // pageIndex - 0.5
            } else {
                adsByPage.put(pageIndex * 2, ad);
            }
        }
    }

    /**
     * Pacing for the next ad, stepping through the config list as more ads are placed.
     */
    private int getCurrentAdPacing() {
        return getAdPacing2(sectionId, adsPlaced, false);
    }

    /**
     * Returns the number of pages between ads. The cover stories section uses the homefeed list
     * and every other section the feed list, while isNGL switches to the NGL lists. The entry at
     * adsPlaced is used, and the last entry repeats once the list runs out; example: list [3, 5,
     * 7] with 5 ads placed gives index 2 and pacing 7.
     */
    public static int getAdPacing2(String sectionId, int adsPlaced, boolean isNGL) {
        if (sectionId == null) {
            return defaultAdPacing;
        }
        String feedType;
        if ("auth/flipboard/coverstories".equals(sectionId)) {
            feedType = "homefeed";
        } else {
            feedType = "feed";
        }
        List<Integer> paces = isNGL ?
                ConfigHolder.getConfigSetting().getAdPacingNGL().get(feedType) :
                ConfigHolder.getConfigSetting().getAdPacing().get(feedType);
        if (paces == null) {
            return defaultAdPacing;
        }
        int index;
        if (adsPlaced >= paces.size()) {
            index = paces.size() - 1;
        } else {
            index = adsPlaced;
        }
        int pacing = paces.get(index);
        return pacing;
    }

    private AdManager(String sectionId, AdQueryConfig adRequestParams,
                      ScreenSizeProvider sizeProvider, Function1<PendingAd, Object> adCallback) {
        this.sectionId = sectionId;
        this.adRequestParams = adRequestParams;
        this.sizeProvider = sizeProvider;
        this.adCallback = adCallback;
    }

    /**
     * Builds the subscriber that receives loaded ads. Every ad first gets the current pacing as
     * its minimum pages and items. Under the lock, an ad is accepted only while no nextAd waits.
     * An accepted non-native ad is timestamped, gets the asset that best fits the view and becomes
     * nextAd. An accepted native ad goes to the screen only when no native ad is unseen and is
     * logged as unplaced otherwise. A refused ad is logged as unplaced, and the chosen asset's
     * image is prefetched outside the lock.
     */
    private ApiSubscriber<PendingAd> createAdCallback() {
        return new ApiSubscriber<AdManager.PendingAd>() {
            @Override
            public void onNext(PendingAd o) {
                int pace = getCurrentAdPacing();
                o.ad.min_items_before_shown = pace;
                o.ad.min_pages_before_shown = pace;
                Ad.Asset preloadAsset = null;
                boolean success = false;
                synchronized (AdManager.this) {
                    // An ad arriving while nextAd is still set is refused, and its impression is
                    // sent as unplaced below.
                    if (o.ad == null || nextAd != null) {
                        success = false;
                    } else {
                        o.ad.setTime(System.currentTimeMillis());
                        if (!o.ad.isNative()) {
                            Point s = sizeProvider.getSize();
                            // The provider can report zero before layout, so the full display size
                            // is used in that case.
                            if (s.x == 0 || s.y == 0) {
                                s.set(DisplayUtils.getScreenWidth(),
                                        DisplayUtils.getScreenHeight());
                            }

                            o.asset = o.ad.getBestAssetToDisplay(s.x, s.y, false);
                            preloadAsset = o.asset;

                            nextAd = o;
                        }
                        success = true;
                    }
                }
                log.info("[AD-RECEIVED] Got an Ad: ad type=" + o.ad.ad_type + ", min_pages_before_shown=" + o.ad.min_pages_before_shown);
                if (success) {
                    if (o.ad.isNative()) {
                        if (unseenAd == null) {
                            lastAd = o.ad;
                            unseenAd = o.ad;
                            adCallback.invoke(o);
                        } else {
                            // another native ad is still unseen, so this one is reported as unplaced
                            logImpression(o.ad.getImpressionValue(), AdEventType.UNPLACED, o.ad.impression_tracking_urls, o.ad, null);
                        }
                    } else {
                        adCallback.invoke(o);
                    }
                } else if (o.ad != null) {
                    logImpression(o.ad.getImpressionValue(), AdEventType.UNPLACED, o.ad.impression_tracking_urls, o.ad, null);
                }
                if (preloadAsset != null) {
                    ImageLoader.with(FlipboardManager.getInstance().getContext()).load(preloadAsset.url).prefetch();
                }
            }

            // Load and query errors, including the empty-result error thrown in requestFlintAd,
            // are only logged; doFinally still clears pendingRequest.
            @Override
            public void onError(Throwable e) {
                log.error("QUERY FAIL %s", e.getMessage());
            }
        };
    }

    /**
     * Converts the provided size to dp after subtracting the action-bar height, in pixels, from
     * the height, giving the area an ad can fill.
     */
    private Pair<Integer, Integer> getScreenSizeDp() {
        Point displaySize = sizeProvider.getSize();
        Context context = FlipboardManager.getInstance().getContext();
        int actionBarHeight = FlipboardManager.getInstance().getResources().getDimensionPixelSize(AppResources.dimen.action_bar_height);
        int displayWidth = DisplayUtils.pxToDp(displaySize.x, context);
        int displayHeight = DisplayUtils.pxToDp(displaySize.y - actionBarHeight, context);
        return new Pair<>(displayWidth, displayHeight);
    }


    /**
     * Collects brand-safety tags, keywords, adjacent topics and source URLs from the items on the
     * pages around the ad insertion range, from one page before its start through its end
     * inclusive, and sets isBrandSafetyOk on each of those groups. The range is computed against
     * the last index rather than the item count, so its end stays a valid index for get. The first
     * item's source URL is returned along with whether its tags contain the clean tag, which stays
     * null when it has no tags. With no items or no range, empty sets are returned.
     */
    private BrandSafetyTargetingKeys buildBrandSafetyTags(@Nullable List<Group> groupedItems) {
        Set<String> tags = new HashSet<>();
        Set<String> keywords = new HashSet<>();
        Set<String> adjacentTopics = new HashSet<>();
        Set<String> sourceUrls = new HashSet<>();
        String firstUrl = null;
        Boolean firstUrlSafetyOk = null;
        Pair<Integer, Integer> adInsertionRange = null;
        if (groupedItems != null && !groupedItems.isEmpty()) {
            int contentIndexStart = groupedItems.size() - 1;
            adInsertionRange = getAdInsertionRange(contentIndexStart);
        }
        log.debug("[REQUEST-PREPARE] Gathering Brand Safety Tags, groupedItems " + (groupedItems != null ? groupedItems.size() : 0));
        if (canInsertAd(groupedItems) && adInsertionRange != null) {
            log.debug("Brand Safety Ad insertion range {" + adInsertionRange.first + " , " + adInsertionRange.second + "}");
            // Gather Brand Safety tags for the pages adjacent to where the Ad will be inserted
            int j = adInsertionRange.first > 0 ? adInsertionRange.first - 1 : 0;
            // Starting one page before the range lets the content just ahead of the ad count as
            // adjacent.
            for (int i = j; i <= adInsertionRange.second; i++) {
                Group content = groupedItems.get(i);
                content.isBrandSafetyOk = true;
                for (FeedItem f : content.getItems()) {
                    tags.addAll(f.getBrandSafetyTags());
                    keywords.addAll(f.getBrandSafetyKeywords());
                    adjacentTopics.addAll(f.getBrandSafetyAdjacentTopics());
                    sourceUrls.add(f.getSourceURL());
                    if (firstUrl == null) {
                        firstUrl = f.getSourceURL();
                        if (!f.getBrandSafetyTags().isEmpty()) {
                            firstUrlSafetyOk = f.getBrandSafetyTags().contains("b:clean");
                        }
                    }
                    log.debug(">>> Brand Safety page index " + i + " item: " + f.getStrippedTitle());
                }
            }
        }

        return new BrandSafetyTargetingKeys(tags, keywords, adjacentTopics,
                sourceUrls.stream().filter(Objects::nonNull).
                        collect(Collectors.toSet()), firstUrl, firstUrlSafetyOk);
    }

    /**
     * Gather the neighbouring Urls on either side of the ad as part of the ad request payload.
     */
    private List<String> getNeighboringUrls(@Nullable List<Group> groupedItems) {
        // Here the range uses the item count, and subList excludes the end, so groups from one
        // before the range start up to, but not including, its end are flattened to their items
        // and mapped to source URLs. Example: range (11, 12) over 12 groups takes groups 10 and
        // 11.
        if (groupedItems == null || groupedItems.isEmpty()) return Collections.emptyList();
        Pair<Integer, Integer> adInsertionRange = getAdInsertionRange(groupedItems.size());

        if (adInsertionRange == null) {
            return Collections.emptyList();
        }

        int pStart = adInsertionRange.first > 0 ? adInsertionRange.first - 1 : 0;
        int pEnd = groupedItems.size() < adInsertionRange.second ? groupedItems.size() : adInsertionRange.second;

        log.debug(String.format("[Neighboring Urls] (Start Range: %d) (End Range: %d) (Grouped Items Size: %d)", pStart, pEnd, groupedItems.size()));
        
        return groupedItems.subList(pStart, pEnd).stream().
                limit(pEnd-pStart).flatMap(new GroupItemsFlattener()).
                map(new SourceUrlMapper()).filter(new StringFilterPredicate()).collect(Collectors.toList());
    }

    /**
     * Routes an ad click by its href, and the first match wins. Deeplink ads and market links open
     * as a view intent. flipboard showSection links launch the section, and addsection links ask
     * the user to follow it. Other flipboard links go to the URL handler, and an href that parses
     * as an HTTP URL opens in ad detail. A null href, an href that is neither flipboard nor HTTP,
     * or a showSection or addsection link without a path does nothing.
     */
    public static void handleAdClick(@NonNull FlipboardActivity launchingActivity, @Nullable Section sect, @NonNull Ad ad, String href) {
        if (href != null) {
            HttpUrl url = HttpUrl.parse(href);
            if (ad.deeplink_clicks || href.startsWith("market:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
                // Tags the intent with its ad origin.
                intent.putExtra("flipboard_nav_from", "advertisement");
                launchingActivity.startActivity(intent);
                return;
            }
            if (href.startsWith("flipboard:")) {
                Uri uri = Uri.parse(href);
                String path = uri.getLastPathSegment();
                if ("showSection".equalsIgnoreCase(uri.getHost())) {
                    if (!TextUtils.isEmpty(path)) {
                        String title = uri.getQueryParameter("title");
                        String img = uri.getQueryParameter("imageURL");
                        String referringContext = uri.getQueryParameter("referrer");
                        // The referrer defaults to advertisement when the link gives none.
                        if (TextUtils.isEmpty(referringContext)) {
                            referringContext = "advertisement";
                        }
                        SectionLauncher.fromSectionDetailsWithReferrer(path, null, title, "flipboard", img, ad, sect)
                                .launchSection(launchingActivity, referringContext);
                        return;
                    }
                } else if ("addsection".equalsIgnoreCase(uri.getHost())) {
                    if (!TextUtils.isEmpty(path)) {
                        ActionSheetBuilder builder = new ActionSheetBuilder();
                        builder.setTitle(launchingActivity.getString(AppResources.string.add_section_title));
                        String title = uri.getQueryParameter("title");
                        if (TextUtils.isEmpty(title)) {
                            builder.setMessage(launchingActivity.getString(AppResources.string.add_section_msg));
                        } else {
                            builder.setMessage(StringFormatter.format(launchingActivity.getString(AppResources.string.add_section_msg_format), title));
                        }
                        builder.setPositiveButton(AppResources.string.social_button_follow);
                        builder.setNegativeButton(AppResources.string.cancel_button);
                        builder.setListener(new DialogActionListener() {
                            @Override
                            public void onPositive(androidx.fragment.app.DialogFragment dialog) {
                                // The section is added only if the user confirms; cancelling does
                                // nothing.
                                FlipboardUrlHandler.addSectionFromLink(launchingActivity, uri);
                            }
                        });
                        builder.show(launchingActivity, "ad_follow_section");
                        return;
                    }
                } else if (!FlipboardUrlHandler.handleUrl(launchingActivity, uri, "advertisement", null, null)) {
                    Navigation.openAdDetail(launchingActivity, href, ad, sect);
                    return;
                }
            } else if (url != null) {
                Navigation.openAdDetail(launchingActivity, url.toString(), ad, sect);
                return;
            }
        }

    }

    private boolean canInsertAd(@Nullable List<Group> groupedItems) {
        Pair<Integer, Integer> adInsertionRange = null;
        if (groupedItems != null && !groupedItems.isEmpty()) {
            adInsertionRange = getAdInsertionRange(groupedItems.size());
        }
        return adInsertionRange == null || groupedItems != null;
    }

    private void clearPendingRequest() {
        pendingRequest = null;
    }

    /**
     * Debug toast, shown when the fetch-toast preference is on, giving the page count and the
     * prefetch and pacing settings behind the fetch.
     */
    private void logFetchNextAd(Context context, int prefetchSetting, int adPacingSetting) {
        UiUtils.showShortToast(context, "Fetching next ad after " + pagesSinceLastAd + " pages since last ad, Ad Prep=" + prefetchSetting + " Ad Pacing=" + adPacingSetting);
    }

    /**
     * Native ads count at the current page, other ads at the page they were placed on. Only an ad
     * more than one page past the last one runs the callback and moves lastAdPageIndex, and a
     * no-ad records the page before its own. Example: with lastAdPageIndex 4, an ad on page 5 is
     * ignored, while one on page 6 is reported and sets the index to 6.
     */
    private void markAdShown(Ad ad, int currentPageIndex, Function1<Ad, Unit> callback) {
        int pageIndex = currentPageIndex;
        if (!ad.isNative()) {
            pageIndex = ad.getPage();
        }
        if (pageIndex > lastAdPageIndex + 1) {
            if (callback != null) {
                callback.invoke(ad);
            }
            lastAdPageIndex = ad.isNoAd() ? (pageIndex - 1) : pageIndex;
        }
    }

    /**
     * Sends the analytics event for an outcome, with one event name per type and the ad type as
     * content type.
     */
    private static void logAdEvent(Ad ad, AdEventType eventType) {
        String key = null;
        switch (eventType) {
            case IMPRESSION:
                key = "see_ad";
                break;
            case SKIPPED:
                key = "skipped_ad";
                break;
            case UNPLACED:
                key = "unplaced_ad";
                break;
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", ad.ad_type);
        FlipboardManager.getInstance().getAnalytics().logEvent(key, bundle);
    }

    /**
     * Sends a tracking request for each URL through the preference store for the current user;
     * null or empty entries are skipped.
     */
    public static void fireTrackers(List<String> trackers) {
        for (String trackerUrl : trackers) {
            if (TextUtils.isEmpty(trackerUrl)) {
                continue;
            }
            FlipboardManager.getInstance().getPreferenceStore().sendTrackingRequest(FlipboardManager.getInstance().getUser(), trackerUrl);
        }
    }

    /**
     * Formats one text asset of a custom-format ad as name : value.
     */
    public static String getAssetText(NativeCustomFormatAd ad, String key) {
        return String.format("%s : %s", key, ad.getText(key));
    }

    public static boolean isNotNull(String i) {
        return i != null;
    }

    public static Stream streamItems(Group g) {
        return g.getItems().stream();
    }

    /**
     * Records a click: usage tracking, the click trackers when any are given, the ad on
     * adLogSubject, and a click_ad analytics event that has no content type for a null ad.
     */
    public static void logAdClick(List<String> urls, Ad ad) {
        log.info("logging ad click");
        UsageEvents.trackAdClick(ad);
        if (urls != null && !urls.isEmpty()) {
            fireTrackers(urls);
        }

        if (ad != null) {
            AdManager.adLogSubject.emit(ad);
        }

        Bundle bundle = new Bundle();

        if (ad != null) {
            bundle.putString("content_type", ad.ad_type);
        }

        FlipboardManager.getInstance().getAnalytics().logEvent("click_ad", bundle);
    }

    /**
     * The native SDK's click is posted to the main thread, while the click logging runs at once on
     * the calling thread.
     */
    public static void performAdClick(final List<String> urls, final Ad ad, final NativeCustomFormatAd nativeAd, final String assetName) {
        if (nativeAd != null) {
            DisplayUtils.postOnMain(new Runnable() {
                @Override
                public void run() {
                    nativeAd.performClick(assetName);
                }
            });
        }
        AdManager.logAdClick(urls, ad);
    }

    /**
     * Logs an ad outcome at most once per ad, because later calls return as soon as
     * impressionLogged is set. A GAM native custom ad seen as an impression records its impression
     * on the main thread and, once per ad, starts open measurement on its view for every custom
     * format except one. With a token, the event goes to usage tracking, and tracking URLs fire
     * only for impressions. The analytics event is sent only if one of these paths set the flag,
     * so an ad matching neither path stays unlogged and can be logged later.
     */
    public static void logImpression(String token, AdEventType eventType,
                                     List<String> trackingUrls, final Ad ad, View adView) {
        if (ad.impressionLogged) return;

        if (ad.item != null
                && ad.item.getDfpNativeCustomTemplateAd() != null
                && eventType == AdEventType.IMPRESSION) {
            ad.impressionLogged = true;

            FlipboardManager.getInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    ad.item.getDfpNativeCustomTemplateAd().recordImpression();
                }
            });

            if (!ad.gamOmStarted) {
                ad.gamOmStarted = true;
                NativeCustomFormatAd nativeCustomAd = ad.item.getDfpNativeCustomTemplateAd();
                if (nativeCustomAd != null &&
                        !"11863818".equals(nativeCustomAd.getCustomFormatId())) {
                    NativeCustomFormatAd.DisplayOpenMeasurement displayOpenMeasurement = null;
                    // If the measurement object can't be obtained, the ad's asset names and format
                    // id are reported to the crash reporter and measurement is skipped.
                    try {
                        displayOpenMeasurement = nativeCustomAd.getDisplayOpenMeasurement();
                    } catch (Exception e) {
                        String template = (String) nativeCustomAd.getAvailableAssetNames().stream().
                                map(new CustomFormatAdMapper(nativeCustomAd)).collect(Collectors.joining("-"));
                        CrashReporter.logException(e, String.format("%s - %s", template, nativeCustomAd.getCustomFormatId()));
                    }

                    // Measurement needs a view to attach to; without one it is not started, and
                    // gamOmStarted stops it from being tried again.
                    if (displayOpenMeasurement != null && adView != null) {
                        displayOpenMeasurement.setView(adView);
                        displayOpenMeasurement.start();
                    }
                }
            }
        }

        if (token != null) {
            ad.impressionLogged = true;
            Context context;
            // The view's context is used when there is a view, otherwise the manager's context.
            if (adView != null) {
                context = adView.getContext();
            } else {
                context = FlipboardManager.getInstance().getContext();
            }
            UsageEvents.trackAdImpression(ad, token, eventType, context);

            if (eventType == AdEventType.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
                fireTrackers(trackingUrls);
            }
        }

        if (ad.impressionLogged) {
            logAdEvent(ad, eventType);
        }
    }

    /**
     * Sends a metric to a Flint URL on the io scheduler, and an empty URL does nothing. success is
     * sent as 1, 0 or null, and a failed send is only logged. When publishAdImpressionEvent is set
     * and an ad is given, the ad is also emitted on adLogSubject.
     */
    private static void logAdMetric(String url, long endTime, long loadTime, Integer adCalc,
                                    Ad ad, boolean publishAdImpressionEvent, Integer pageIndex,
                                    Boolean success, boolean synapseContentTypeFlint) {
        if (!TextUtils.isEmpty(url)) {
            log.info("logging ad metric: " + url);
            AdNetworkClient.fetchFlintAd(url, loadTime, endTime, adCalc, pageIndex, success != null ? (success == true ? 1 : 0) : null, synapseContentTypeFlint)
                    .subscribeOn(BackgroundSchedulers.io())
                    .subscribe(new ApiSubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable e) {
                            log.error("IMPRESSION FAIL %s", e.getMessage());
                        }
                    });
            if (publishAdImpressionEvent && ad != null) {
                AdManager.adLogSubject.emit(ad);
            }
        }
    }

    /**
     * Load-time metric stamped with the current time.
     */
    public static void logAdLoadMetric(String url, long loadTime, Ad ad,
                                       boolean publishAdImpressionEvent, Boolean success, boolean synapseContentTypeFlint) {
        logAdMetric(url, System.currentTimeMillis(), loadTime, null, ad, publishAdImpressionEvent, null,
                success, synapseContentTypeFlint);
    }

    /**
     * Metric stamped now with zero load time.
     */
    public static void logAdMetricNow(String url, Ad ad, boolean publishAdImpressionEvent, Boolean success, boolean synapseContentTypeFlint) {
        logAdMetric(url, System.currentTimeMillis(), 0, null, ad, publishAdImpressionEvent, null,
                success, synapseContentTypeFlint);
    }

    /**
     * Metric stamped now with no success value.
     */
    public static void logAdMetricSimple(String url, Ad ad, boolean publishAdImpressionEvent, boolean synapseContentTypeFlint) {
        logAdMetricNow(url, ad, publishAdImpressionEvent, null, synapseContentTypeFlint);
    }

    /** Same as {@link #logAdMetricSimple}. */
    public static void trackAdMetric(String url, Ad ad, boolean publishAdImpressionEvent, boolean synapseContentTypeFlint) {
        logAdMetricSimple(url, ad, publishAdImpressionEvent, synapseContentTypeFlint);
    }

    /** Same as {@link #logAdMetricSimple}. */
    public static void trackMetric(String url, Ad ad, boolean publishAdImpressionEvent, boolean synapseContentTypeFlint) {
        logAdMetricSimple(url, ad, publishAdImpressionEvent, synapseContentTypeFlint);
    }

    /**
     * Logs a metric that carries a value, such as the time an ad was on screen, with the number of
     * distinct items shown and the number of engagements where the caller counts them.
     */
    public static void logAdMetricWithValue(String url, long value, Integer uniquesDisplayedCount,
                                            Integer engagementCount, boolean synapseContentTypeFlint) {
        // value fills the load-time slot, uniquesDisplayedCount the adCalc slot and
        // engagementCount the page-index slot of the metric request.
        logAdMetric(url, System.currentTimeMillis(), value, uniquesDisplayedCount, null, false, engagementCount,
                null, synapseContentTypeFlint);
    }

    /**
     * Builds brand-safety keys and neighbouring URLs from the feed. It then asks GAM directly when
     * DFP requests are allowed and either the debug preference or the section's GAM ad unit calls
     * for it, and asks Flint otherwise. Only the Flint request carries the acknowledgment for
     * adToLog. Its token and tracking URLs are taken, and it is marked logged, only if it wasn't
     * logged yet; otherwise the event type is dropped and no acknowledgment is sent. The GAM path
     * does not report adToLog.
     */
    private synchronized void requestAd(boolean preFetch, int currentPageIndex, Ad adToLog,
                                        int currentPagesSinceLastAd, AdEventType eventLogType, List<Group> groupedItems) {
        final BrandSafetyTargetingKeys brandSafetyKeys = buildBrandSafetyTags(groupedItems);
        log.debug("Brand Safety Tags " + brandSafetyKeys.getTags().toString() + " Keywords:" + brandSafetyKeys.getKeywords().toString() + " Adjacent topics:" + brandSafetyKeys.getAdjacentTopics().toString());

        List<String> neighboringUrls = getNeighboringUrls(groupedItems);
        log.debug("[Neighboring URLs] " + neighboringUrls);
        boolean enableAdxDirect =
                SettingsPreferences.getSettingsPreferences().getBoolean("pref_key_enable_dfp_direct_request", false);
        boolean adxDirect = false;
        Section s = FlipboardManager.getInstance().getUser().getSectionById(this.sectionId);
        AdUnit unit = s != null ? AdHelper.getAdUnit(s) : null;

        if (unit != null) {
            if (AdHelper.isGamAdUnit(unit.getUnit_id())) {
                adxDirect = true;
            }
        }
        if (FlipboardManager.getInstance().isDfpRequestAllowed() && (enableAdxDirect || adxDirect)) {
            requestDfpAd(brandSafetyKeys, neighboringUrls);
        } else {
            String token = null;
            List<String> adTokenUrls = null;
            if (adToLog != null && !adToLog.impressionLogged) {
                token = adToLog.getImpressionValue();
                adTokenUrls = adToLog.impression_tracking_urls;
                adToLog.impressionLogged = true;
            } else {
                eventLogType = null;
            }
            requestFlintAd(preFetch, currentPageIndex, token, currentPagesSinceLastAd, eventLogType, adTokenUrls, brandSafetyKeys, neighboringUrls);
        }
    }

    /**
     * Metric with an ad-calculation value and page index, stamped now.
     */
    public static void logAdCalcMetric(String url, long loadTime, Integer adCalc, Integer pageIndex, boolean synapseContentTypeFlint) {
        logAdMetric(url, System.currentTimeMillis(), loadTime, adCalc, null, false, pageIndex,
                null, synapseContentTypeFlint);
    }

    /**
     * Creates a manager with empty query parameters; it does nothing until reinitialize enables
     * ads.
     */
    public static AdManager create(String sectionId, ScreenSizeProvider sizeProvider, Function1<PendingAd, Object> adCallback) {
        AdQueryConfig params = new AdQueryConfig();
        return new AdManager(sectionId, params, sizeProvider, adCallback);
    }

    /**
     * Requests from GAM through a single placeholder native ad with sub type dfp_redirect, sized
     * to the view in dp and positioned as the next ad. The work runs on io, with results on the
     * main thread going into createAdCallback. doFinally clears pendingRequest on completion,
     * error or disposal. A call made while a request is in flight or a native ad is still unseen
     * is refused and reported to the crash reporter instead of thrown.
     */
    private synchronized void requestDfpAd(final BrandSafetyTargetingKeys brandSafetyKeys,

                                           final List<String> neighboringUrls) {
        if (pendingRequest == null && unseenAd == null) {
            log.info("[AD-REQUEST-START] Requesting Ad from DFP...");
            Section section = FlipboardManager.getInstance().getUser().getSectionById(sectionId);

            final Pair<Integer, Integer> pair = getScreenSizeDp();
            final int displayWidth = pair.first;
            final int displayHeight = pair.second;

            List<Ad> ads = new ArrayList<>();
            Ad ad = new Ad();
            ad.ad_type = "native";
            ad.sub_type = "dfp_redirect";
            final FeedItem i = new FeedItem();
            i.setType("dfp-redirect");
            ad.item = i;
            ads.add(ad);
            pendingRequest = (Disposable) NativeAdHelper.loadAds(ads, displayWidth, displayHeight, false, true, false, adRequestParams, neighboringUrls, section, adsPlaced + 1, brandSafetyKeys)
                    .observeOn(UiSchedulers.main())
                    .subscribeOn(BackgroundSchedulers.io())
                    .doFinally(() -> {
                        clearPendingRequest();
                    })
                    .subscribeWith(createAdCallback());
        } else {
            Throwable throwable = new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
            throwable.printStackTrace();
            CrashReporter.logException(throwable, null);
        }
    }

    /**
     * Asks Flint for the section's ads. The request sends the page index, the acknowledgment for
     * the previous ad when there is one, the page count when positive, the root topic of a public
     * board, the fallback flag and targeting built from the brand-safety keys, with absent values
     * sent as null. A response without ads becomes an error. The ads are then loaded by
     * NativeAdHelper, with fallback loading when the first ad that is not a dfp_redirect has an
     * flcpm value, and delivered to createAdCallback on the main thread.
     */
    private synchronized void requestFlintAd(boolean useFallback, int currentPageIndex,
                                             String token, int currentPagesSinceLastAd,
                                             AdEventType eventLogType, List<String> adTokenUrls,
                                             final BrandSafetyTargetingKeys brandSafetyKeys,
                                             final List<String> neighboringUrls) {
        if (pendingRequest != null) {
            Throwable throwable = new RuntimeException("Tried to get an ad when there was already a request in progress");
            throwable.printStackTrace();
            CrashReporter.logException(throwable, null);
        } else {
            final long startTime = System.currentTimeMillis();
            log.info("[AD-REQUEST-START] Requesting ad from Flint...");

            Section section = FlipboardManager.getInstance().getUser().getSectionById(this.sectionId);

            String rootTopic = null;
            if (section != null && section.isBoard() && !section.isPrivate()) {
                rootTopic = section.getMeta().getRootTopic();
            }
            // An acknowledgment is sent when there is a token or an event type, and the timestamp
            // and type go only with it.
            boolean adSeenAck = token != null || eventLogType != null;
            final Pair<Integer, Integer> pair = getScreenSizeDp();
            final int displayWidth = pair.first;
            final int displayHeight = pair.second;
            final Map<String, Object> brandSafetyMapKeys = AdHelper.buildTargetingParams(false, false, adsPlaced + 1, true, section != null ? AdHelper.getAdUnit(section) : null, brandSafetyKeys, null, null);
            pendingRequest = AdNetworkClient.fetchSectionAds(this.sectionId, currentPageIndex,
                    adSeenAck ? token : null,
                    adSeenAck && eventLogType != null ? eventLogType.key : null,
                    adSeenAck ? System.currentTimeMillis() : null,
                    currentPagesSinceLastAd > 0 ? currentPagesSinceLastAd : null,
                    rootTopic,
                    useFallback ? useFallback : null,
                    false,
                    false,
                    brandSafetyMapKeys,
                    true, null)
                    .subscribeOn(BackgroundSchedulers.io())
                    .doOnNext(new Consumer<FlintObject>() {
                        @Override
                        public void accept(FlintObject o) {
                            if (o.ads == null || o.ads.isEmpty()) {
                                throw new RuntimeException("No ad key in result object:");
                            }
                        }
                    })
                    .flatMap(new Function<FlintObject, ObservableSource<PendingAd>>() {
                        @Override
                        public ObservableSource<PendingAd> apply(FlintObject flintObject) {
                            Ad firstFlintAd = null;
                            // Every ad in the response gets its load time, measured from the start
                            // of the request.
                            for (Ad ad : flintObject.ads) {
                                if (firstFlintAd == null) {
                                    if (!"dfp_redirect".equals(ad.sub_type)) {
                                        firstFlintAd = ad;
                                    }
                                }
                                ad.setLoadingTime(System.currentTimeMillis() - startTime);
                            }

                            if (firstFlintAd != null && firstFlintAd.flcpm != null) {
                                return NativeAdHelper.loadAdWithFallback(flintObject.ads, displayWidth, displayHeight, false, true, false, adRequestParams, neighboringUrls, section, adsPlaced + 1, brandSafetyKeys);
                            }
                            return NativeAdHelper.loadAds(flintObject.ads, displayWidth, displayHeight, false, true, false, adRequestParams, neighboringUrls, section, adsPlaced + 1, brandSafetyKeys);
                        }
                    })
                    .doFinally(new Action() {
                        @Override
                        public void run() {
                            pendingRequest = null;
                        }
                    })
                    .observeOn(UiSchedulers.main())
                    .subscribeWith(createAdCallback());

            // The acknowledged ad's impression trackers fire as soon as the request is made,
            // without waiting for the response.
            if (eventLogType == AdEventType.IMPRESSION && adTokenUrls != null && !adTokenUrls.isEmpty()) {
                fireTrackers(adTokenUrls);
            }
        }
    }

    /**
     * Returns the page range where the next ad would go, or null when the feature is off or the
     * range would be empty. The range starts one page after the later of the last ad page plus
     * pacing and the last page shown, spans the configured size, and is pulled back inside
     * numItems. Example: last ad 3, pacing 7, last shown 5, size 3 and 12 items give start 11 and
     * end 13, capped to 12, so (11, 12). A start of 20 with 12 items moves back to 9, giving (9,
     * 12).
     */
    private Pair<Integer, Integer> getAdInsertionRange(int numItems) {
        if (!AdHelper.isAdInsertionRangeEnabled(false)) {
            return null;
        }
        final int adRange = AdHelper.getAdInsertionRangeSize();
        final int pagesShownSinceLastAd = getCurrentAdPacing();
        int lowerBound = Math.max(lastAdPageIndex + pagesShownSinceLastAd, lastPageIndexShown) + 1;
        int upperBound = lowerBound + adRange - 1;
        // A range past the items is pulled back to the last range-size pages, and the upper end
        // is capped at the item count.
        if (lowerBound > numItems) {
            log.debug("[Get Ad Insertion Range] ad insertion range start was beyond set of grouped items");
            lowerBound = Math.max(numItems - adRange, 0);
        }

        if (upperBound > numItems) {
            log.debug("[Get Ad Insertion Range] ad insertion range end was beyond set of grouped items");
            upperBound = numItems;
        }
        // A range of zero width is dropped; example: with 11 items, start 11 and end 13 capped to
        // 11 give null.
        if (upperBound - lowerBound > 0) {
            return new Pair<>(lowerBound, upperBound);
        }

        return null;
    }

    public int getLastAdPageIndex() {
        return lastAdPageIndex;
    }

    public int getLastPageIndexShown() {
        return lastPageIndexShown;
    }

    /**
     * Resets the manager for a fresh feed. Any waiting or in-flight ad is discarded first, using
     * the previous adsEnabled value. All counters then return to their start, with page indices at
     * -1, and a new slot queue is made. Ads are enabled from the preference unless touch
     * exploration is on. When config disables the first-flip fetch, an ad is requested at once, as
     * a fallback request on the Flint path.
     */
    public void reinitialize(List<Group> groupedItems) {
        discardInProgressAd();
        log.debug("Reinit ad manager");
        nextAd = null;
        unseenAd = null;
        pendingFetch = false;
        pagesSinceLastAd = 0;
        lastPageIndexShown = -1;
        lastAd = null;
        lastAdPageIndex = -1;
        pendingRequest = null;
        lastLandedPageIndex = -1;
        adsPlaced = 0;
        pendingAds = new AdSlotQueue();
        adsEnabled = FlipboardManager.getInstance().getSharedPreferences().getBoolean("pref_key_enable_ads", true);

        // Touch exploration is read only once per process, so a later change to that setting is
        // not picked up.
        if (touchExplorationEnabled == null) {
            AccessibilityManager manager = (AccessibilityManager) FlipboardManager.getInstance().getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            touchExplorationEnabled = manager.isTouchExplorationEnabled();
        }


        adsEnabled = adsEnabled && !touchExplorationEnabled;
        if (adsEnabled && ConfigHolder.getConfigSetting().getDisableRenderRateFlipBeforeFirstAd()) {
            // preemptively start fetching for ad
            requestAd(true, 0, null, 0, null, groupedItems);
        }
    }

    /**
     * Handles a landing on a page in three steps: report ads jumped over, decide whether to fetch,
     * then request or log. Ads queued strictly between the previous landing and this one are
     * marked shown, logged as skipped and counted as placed, and a landed ad is also counted when
     * a callback is given. The fetch threshold is pacing minus the prefetch setting, clamped to
     * 0..pacing, or 0 when prefetch is -1; example: pacing 7 with prefetch 2 gives 5, and prefetch
     * 10 gives 0.
     */
    public void onPageLanded(final Context context, int currentPageIndex, @Nullable Ad landedAd, List<Group> groupedItems, Function1<Ad, Unit> adCallback) {
        if (!adsEnabled) return;

        for (PendingAd pendingAd : pendingAds.getAdsInRange(lastLandedPageIndex, currentPageIndex)) {
            markAdShown(pendingAd.ad, currentPageIndex, adCallback);
            logImpression(pendingAd.ad.getImpressionValue(), AdEventType.SKIPPED, pendingAd.ad.impression_tracking_urls, pendingAd.ad, null);
            adsPlaced++;
        }
        if (adCallback != null && landedAd != null) {
            markAdShown(landedAd, currentPageIndex, adCallback);
            adsPlaced++;
        }

        boolean fetchNextAd = false;
        // page count sent with the request; -1 means pagesSinceLastAd is used
        int pagesCountOverride = -1;
        int fetchSetting = AdHelper.getAdPrefetchPages();
        int pacingSetting = getCurrentAdPacing();

        int minPagesShownToFetchAd;

        if (fetchSetting == -1) {
            minPagesShownToFetchAd = 0;
        } else {
            minPagesShownToFetchAd = CommonUtils.clampInt(pacingSetting - fetchSetting, 0, pacingSetting);
        }

        AdEventType pageLandedLogType = AdEventType.IMPRESSION;

        // Landing on an ad clears it from unseen. When nothing is waiting or in flight and the
        // last ad's page has been reached, it restarts the page count and either fetches now or
        // arms a delayed fetch. A plain page counts only forward moves. With nothing pending, the
        // first flip before any ad fetches at once unless config forbids it. Passing the last ad's
        // page restarts counting at 1 and sends 0 as the page count. An armed fetch fires once the
        // count reaches the threshold.
        synchronized (this) {
            lastLandedPageIndex = currentPageIndex;
            if (landedAd != null) {
                if (landedAd == unseenAd) {
                    unseenAd = null;
                    log.debug("landed on ad, making it no longer unseen: %s", landedAd);
                }
                // The last ad counts as consumed when no page has been counted yet or the counted
                // pages have reached its page.
                boolean lastAdConsumed = lastAd != null && (lastPageIndexShown == -1 || lastPageIndexShown >= lastAd.getPage());
                if (nextAd == null && pendingRequest == null && lastAdConsumed && unseenAd == null && !pendingFetch) {
                    log.info("landed last ad at index %s, minPagesShownToFetchAd %s", currentPageIndex, minPagesShownToFetchAd);
                    if (minPagesShownToFetchAd == 0) {
                        fetchNextAd = true;
                    } else {
                        pendingFetch = true;
                    }
                    pagesSinceLastAd = 0;
                    lastPageIndexShown = currentPageIndex;
                }
            } else {
                // Example: with lastPageIndexShown 4, landing on 5 adds one page, while going back
                // to 3 changes nothing.
                if (lastPageIndexShown < 0 || currentPageIndex > lastPageIndexShown) {
                    pagesSinceLastAd++;
                    lastPageIndexShown = currentPageIndex;
                }
                if (nextAd == null && pendingRequest == null && unseenAd == null) {
                    if (lastAd == null && !ConfigHolder.getConfigSetting().getDisableRenderRateFlipBeforeFirstAd()) {
                        log.info("landed on first flip");
                        fetchNextAd = true;
                    } else if (!pendingFetch) {
                        if (lastAd != null && currentPageIndex >= lastAd.getPage()) {
                            log.info("resetting page counting because we skipped past last ad, page index %s, minPagesShownToFetchAd=%s", currentPageIndex, minPagesShownToFetchAd);
                            pagesSinceLastAd = 1;
                            lastPageIndexShown = currentPageIndex;

                            if (minPagesShownToFetchAd <= 1) {
                                fetchNextAd = true;
                            } else {
                                pendingFetch = true;
                            }
                            pagesCountOverride = 0;
                        }
                    } else {
                        fetchNextAd = pagesSinceLastAd >= minPagesShownToFetchAd;
                    }
                }
            }
            // Even a fetch chosen above is dropped while fetching is disabled.
            fetchNextAd = fetchNextAd && !fetchDisabled && canInsertAd(groupedItems);
        }
        log.info("landed on page index=%s landedOnAd=%s, fetchNextAd=%s, pendingFetchAd=%s, pagesShownSinceLastAd=%s lastPageIndexShown=%s, groupedItems %s, unseenNativeAd=%s nextAdToPlace=%s",
                currentPageIndex, landedAd != null, fetchNextAd, pendingFetch, pagesSinceLastAd, lastPageIndexShown,
                groupedItems != null ? groupedItems.size() : 0,
                unseenAd != null ? "true" : "false",
                nextAd != null ? nextAd.ad : null);

        // Landed VAST, MRAID and GAM native ads are left out of impression logging and
        // acknowledgment here.
        boolean logImpression = true;
        if (landedAd != null && (landedAd.item != null && (
                landedAd.item.getVAST() != null ||
                        landedAd.item.isMraidAd() ||
                        landedAd.item.isMraidAdx() ||
                        landedAd.item.getDfpNativeCustomTemplateAd() != null))) {
            logImpression = false;
        }

        // A fetch clears the armed flag and sends the override count when one is set, otherwise
        // pagesSinceLastAd. When the landed ad is to be logged, its impression rides on the
        // request as an acknowledgment and the analytics event is sent directly. Without a fetch,
        // its impression is logged on its own.
        if (fetchNextAd) {
            pendingFetch = false;
            int pagesToCount = pagesCountOverride;
            if (pagesToCount < 0) {
                pagesToCount = pagesSinceLastAd;
            }
            if (landedAd != null && logImpression) {
                requestAd(false, currentPageIndex, landedAd, pagesToCount, pageLandedLogType, groupedItems);
                logAdEvent(landedAd, pageLandedLogType);
            } else {
                requestAd(false, currentPageIndex, null, pagesToCount, pageLandedLogType, groupedItems);
            }

            if (FlipboardManager.getInstance().getSharedPreferences().getBoolean("pref_key_enable_ad_fetch_toast", false)) {
                FlipboardManager.getInstance().runOnMain(() -> logFetchNextAd(context, fetchSetting, pacingSetting));
            }
        } else if (landedAd != null && logImpression) {
            logImpression(landedAd.getImpressionValue(), pageLandedLogType, landedAd.impression_tracking_urls, landedAd, null);
        }
    }

    /**
     * Returns the waiting ad for the slot after the current page, or null. The slot is one past
     * the later of the current page and the last counted page; example: current 8 and last counted
     * 10 give 11. An ad is placed there once enough pages have passed and its page is not later
     * than the slot. An ad with brand-safety keys stays in nextAd and blocks further calls until
     * setPendingNextAd(false), while other ads are queued at once. An expired ad is dropped and
     * reported as unplaced through a new request.
     */
    public synchronized PendingAd getNextAd(int currentPageIndex, List<Group> groupedItems) {
        if (!adsEnabled || pendingNextAd) return null;

        log.debug("next ad %s, currentPageIndex=%s", nextAd != null, currentPageIndex);

        if (hasNextAdReady()) {
            PendingAd candidate = nextAd;
            Ad ad = null;
            int inferredPageIndex = Math.max(currentPageIndex, lastPageIndexShown) + 1;

            if (candidate != null) {
                ad = candidate.ad;
                long time = System.currentTimeMillis();
                if (ad.isExpired(time)) {
                    nextAd = null;
                    log.info("nextAdToPlace: discarding expired ad, %s ms ago", time - ad.getTime());
                } else if (pagesSinceLastAd >= ad.min_pages_before_shown && ad.getPage() <= inferredPageIndex) {
                    log.info("next ad at page index=%s lastPageIndexShown=%s pagesShownSinceLastAd=%s", inferredPageIndex, lastPageIndexShown, pagesSinceLastAd);
                    ad.setPage(inferredPageIndex);
                    if (candidate.brandSafetyKeys != null) {
                        setPendingNextAd(true);
                    } else {
                        nextAd = null;
                        lastAd = ad;
                        pendingAds.addAd(inferredPageIndex, candidate);
                    }

                    return candidate;
                } else {
                    // The ad is not yet due, so it stays in nextAd and nothing is requested.
                    ad = null;
                }
            }

            // report the expired ad as unplaced and request a new one
            if (ad != null) {
                log.debug("No unplaced ad, trying to get a new one");
                requestAd(false, currentPageIndex, ad, pagesSinceLastAd, AdEventType.UNPLACED, groupedItems);
            }
        }
        return null;
    }

    public synchronized void setPendingNextAd(boolean availableNextAd) {
        this.pendingNextAd = availableNextAd;
    }

    /**
     * Ready means enough pages have passed since the last ad, or the ad has expired so that
     * getNextAd can drop it and ask for another.
     */
    public boolean hasNextAdReady() {
        if (!adsEnabled) return false;
        PendingAd ad = nextAd;
        if (ad != null) {
            long time = System.currentTimeMillis();
            if (ad.ad.isExpired(time)) {
                return true;
            }
            return pagesSinceLastAd >= ad.ad.min_pages_before_shown;
        }
        return false;
    }

    /**
     * Completes a held placement: it clears nextAd, records the ad as the last one and queues it
     * at the page getNextAd set on it.
     */
    public void markNextAdPlaced(PendingAd pendingAd) {
        nextAd = null;
        lastAd = pendingAd.ad;
        pendingAds.addAd(lastAd.getPage(), pendingAd);
    }

    /**
     * Drops a held ad that failed brand safety. nextAd and unseenAd are cleared first, because
     * createAdCallback refuses an ad while nextAd is set and withholds a native ad while another
     * is unseen. The Flint backup ad is loaded when there is one; otherwise the ad itself becomes
     * a no-ad without an item and goes through the same path. Both loads use zero size and no
     * neighbouring URLs, section or brand-safety keys, and neither is stored in pendingRequest.
     */
    @SuppressLint("CheckResult")
    public void replaceAdWithFallback(PendingAd pendingAd, int currentPageIndex, List<Group> groupedItems) {
        unseenAd = null;
        nextAd = null;
        if (pendingAd.flintBackupAd != null) {
            log.debug("> Replacing it with the Flint backup Ad");
            pendingAd.flintBackupAd.impressionReason = "brand_safety_flint_ad";
            List<Ad> ads = new ArrayList<>();
            ads.add(pendingAd.flintBackupAd);
            NativeAdHelper.loadAds(ads, 0, 0, false, true, false, adRequestParams,
                    Collections.emptyList(), null, adsPlaced + 1, null)
                    .observeOn(UiSchedulers.main())
                    .subscribeWith(createAdCallback());
        } else {
            log.debug("> Replacing it with a no-ad");
            List<Ad> noAdAds = new ArrayList<>();
            Ad ad = pendingAd.ad;
            ad.ad_type = "no-ad";
            ad.item = null;
            ad.impressionReason = "brand_safety_dropped";
            noAdAds.add(ad);
            NativeAdHelper.loadAds(noAdAds, 0, 0, false, true, false, adRequestParams,
                    Collections.emptyList(), null, adsPlaced + 1, null)
                    .observeOn(UiSchedulers.main())
                    .subscribeWith(createAdCallback());
        }
    }

    /**
     * Gives up on the current ad. A waiting nextAd is logged as unplaced. Otherwise an in-flight
     * request is disposed and a new one is requested at once, with page -1 and no feed items. With
     * neither, it only writes a debug log.
     */
    public void discardInProgressAd() {
        if (!adsEnabled) return;

        PendingAd ad = null;
        boolean discarded = false;

        synchronized (this) {
            if (nextAd != null) {
                ad = nextAd;
                nextAd = null;
            } else if (pendingRequest != null) {
                pendingRequest.dispose();
                discarded = true;
            }
        }
        if (ad != null) {
            log.debug("logging an 'unplaced' impression for unplaced ad");
            // discarding an ad that wasn't placed
            logImpression(ad.ad.getImpressionValue(), AdEventType.UNPLACED, ad.ad.impression_tracking_urls, ad.ad, null);
        } else if (discarded) {
            log.info("discarding in progress ad");
            requestAd(false, -1, null, pagesSinceLastAd, AdEventType.UNPLACED, null);
        } else {
            log.debug("no ad to discard");
        }
    }
}
