/*
 * Checks whether feed items are complete enough to use, and keeps usage counters that are reported
 * and reset together. validate picks a check from the item's type and recurses through wrapped
 * items, originals and child items via isValid. On failure it logs a warning and usually sends the
 * item's JSON to the crash reporter with a short reason tag. submitUsageEvents flushes the two
 * counter pairs, which other code increments, into usage events.
 */
package flipboard.service;

import app.ads2.CrashReporter;

import app.math.CommonUtils;

import flipboard.json.Json;
import flipboard.model.FeedItem;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FeedItemUtil {
    /**
     * Fixed lists of item type names; neither list is read within this class.
     */
    public static final List<String> CONTENT_TYPES = CommonUtils.listOf(new String[]{"post", "status", "image", "video", "album", "audio", "section", "sectionCover"});
    public static final List<String> PAGEBOX_TYPES = CommonUtils.listOf(new String[]{"pageboxList", "pageboxGrid", "pageboxAddService", "pageboxCreateAccount", "pageboxFindFriends", "pageboxCarousel", "pageboxCompleteProfile"});
    /**
     * Paired counters: the int counts views and the long counts items, and submitUsage drains each
     * pair to zero when it reports.
     */
    public static final AtomicInteger preloadedViewCount = new AtomicInteger();
    public static final AtomicLong preloadedItemCount = new AtomicLong();
    public static final AtomicInteger shareImageViewCount = new AtomicInteger();
    public static final AtomicLong shareImageItemCount = new AtomicLong();

    /**
     * Unwraps one level only: null or a non-activity item comes back unchanged, and an activity
     * item yields its referenced item, which may itself be null.
     */
    public static FeedItem unwrapActivityItem(FeedItem feedItem) {
        return (feedItem == null || !feedItem.isActivityItem()) ? feedItem : feedItem.getRefersTo();
    }

    /**
     * The identity check keeps validate from re-entering the same status item forever when
     * findOriginal returns the item itself.
     */
    private static boolean hasValidOriginal(FeedItem feedItem) {
        FeedItem original = feedItem.findOriginal();
        return original != feedItem && isValid(original);
    }

    /**
     * Always reports failures, and every nested check goes through here, so child, wrapped and
     * original items are reported as well.
     */
    public static boolean isValid(FeedItem feedItem) {
        return validate(feedItem, true);
    }

    private static boolean validate(FeedItem feedItem, boolean reportErrors) {
        if (feedItem == null) {
            return false;
        }
        // A status fails only when it has no text, no URLs and no usable original; any one of
        // these keeps it valid.
        if (feedItem.isStatus() && feedItem.getPlainText() == null && (feedItem.getUrls() == null || feedItem.getUrls().isEmpty()) && !hasValidOriginal(feedItem)) {
            FlipLog.mainLog.warn("Got empty status update");
            if (reportErrors) {
                CrashReporter.logException(new IllegalArgumentException("empty_status"), Json.toJson(feedItem));
            }
            return false;
        } else if (feedItem.isPost() && (feedItem.getStrippedTitle() == null || feedItem.getStrippedTitle().isEmpty()) && (feedItem.getStrippedExcerptText() == null || feedItem.getStrippedExcerptText().isEmpty())) {
            FlipLog.mainLog.warn("Got invalid post item");
            if (reportErrors) {
                CrashReporter.logException(new IllegalArgumentException("invalid_post_item"), Json.toJson(feedItem));
            }
            return false;
        } else if (feedItem.isImage() && feedItem.getAvailableImage() == null) {
            FlipLog.mainLog.warn("Got empty image");
            if (reportErrors) {
                CrashReporter.logException(new IllegalArgumentException("empty_image"), Json.toJson(feedItem));
            }
            return false;
        } else if (feedItem.isVideo() && feedItem.getCustomizerVideoUrl() == null && feedItem.getVideoUrl() == null) {
            FlipLog.mainLog.warn("Got invalid video");
            if (reportErrors) {
                CrashReporter.logException(new IllegalArgumentException("invalid_video"), Json.toJson(feedItem));
            }
            return false;
        } else if (feedItem.isSection() && feedItem.getDetailSectionLink() == null) {
            FlipLog.mainLog.warn("Got invalid section link");
            if (reportErrors) {
                CrashReporter.logException(new IllegalArgumentException("empty_section_link"), Json.toJson(feedItem));
            }
            return false;
        } else if (feedItem.isNativeAd() && !isValid(feedItem.getRefersTo())) {
            FlipLog.mainLog.warn("Got invalid native ad");
            return false;
        } else if (feedItem.isSectionCover() && !isValidSectionCover(feedItem)) {
            if (reportErrors) {
                CrashReporter.logException(new IllegalArgumentException("invalid_section_cover_item"), Json.toJson(feedItem));
            }
            FlipLog.mainLog.warn("Got invalid section cover item");
            return false;
        } else if (feedItem.isActivityItem() && !isValid(feedItem.getRefersTo())) {
            if (reportErrors) {
                CrashReporter.logException(new IllegalArgumentException("invalid_activity_item"), Json.toJson(feedItem));
            }
            FlipLog.mainLog.warn("Got invalid section cover item");
            return false;
        } else if (feedItem.isAlbum() && (feedItem.getItems() == null || feedItem.getItems().isEmpty())) {
            if (reportErrors) {
                CrashReporter.logException(new IllegalArgumentException("invalid_album_item"), Json.toJson(feedItem));
            }
            FlipLog.mainLog.warn("Got invalid album item");
            return false;
        } else if (feedItem.isGroup()) {
            boolean valid = feedItem.getItems() != null && !feedItem.getItems().isEmpty();
            if (valid) {
                Iterator<FeedItem> iterator = feedItem.getItems().iterator();
                // Every child is checked even after one fails, so each bad child is reported; a
                // null child fails through isValid(null), and a nested group ends the loop at
                // once. Example: children [valid post, empty status] leave valid false.
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    FeedItem next = iterator.next();
                    if (next != null && next.isGroup()) {
                        FlipLog.mainLog.warn("Got group item within group item");
                        valid = false;
                        break;
                    }
                    valid &= isValid(next);
                }
            }
            // A missing or empty child list also lands here as invalid and is reported.
            if (!valid && reportErrors) {
                CrashReporter.logException(new IllegalArgumentException("invalid_franchise_item"), Json.toJson(feedItem));
                FlipLog.mainLog.warn("Got invalid franchise item");
            }
            return valid;
        } else if (feedItem.getItems() != null && feedItem.getItems().contains(null)) {
            if (reportErrors) {
                CrashReporter.logException(new IllegalArgumentException("null_child_item"), Json.toJson(feedItem));
            }
            FlipLog.mainLog.warn("Got item with sub items containing null");
            return false;
        } else if (feedItem.isActivityItem() && feedItem.getRefersTo() == null) {
            if (reportErrors) {
                CrashReporter.logException(new IllegalArgumentException("activity_item_null_refersTo"), Json.toJson(feedItem));
            }
            return false;
        }
        return true;
    }

    /**
     * Valid only when the item is a section cover whose section exists and has a remote id.
     */
    private static boolean isValidSectionCover(FeedItem feedItem) {
        return feedItem.isSectionCover() & (feedItem.getSection() != null && feedItem.getSection().remoteid != null);
    }

    /**
     * Reads and zeroes the view counter first; when it was zero nothing is sent and the item
     * counter is left as is. Example: 3 views and 40 items give one event with view_count 3 and
     * number_items 40, leaving both counters at 0.
     */
    private static void submitUsage(UsageEvent.EventAction eventAction, AtomicInteger viewCounter, AtomicLong itemCounter, String displayStyle) {
        int viewCount = viewCounter.getAndSet(0);
        if (viewCount > 0) {
            UsageEvent event = UsageEvent.create(eventAction, UsageEvent.EventCategory.general);
            event.set(UsageEvent.CommonEventData.display_style, displayStyle);
            event.set(UsageEvent.CommonEventData.number_items, Long.valueOf(itemCounter.getAndSet(0L)));
            event.set(UsageEvent.CommonEventData.view_count, Integer.valueOf(viewCount));
            event.submit();
        }
    }

    public static void submitUsageEvents() {
        submitUsage(UsageEvent.EventAction.use_preloaded_data, preloadedViewCount, preloadedItemCount, null);
        submitUsage(UsageEvent.EventAction.share_image_data, shareImageViewCount, shareImageItemCount, null);
    }
}
