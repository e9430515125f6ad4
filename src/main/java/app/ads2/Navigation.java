/*
 * Static helpers that build intents and start screens for feed items, sections, profiles, service
 * lists, generic fragments and ads. Several entry points branch on FlipboardManager's phone or
 * tablet mode: phone users go to HomeCarouselActivity with an action object, and tablet users go
 * to TabletTocActivity with a mode. Many screens go through GenericFragmentActivity, chosen by an
 * integer type and given string extras. Every detail screen is built by createDetailIntentFull,
 * whose extra keys openAdDetail and UiHelper.openDetailFromUrl also use. Item launches cache the
 * item in FeedItemCache first, and startItemActivityWithOptions also marks it read before starting
 * the activity.
 */
package app.ads2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.usage.UsageEvents;
import flipboard.activities.DetailActivity;
import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.core.AppResources;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.home.TabletTocActivity;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.model.SectionListItem;
import flipboard.service.FeedItemCache;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class Navigation {
    /**
     * Picks the onboarding screen by device mode: tablets get the category picker and other
     * devices get the cover screen. The navigation source is attached only when it is non-null.
     */
    public static Intent createFirstLaunchIntent(Context context, String navFrom) {
        Intent intent;
        if (FlipboardManager.getInstance().isTabletMode()) {
            intent = new Intent(context, FirstLaunchCategoryPickerActivity.class);
        } else {
            intent = new Intent(context, FirstLaunchCoverActivity.class);
        }
        if (navFrom != null) {
            intent.putExtra("flipboard_nav_from", navFrom);
        }
        intent.addFlags(335544320);
        return intent;
    }

    /**
     * Shorthand for a detail intent that does not open the social card.
     */
    public static Intent createDetailIntent(Context context, String currentItemId, String sectionId, String navFrom) {
        return createDetailIntentFull(context, currentItemId, sectionId, navFrom, false);
    }

    /**
     * Each string extra is added only when TextUtils.isEmpty is false, so null and "" are both
     * left out. The social-card flag is added only when true, so a reader sees it as absent rather
     * than false.
     */
    public static Intent createDetailIntentFull(Context context, String currentItemId, String sectionId, String navFrom, boolean openSocialCard) {
        Intent intent = new Intent(context, DetailActivity.class);
        if (!TextUtils.isEmpty(sectionId)) {
            intent.putExtra("extra_section_id", sectionId);
        }
        if (!TextUtils.isEmpty(currentItemId)) {
            intent.putExtra("extra_current_item", currentItemId);
        }
        if (!TextUtils.isEmpty(navFrom)) {
            intent.putExtra("flipboard_nav_from", navFrom);
        }
        if (openSocialCard) {
            intent.putExtra("extra_open_social_card", true);
        }
        return intent;
    }

    /**
     * Phones open the home carousel with a SearchAction and return at once. Only tablets reach the
     * TOC intent below, in OPEN_PROFILE mode.
     */
    public static void openProfile(Context context, String navFrom) {
        if (FlipboardManager.getInstance().isPhone()) {
            context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, new HomeCarouselActivity.Action.SearchAction()));
            return;
        }
        Intent intent = TabletTocActivity.Companion.createIntent(context, navFrom, TabletTocActivity.Mode.OPEN_PROFILE);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing tablet TOC activity instead of stacking
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * On phones the boolean picks the carousel tab: true gives "tab_custom_feeds" and false gives
     * "tab_following". On tablets the boolean is ignored and the TOC opens its tiles page.
     */
    public static void openFollowingOrCustomFeeds(Activity activity, boolean customFeeds, String navFrom) {
        if (FlipboardManager.getInstance().isPhone()) {
            String tabId = customFeeds ? "tab_custom_feeds" : "tab_following";
            activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, new HomeCarouselActivity.Action.TabAction(tabId)));
            return;
        }
        Intent intent = TabletTocActivity.Companion.createIntent(activity, navFrom, TabletTocActivity.Mode.OPEN_TILES_PAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Always stores the item in the section's cache. The read marking happens only for an item
     * that can be read and is not read yet, so repeat opens do not mark it again.
     */
    private static void recordRead(FeedItem feedItem, Section section) {
        FeedItemCache.putItemInSection(section, feedItem);
        if (feedItem.getCanRead() && !feedItem.isRead()) {
            FlipboardManager.getInstance().markItemRead(section, feedItem);
            FlipboardManager.getInstance().markItemRead(section, null);
        }
    }

    /**
     * Opens the service list for one page of the given service's account. The account id comes
     * from configService.id, so configService must be non-null.
     */
    public static void openServiceList(Context context, ConfigService configService, String pageKey, String title) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", configService.id);
        intent.putExtra("key_pagekey", pageKey);
        intent.putExtra("key_title", title);
        context.startActivity(intent);
    }

    public static void openServiceSectionItem(Context context, ConfigService configService, SectionListItem sectionListItem) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", configService.id);
        // The section list item is passed as its toString() form, so the receiving screen must
        // rebuild it from that string.
        intent.putExtra("key_section_list_item", sectionListItem.toString());
        intent.putExtra("key_title", sectionListItem.getTitle());
        context.startActivity(intent);
    }

    /**
     * Opens GenericFragmentActivity as fragment type 16 with no title. The section is passed by id
     * only.
     */
    public static void openSectionInfo(Context context, String sectionId, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, null, 16, navFrom);
        intent.putExtra("extra_section_id", sectionId);
        context.startActivity(intent);
    }

    /** Opens the contributors of the magazine section [sectionId] ({@link #openSectionInfo}). */
    public static void openContributors(Context context, String sectionId, String navFrom) {
        openSectionInfo(context, sectionId, navFrom);
    }

    /** A web page in the app, under the given title. */
    public static void openWebPage(Context context, String title, String url, String navFrom) {
        openUrlFragment(context, title, url, navFrom);
    }

    /**
     * Fragment type 12 with only a title and navigation source, and no extra data.
     */
    public static void openGenericFragment(Context context, String title, String navFrom) {
        context.startActivity(GenericFragmentActivity.createIntent(context, title, 12, navFrom));
    }

    public static void openUrlFragment(Context context, String title, String url, String navFrom) {
        // Fragment type 27. The URL travels in the "extra_url" extra rather than through
        // createIntent.
        Intent intent = GenericFragmentActivity.createIntent(context, title, 27, navFrom);
        intent.putExtra("extra_url", url);
        context.startActivity(intent);
    }

    /**
     * Tablets launch the user's home section through SectionLauncher. Phones open the carousel
     * with an AuthCoverStoriesAction instead.
     */
    public static void openCurrentUserProfile(Context context, String navFrom) {
        if (FlipboardManager.getInstance().isTabletMode()) {
            SectionLauncher.fromSection(FlipboardManager.getInstance().getUser().getHomeSection()).launchSection(context, navFrom);
        } else {
            context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, new HomeCarouselActivity.Action.AuthCoverStoriesAction()));
        }
    }

    /**
     * Same as the options variant with a null options Bundle.
     */
    public static void startItemActivityForResult(Activity activity, FeedItem feedItem, Section section, Intent intent, int requestCode) {
        startItemActivityWithOptions(activity, feedItem, section, intent, requestCode, null);
    }

    /**
     * The item is recorded as read before the activity starts, even if the launch later fails.
     * When the caller is a FlipboardActivity that was not itself launched by Flipboard, the intent
     * is tagged with false so the next screen inherits that state. Other Activity types leave the
     * extra unset.
     */
    public static void startItemActivityWithOptions(Activity activity, FeedItem feedItem, Section section, Intent intent, int requestCode, Bundle options) {
        recordRead(feedItem, section);
        if ((activity instanceof FlipboardActivity) && !((FlipboardActivity) activity).launchedByFlipboard) {
            intent.putExtra("launched_by_flipboard_activity", false);
        }
        activity.startActivityForResult(intent, requestCode, options);
    }

    public static void openAdDetail(Context context, String url, Ad ad, Section section) {
        // Builds a detail intent with no item id and uses the section's remote id, or null when
        // section is null. It hard-codes "advertisement" as the navigation source and adds the
        // promoted flag, the ad id, the ad type from UsageEvents and the URL to open.
        context.startActivity(createDetailIntent(context, null, section != null ? section.getRemoteId() : null, "advertisement").putExtra("extra_item_promoted", true).putExtra("extra_referring_ad_id", ad.ad_id).putExtra("extra_referring_ad_type", UsageEvents.getAdType(ad)).putExtra("detail_open_url", url));
    }

    public static void openLicenses(Context context, String navFrom) {
        // Fragment type 15, titled with the localized open-source licenses string.
        context.startActivity(GenericFragmentActivity.createIntent(context, context.getString(AppResources.string.open_source_licenses), 15, navFrom));
    }

    public static void openCuratorLikes(Context context, String userId, String navFrom) {
        String sectionId;
        String title = context.getString(AppResources.string.profile_metric_likes_plural);
        // The signed-in user's own likes use the "auth/" section. Anyone else's likes append their
        // id, so userId "42" gives "flipboard/curator%2Flikes%2F42".
        if (FlipboardManager.getInstance().getUser().uid.equals(userId)) {
            sectionId = "auth/flipboard/curator%2Flikes";
        } else {
            sectionId = "flipboard/curator%2Flikes%2F" + userId;
        }
        // Only the section id and title are known, so feed type, service and image URL are passed
        // as null.
        SectionLauncher.fromSectionDetails(sectionId, null, title, null, null).launchSection(context, navFrom);
    }

    /**
     * Fragment type 10, titled with the section's display title and keyed by its remote id.
     */
    public static void openSectionMetadata(Context context, Section section, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, section.getDisplayTitle(), 10, navFrom);
        intent.putExtra("extra_section_id", section.getRemoteId());
        context.startActivity(intent);
    }

    public static void openMagazine(Context context, Magazine magazine, String navFrom) {
        // A dummy magazine has no real remote section, so it opens a plain generic fragment
        // showing just its title.
        if (magazine.isDummyMagazine) {
            openGenericFragment(context, magazine.title, navFrom);
            return;
        }
        // Real magazines launch their section using the magazine's remote id, feed type, title,
        // service and image.
        SectionLauncher.fromSectionDetails(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL).launchSection(context, navFrom);
    }

    /** Opens the section whose id is [sectionId] in its own screen. */
    public static void openSection(Context context, String sectionId, String navFrom) {
        SectionLauncher.Factory.fromSectionId(sectionId).launchSection(context, navFrom);
    }

    public static void openNotifications(Context context, String subTabId, String navFrom) {
        // Tablets open the TOC in notifications mode with the sub-tab. Phones open the carousel
        // with a SubTabAction for the same sub-tab id.
        context.startActivity(FlipboardManager.getInstance().isTabletMode() ? TabletTocActivity.Companion.createIntentWithFrom(context, navFrom, TabletTocActivity.Mode.OPEN_NOTIFICATIONS, subTabId) : HomeCarouselActivity.createIntent(context, navFrom, new HomeCarouselActivity.Action.SubTabAction(subTabId)));
    }

    public static void openLaunchActivity(Context context, String navFrom) {
        Intent intent = LaunchActivity.createIntent(context, navFrom);
        // setFlags replaces all flags, so only the second call's FLAG_ACTIVITY_CLEAR_TOP stays in
        // effect and FLAG_ACTIVITY_REORDER_TO_FRONT is overwritten.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Caches the item with no section first so any of the three branches below can find it.
     * Section items with at least one link open their first link. Videos go to the video player.
     * Anything else is wrapped in a new Section and shown in the detail screen.
     */
    public static void openFeedItem(Context context, FeedItem feedItem, String navFrom) {
        FeedItemCache.INSTANCE.putItem(null, feedItem);
        if (feedItem.isSection() && feedItem.getSectionLinks() != null && feedItem.getSectionLinks().size() > 0) {
            SectionLauncher.fromFeedLink(feedItem.getSectionLinks().get(0)).launchSection(context, navFrom);
        } else if (feedItem.isVideo()) {
            VideoIntentFactory.startVideo(context, null, null, feedItem, feedItem.getVideoUrl(), navFrom, true, false, null);
        } else {
            Section section = new Section(feedItem);
            // The wrapper section is added to the user only when no section with that remote id
            // exists, which avoids duplicates on repeat opens.
            if (FlipboardManager.getInstance().getUser().getSectionByRemoteId(section.getRemoteId()) == null) {
                FlipboardManager.getInstance().getUser().addSection(section);
            }
            context.startActivity(createDetailIntent(context, feedItem.getId(), section.getRemoteId(), navFrom));
        }
    }

    public static void openFindPeople(Context context, String userId, String navFrom) {
        // Fragment type 5, titled with the find-people string, with the user id passed as an
        // extra.
        Intent intent = GenericFragmentActivity.createIntent(context, context.getString(AppResources.string.find_people_to_follow_button), 5, navFrom);
        intent.putExtra("extra_user_id", userId);
        context.startActivity(intent);
    }
}
