package flipboard.service;

import kotlin.jvm.functions.Function1;

import okhttp3.HttpUrl;

import app.math.CommonUtils;
import app.math.UrlUtils;

import app.rx.UiSchedulers;

import app.rx.ApiSubscriber;

import app.feed.text.UiUtils;

import app.ads2.EventTracker;
import app.ads2.ExploreNavigator;
import app.ads2.LengthenUrlHandler;
import app.ads2.Navigation;
import app.ads2.SignInManager;

import flipboard.core.AppResources;
import flipboard.gui.section.SectionLauncher;
import flipboard.notifications.NotificationDispatcher;
import flipboard.util.FlipLog;
import flipboard.util.SocialActionHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustDeeplink;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.FlipboardTvActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.TopicNavItemTwo;
import flipboard.activities.ServiceLoginActivity;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.model.ConfigService;
import flipboard.model.LengthenURLResponse;
import flipboard.preference.FLPreferenceActivity;
import flipboard.toolbox.usage.UsageEvent;

import features.FeatureFlags;

import app.rx.BackgroundSchedulers;

import java.util.Map;

/**
 * Responsible for handling URIs and launching the appropriate Activities to handle them.
 */
public class FlipboardUrlHandler extends Activity {

    /**
     * Attempt to launch an activity for the given URI
     *
     * @param context A context that can be used to launch an activity
     * @param uri     The URI to attempt to handle
     * @return true if the URI was handled
     */
    public static boolean handleUrl(final Context context, Uri uri, String navFrom, Intent intent, Map<String, Object> extra) {
        // Links handled through this public entry point are always marked as launched by the app
        // and never as opened from seneca; only onCreate passes other values for these flags.
        return handleUrlInternal(context, uri, navFrom, intent, extra, true, false);
    }

    /**
     * Same as handleUrl but specify whether handling an internal flipboard link.
     */
    private static boolean handleUrlInternal(final Context context, Uri uri, String navFrom, Intent intent, Map<String, Object> extra, boolean launchedByFlipboard, boolean openedFromSeneca) {
        String sectionId;
        // Opaque URIs such as a mailto: link have no path or query to inspect, so they are refused
        // before any state is touched.
        if (uri != null && !uri.isHierarchical()) {
            return false;
        }
        if (uri != null) {
            // The raw URI is recorded as pending before any dispatch, so it stays recorded even
            // when a later branch returns false.
            FlipboardManager.getInstance().setPendingUrl(uri.toString());
        }
        FlipLog.log(FlipLog.LogLevel.DEBUG, "Handle url, app user id is %s, url is %s",
                FlipLog.maskValue(5, FlipboardManager.getInstance().getUser().uid), uri);

        // Only the presence of adjust_reftag matters here; its value is not read, and the event is
        // sent in addition to whatever handling follows.
        if (uri != null && uri.getQueryParameter("adjust_reftag") != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link).
                    set(UsageEvent.CommonEventData.url, uri.toString()).
                    set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user).
                    submit();
        }

        // Intent actions are checked before the URI, so a voice search, data-usage or
        // notification-settings intent wins even when the intent also carries a URI.
        if (intent != null) {
            // Handle search results shown after performing a voice search.
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                // While the app is still in first-launch mode, search is not opened; the user gets
                // a toast and LaunchActivity is brought forward, with CLEAR_TOP and SINGLE_TOP
                // reusing an existing instance instead of stacking a new one.
                if (!FlipboardManager.getInstance().isFirstLaunch()) {
                    SearchPhoneActivity.start(context, intent.getStringExtra("query"));
                } else {
                    UiUtils.showShortToast(context, context.getString(AppResources.string.login_alert_generic_action_msg, context.getString(AppResources.string.flipboard_app_title)));

                    Intent i = new Intent(context, LaunchActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(i);
                }
                return true;
            }
            // Handle "Manage data usage"
            if ("android.intent.action.MANAGE_NETWORK_USAGE".equals(intent.getAction())) {
                FLPreferenceActivity.launchForScreen(context, FLPreferenceActivity.TargetScreen.ReduceDataUsage);
                return true;
            }
            // Handle "Notification settings"
            if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                if (intent.hasCategory("android.intent.category.NOTIFICATION_PREFERENCES")) {
                    FLPreferenceActivity.launchForScreen(context, FLPreferenceActivity.TargetScreen.PushNotifications);
                    return true;
                }
            }
        }
        // Reached for a null URI or one with no host. A non-blank confirmedEmailAddress query
        // value is passed to LaunchActivity; anything else opens notifications with no tab.
        if (uri == null || uri.getHost() == null || uri.getHost().length() == 0) {
            if (uri != null) {
                String confirmedEmail = uri.getQueryParameter("confirmedEmailAddress");
                if (!CommonUtils.isBlank(confirmedEmail)) {
                    Intent launchIntent = LaunchActivity.createIntent(context, navFrom);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.putExtra("confirmedEmailAddress", confirmedEmail);
                    context.startActivity(launchIntent);
                    return true;
                }
            }
            // The notifications screen is opened through a posted runnable, so it starts after
            // this call has already returned true.
            FlipboardManager.getInstance().postToMainThread(new Runnable() {
                @Override
                public void run() {
                    Navigation.openNotifications(context, null, navFrom);
                }
            });
            return true;
        }
        // From here on the URI and its host are known to be non-null and non-empty.
        String host = uri.getHost();
        if (host != null && host.endsWith("flipboard.com")) {
            String path = uri.getPath();
            // Never launch flipboard.com/accounts/... URLs; let the web browser handle them.
            if (host.startsWith("accounts")) {
                return false;
            }
            // The share-link prefix returns true even when the url parameter is missing, so such
            // links are swallowed instead of falling back. utm_source is reduced to two values:
            // exactly "email" stays "email" and anything else, including null, becomes "detail".
            if (path.startsWith(context.getString(AppResources.string.share_link_path_prefix))) {
                String url = uri.getQueryParameter("url");
                if (url != null) {
                    String utm_source = !"email".equals(uri.getQueryParameter("utm_source")) ? "detail" : "email";
                    SocialActionHelper.openUrlWithLogin(context, url, null, utm_source, uri.toString());
                }
                return true;
            } else if (path.startsWith(context.getString(AppResources.string.email_campaign_path_prefix)) ||
                    path.startsWith(context.getString(AppResources.string.flemail_campaign_path_prefix))) {
                if (uri.getQueryParameter("section_url") != null) {
                    String section_url = uri.getQueryParameter("section_url");
                    FlipLog.getLog("urlhandler").debug("section_url: %s", section_url);
                    String type = uri.getQueryParameter("utm_medium");
                    String part = uri.getQueryParameter("part");
                    String position = uri.getQueryParameter("position");
                    String subPart = uri.getQueryParameter("sub_part");

                    // The target id joins part, position and sub_part with "/", skipping absent
                    // ones. For example, part=header and position=2 with no sub_part give
                    // "header/2", while position=2 alone gives "/2".
                    StringBuilder targetIdStringBuilder = new StringBuilder();
                    if (part != null) {
                        targetIdStringBuilder.append(part);
                    }
                    if (position != null) {
                        targetIdStringBuilder.append("/");
                        targetIdStringBuilder.append(position);
                    }
                    if (subPart != null) {
                        targetIdStringBuilder.append("/");
                        targetIdStringBuilder.append(subPart);
                    }
                    String targetId = targetIdStringBuilder.toString();
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification).
                            set(UsageEvent.CommonEventData.type, type).
                            set(UsageEvent.CommonEventData.target_id, targetId).
                            set(UsageEvent.CommonEventData.url, section_url).
                            set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app).submit();
                    if (section_url.startsWith("flipboard://")) {
                        Uri sectionUri = Uri.parse(section_url);
                        return handleUrlInternal(context, sectionUri, navFrom, intent, extra, launchedByFlipboard, openedFromSeneca);
                    }
                }
            } else if (path.startsWith(context.getString(AppResources.string.profile_link_path_prefix))) {
                Navigation.openProfile(context, navFrom);
                return true;
            } else if (path.startsWith(context.getString(AppResources.string.settings_link_path_prefix))) {
                // Settings links go to the carousel during first launch and to the profile for
                // anonymous users; only signed-in users reach the account settings screen.
                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, navFrom));
                } else if (FlipboardManager.getInstance().getUser().isAnonymous()) {
                    Navigation.openProfile(context, navFrom);
                } else {
                    FLPreferenceActivity.launchForScreen(context, FLPreferenceActivity.TargetScreen.Account);
                }
                return true;
            } else if (path.startsWith(context.getString(AppResources.string.login_with_link_path_prefix)) && FlipboardManager.getInstance().getUser().isAnonymous()) {
                FlipboardManager.getInstance().setPendingNavFrom("login_link");
                String email = uri.getQueryParameter("email");
                String token = uri.getQueryParameter("token");
                AccountLoginActivity.startFromLoginLink(context, email, token);
                return true;
            } else if (path.startsWith(context.getString(AppResources.string.flemail_redirect_path_prefix)) && uri.getQueryParameter("web_url") != null) {
                String type = uri.getQueryParameter("utm_medium");
                String part = uri.getQueryParameter("part");
                String position = uri.getQueryParameter("position");
                String subPart = uri.getQueryParameter("sub_part");

                StringBuilder targetIdStringBuilder = new StringBuilder();
                if (part != null) {
                    targetIdStringBuilder.append(part);
                }
                if (position != null) {
                    targetIdStringBuilder.append("/");
                    targetIdStringBuilder.append(position);
                }
                if (subPart != null) {
                    targetIdStringBuilder.append("/");
                    targetIdStringBuilder.append(subPart);
                }
                String targetId = targetIdStringBuilder.toString();
                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification).
                        set(UsageEvent.CommonEventData.type, type).
                        set(UsageEvent.CommonEventData.target_id, targetId).
                        set(UsageEvent.CommonEventData.url, uri).
                        set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app).submit();

                // The web_url value is opened with a plain ACTION_VIEW intent, so whichever app
                // claims that URL handles it.
                Uri webUri = Uri.parse(uri.getQueryParameter("web_url"));
                context.startActivity(new Intent(Intent.ACTION_VIEW, webUri));
                return true;
            } else {
                // Let the server resolve the flipboard.com link into a section
                String item_url = uri.getQueryParameter("item_url");
                // The whole incoming URI is URL-encoded into the resolve section id, so its query
                // survives as part of the id. When item_url is present, the resolved section is
                // launched first with the back id "single_item_back", and then the item section is
                // launched on top of it. item_url is appended without encoding.
                sectionId = "resolve/flipboard/url/" + UrlUtils.encodeUrlQuietly(uri.toString());
                String backId = item_url != null ? "single_item_back" : navFrom;
                SectionLauncher.fromSectionDetailsWithUsage(sectionId, null, null, "flipboard", null, null, null, extra).launchSection(context, backId);
                if (item_url != null) {
                    sectionId = "resolve/flipboard/url/" + item_url;
                    SectionLauncher.fromSectionDetailsWithUsage(sectionId, null, null, "flipboard", null, null, null, extra).launchSection(context, navFrom);
                }
                return true;
            }
        }
        // flip.it short links return true at once; the lengthen request finishes later, and any
        // failure is shown as a toast instead of reaching onCreate's fallback.
        if (host != null && host.equalsIgnoreCase("flip.it")) {
            // Long URL lookup
            lengthenAndOpen(context, uri.toString(), navFrom, intent);
            return true;
        } else if ("flipboard".equalsIgnoreCase(uri.getScheme())) {
            return handleFlipboardScheme(host, context, uri, navFrom, intent, launchedByFlipboard, openedFromSeneca);
        } else {
            FlipLog.mainLog.warn("not a flipboard:// scheme; %s", uri);
            return false;
        }
    }

    /**
     * Add section from flipboard://*
     */
    public static boolean addSectionFromLink(final Context context, Uri uri) {
        // Follows the section named by the URI path, for example "/abc" gives section id "abc",
        // and shows a confirmation toast.
        FlipLog.getLog("urlhandler").info("Add section from flipboard:// link: " + uri);

        String path = uri.getPath();
        // A path of "/" or "" names no section and is refused.
        if (path.length() <= 1) {
            FlipLog.mainLog.warn("Bad flipboard URI: uri=%s", uri);
            return false;
        }
        final String sectionIdentifier = path.substring(1);
        // Following happens only when the user does not already have the section, so a repeated
        // link does not follow it twice. The toast below is shown in both cases.
        if (FlipboardManager.getInstance().getUser().getSectionById(sectionIdentifier) == null) {
            Section section = new Section(sectionIdentifier, null, uri.getQueryParameter("title"), "flipboard", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
            String from = uri.getQueryParameter("from");
            // The "from" query value is passed as the follow source and defaults to "app_link"
            // when absent.
            FlipboardManager.getInstance().getUser().followSection(section, true, true, from == null ? "app_link" : from, null, null, null);
        }

        // The toast is posted through runOnMain because this method can be reached from code that
        // is not on the main thread.
        FlipboardManager.getInstance().runOnMain(() -> UiUtils.showShortToastRes(context, AppResources.string.following_title));
        return true;
    }

    /**
     * Expands a short URL on a background scheduler and opens the result on the main thread. Both
     * an invalid response and a request failure end in the same shorten-error toast.
     */
    private static void lengthenAndOpen(final Context context, String url, final String navFrom, final Intent intent) {
        FlipboardManager.getInstance().getContentService().lengthenUrl(url).subscribeOn(BackgroundSchedulers.background()).observeOn(UiSchedulers.mainThread()).subscribe(new ApiSubscriber<LengthenURLResponse>() {
            @Override
            public void onSuccess(LengthenURLResponse response) {
                if (LengthenUrlHandler.isValid(response)) {
                    LengthenURLResponse.Result result = response.result;
                    LengthenUrlHandler.open(context, result, navFrom, intent);

                } else {
                    // A response that LengthenUrlHandler rejects goes through onError, so
                    // validation failures and network failures share one error path.
                    onError(new RuntimeException());
                }
            }

            @Override
            public void onError(Throwable e) {
                UiUtils.showShortToastRes(context, AppResources.string.compose_url_shorten_error);
            }
        });
    }

    /**
     * Dispatches on the lower-cased host, so SHOWSECTION and showsection behave the same. An
     * unknown action falls out of the switch and returns false, which lets onCreate fall back to
     * LaunchActivity.
     */
    private static boolean handleFlipboardScheme(String action, final Context context, Uri uri, String navFrom, Intent intent, boolean launchedByFlipboard, final boolean openedFromSeneca) {
        final String launchSectionKey = "app_link";
        // "flipboard://host..."
        String lower = action.toLowerCase();
        switch (lower) {
            // "flipboard://showsection/path?query"
            case "showsection": {
                FlipLog.getLog("urlhandler").info("Launching section from flipboard:// link: " + uri);
                FlipLog.LogLevel log = FlipLog.LogLevel.DEBUG;
                FlipLog.log(log, "Handle url open section from flipboard:// link: %s", uri);

                String path = uri.getPath();
                // The section id is the path without its leading slash, so an empty path or "/"
                // alone is rejected.
                if (path.length() <= 1) {
                    FlipLog.mainLog.warn("Bad flipboard URI: uri=%s", uri);
                    return false;
                }

                final String back = uri.getQueryParameter("back");

                String sectionIdentifier = path.substring(1);
                String selectedPost = null;

                // getPath returns the decoded path, so an encoded question mark shows up here as
                // '?'. For "/sid?post" the section id becomes "sid", and the full string
                // "sid?post" is kept as the selected post.
                int idx = sectionIdentifier.indexOf('?');
                if (idx != -1) {
                    selectedPost = sectionIdentifier;
                    sectionIdentifier = sectionIdentifier.substring(0, idx);
                }

                String feedType = uri.getQueryParameter("feedType");
                String apiPartner = null;
                // An unknown section is created and added to the user. Its title comes from the
                // intent extra section_title when present, otherwise from the title query
                // parameter.
                Section section = FlipboardManager.getInstance().getUser().getSectionById(sectionIdentifier);
                if (section == null) {
                    String sectionTitle = (intent != null) ? intent.getStringExtra("section_title") : null;
                    if (sectionTitle == null) {
                        sectionTitle = uri.getQueryParameter("title");
                    }
                    section = new Section(sectionIdentifier, feedType, sectionTitle, "flipboard", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                    FlipboardManager.getInstance().getUser().addSection(section);
                }
                // A selected post is applied even to an existing section, and its last update time
                // is reset to 0 at the same time.
                if (selectedPost != null) {
                    section.setSelectedPost(selectedPost);
                    section.setLastUpdateTime2(0);
                }

                boolean launchedFromSamsung = false;
                // With an apiPartner extra, the flag is true only for "samsung" in any case
                // together with apiVersion 2. Without one, it depends on whether the section id
                // contains "sstreamitem". A missing apiVersion reads as 0.
                if (intent != null) {
                    apiPartner = intent.getStringExtra("apiPartner");
                    int apiVersion = intent.getIntExtra("apiVersion", 0);
                    if (apiPartner != null) {
                        launchedFromSamsung = apiPartner.equalsIgnoreCase("samsung") && apiVersion == 2;
                        FlipboardManager.getInstance().setPendingNavFrom("flipboard_data_lib");
                    } else {
                        launchedFromSamsung = sectionIdentifier.contains("sstreamitem");
                    }
                    FlipLog.log(log, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                }

                // When no apiPartner came from the intent, the query value
                // from=samsung_my_magazine can still set the flag and the pending navigation
                // source.
                if (apiPartner == null) {
                    String from = uri.getQueryParameter("from");
                    if (from != null && from.equals("samsung_my_magazine")) {
                        FlipboardManager.getInstance().setPendingNavFrom("flipboard_data_lib");
                        launchedFromSamsung = true;
                    }
                }

                // The back section is launched before the target section, so the target opens on
                // top of it and returning leaves the user in the back section.
                if (back != null) {
                    SectionLauncher.fromSectionId(back).launchSection(context, "single_item_back");
                }

                final boolean openSocialCard = uri.getBooleanQueryParameter("openSocialCard", false);

                // Copies are made because the anonymous callback below can only capture
                // effectively final locals.
                final boolean finalLaunchedFromSamsung = launchedFromSamsung;
                final boolean finalLaunchedByFlipboard = launchedByFlipboard;
                // The callback adds extras to the section intent before it starts.
                // launched_by_flipboard_activity is also true whenever a back section was opened.
                SectionLauncher.fromSection(section).startSectionActivity(context, navFrom, null, null, null, false, new Function1<Intent, kotlin.Unit>() {
                    @Override
                    public kotlin.Unit invoke(Intent intent) {
                        intent.putExtra("opened_from_seneca", openedFromSeneca);
                        intent.putExtra("extra_launched_from_samsung", finalLaunchedFromSamsung);
                        intent.putExtra("launched_by_flipboard_activity", finalLaunchedByFlipboard || back != null);
                        intent.putExtra("extra_open_social_card", openSocialCard);
                        return null;
                    }
                });

                // commit() writes the flag synchronously, so it is already stored when the section
                // screen starts reading preferences.
                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    FlipLog.log(log, "Handle url: opened section but still in first launch mode");
                    FlipboardManager.getInstance().getSharedPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                }
                return true;
            }
            // "flipboard://addsection/path"
            case "addsection":
                return addSectionFromLink(context, uri);
            case "showlikes": {
                // A navFrom query value overrides the default source "app_link".
                String likesNavFrom = uri.getQueryParameter("navFrom");
                Navigation.openCuratorLikes(context, FlipboardManager.getInstance().getUser().uid, likesNavFrom != null ? likesNavFrom : launchSectionKey);
                return true;
            }
            // "flipboard:///showVerifyEmail/"
            case "showverifyemail":
                // clear the notification as we will go to profile
                ConfirmEmailHeaderView.clearNotification();
                // The context is cast to Activity here, so this action needs an Activity context.
                Navigation.openProfile((Activity) context, navFrom);
                return true;

            case "showhomefeed":
                // Users for whom isBriefingPlusUser is true only get a tracked event and are not
                // navigated anywhere, but the link still counts as handled.
                if (FlipboardManager.getInstance().getUser().isBriefingPlusUser()) {
                    EventTracker.track(context, launchSectionKey, "briefing_plus_show_home_feed");
                } else {
                    Navigation.openCurrentUserProfile(context, navFrom);
                }
                return true;
            case "showprofile":
                if (FlipboardManager.getInstance().getUser().isBriefingPlusUser()) {
                    EventTracker.track(context, navFrom, "briefing_plus_show_profile");
                } else {
                    // During first launch the first-launch intent is started instead of the
                    // profile.
                    if (FlipboardManager.getInstance().isFirstLaunch()) {
                        context.startActivity(Navigation.createFirstLaunchIntent(context, navFrom));
                    } else {
                        Navigation.openProfile((Activity) context, navFrom);
                    }
                }
                return true;

            case "shownotifications": {
                String tab = uri.getQueryParameter("tab");
                Navigation.openNotifications(context, tab, navFrom);
                return true;
            }

            case "showfriendfinder":
                Navigation.openFindPeople(context, FlipboardManager.getInstance().getUser().uid, launchSectionKey);
                return true;

            case "showconnectsocial":
                // The carousel flag chooses between the connected-accounts fragment screen and the
                // following/custom feeds screen.
                if (FlipboardManager.getInstance().isHomeCarouselEnabled()) {
                    String title = context.getString(AppResources.string.connected_accounts);
                    context.startActivity(GenericFragmentActivity.createIntentWithToolbarStyle(context, title, 2, navFrom, 1));
                } else {
                    Navigation.openFollowingOrCustomFeeds((Activity) context, false, navFrom);
                }
                return true;

            case "shownotificationsettings":
                FLPreferenceActivity.launchForScreen(context, FLPreferenceActivity.TargetScreen.PushNotifications);
                return true;

            case "showsettings":
                FLPreferenceActivity.launch(context);
                return true;

            case "openurl":
                // url is declared in this case but is also assigned in showaccount below, since a
                // switch body is one scope in Java.
                String url = uri.getQueryParameter("url");
                if (url == null) {
                    return false;
                }
                // The target URL is passed to ACTION_VIEW unchanged, so any scheme the system can
                // resolve may be opened.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;

            case "showsearch": {
                String tab = uri.getQueryParameter("tab");
                ExploreNavigator.openExplore(context, tab, navFrom);
                return true;
            }

            case "enablengl":
                // Turns the feature flag on and opens no screen; nothing in this handler turns it
                // back off.
                FeatureFlags.setNglEnabled(true);
                return true;

            case "showflipboardtvhome":
                FlipboardTvActivity.launch(context);
                return true;

            case "showsignup":
                // The first-launch intent is started only when first launch is pending and its
                // flow is not already running. Otherwise isBriefingPlusUser users are only
                // tracked, and the rest go to account login when a pending account exists, or to
                // LaunchActivity.
                if (FlipboardManager.getInstance().isFirstLaunch() && !FlipboardManager.getInstance().isFirstLaunchFlowActive()) {
                    Intent firstLaunchIntent = Navigation.createFirstLaunchIntent(context, navFrom);
                    context.startActivity(firstLaunchIntent);
                } else if (FlipboardManager.getInstance().getUser().isBriefingPlusUser()) {
                    EventTracker.track(context, "push_notification", "briefing_plus_show_sign_up");
                } else {
                    if (SignInManager.hasPendingAccount()) {
                        AccountLoginActivity.startFromBriefing(context, false, false, "push_notification", new TopicNavItemTwo(null));
                    } else {
                        Navigation.openLaunchActivity(context, navFrom);
                    }
                }
                return true;

            case "showfindpassion":
            case "showtopicpicker":
                // Returns false when the carousel is disabled, so these links then fall back to
                // LaunchActivity in onCreate.
                if (FlipboardManager.getInstance().isHomeCarouselEnabled()) {
                    context.startActivity(HomeCarouselActivity.createIntentWithAction(context, navFrom, new HomeCarouselActivity.Action.CreateBoardAction()));
                } else {
                    return false;
                }
                return true;

            case "showsignin":
                String service = uri.getQueryParameter("service");

                if (service == null) {
                    FlipLog.mainLog.warn("No service launching sign in activity: uri=%s", uri);
                    return false;
                } else {
                    // subscribe is set only for the value "true" in any case; any other value, or
                    // none, leaves the extra out.
                    boolean subscribe = "true".equalsIgnoreCase(uri.getQueryParameter("subscribe"));
                    Intent loginIntent = new Intent(context, ServiceLoginActivity.class);
                    loginIntent.putExtra("service", service);
                    String from = uri.getQueryParameter("from");
                    // The login screen is told where it was opened from, using the from query
                    // value or the fixed default.
                    loginIntent.putExtra("extra_usage_login_opened_from",
                            from == null ? "usageSocialLoginOriginUrl" : from);
                    if (subscribe) {
                        loginIntent.putExtra("subscribe", true);
                    }
                    String token = uri.getQueryParameter("token");
                    if (token != null) {
                        loginIntent.putExtra("extra_query_parameter_token", token);
                    }
                    context.startActivity(loginIntent);
                    return true;
                }

            case "showaccount":
                url = uri.getQueryParameter("url");

                if (url == null || url.isEmpty()) {
                    return false;
                }

                // HttpUrl.parse returns null for anything that is not an http or https URL, so
                // such values are refused.
                HttpUrl httpUrl = HttpUrl.parse(url);
                if (httpUrl == null) {
                    return false;
                }

                String accountName = uri.getPath();
                if (accountName == null || accountName.length() <= 1) {
                    return false;
                }

                // The account name is the path without its slash, lower-cased, so "/Abc" gives
                // "abc".
                accountName = accountName.substring(1).toLowerCase();

                ConfigService configService = FlipboardManager.getInstance().getConfigServiceFromDomain(httpUrl.host());
                // The link is refused unless the url's host maps to a config service whose id
                // equals the account name from the path.
                if (configService == null || !accountName.equals(configService.id)) {
                    return false;
                }

                Navigation.openUrlFragment(context, null, httpUrl.toString(), launchSectionKey);

                return true;

            case "showcontentguide":
                String initialDeeplinkSelectionPath = uri.getQueryParameter("selectionPath");
                ExploreNavigator.openExplore(context, initialDeeplinkSelectionPath, navFrom);
                return true;

            case "showtoc":
                Navigation.openFollowingOrCustomFeeds((Activity) context, false, navFrom);
                return true;
        }

        // Reached only by actions with no case above.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // getIntent() is read again here; it returns the same intent stored in the variable above.
        boolean openedFromSeneca = getIntent().getBooleanExtra("opened_from_seneca", false);

        boolean launchedByFlipboard = false;
        String navFrom;
        Uri uri = intent.getData();
        Bundle notificationBundle = intent.getBundleExtra("extra_notification_usage");
        // A notification bundle decides the source ahead of everything else. Each bundle entry is
        // copied into the click event under its own key.
        if (notificationBundle != null) {
            navFrom = "push_notification";
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message).
                    set(UsageEvent.CommonEventData.method, "clicked");
            for (String key : notificationBundle.keySet()) {
                Object value = notificationBundle.get(key);
                event.set(key, value);
            }
            long timeReceived = notificationBundle.getLong("timeReceived", 0);
            // Time spent is added only when timeReceived is positive. For example, a timeReceived
            // of 1000 with a current time of 4000 records 3000 ms.
            if (timeReceived > 0) {
                long timeSpent = System.currentTimeMillis() - timeReceived;
                event.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            }
            event.submit();
            FlipboardManager.getInstance().setPendingNavFrom(navFrom);
            // A missing notification id reads as -1, and it is passed to dismiss as it is.
            int notificationId = intent.getIntExtra("extra_notification_id", -1);
            NotificationDispatcher.dismiss(this, notificationId);
        } else if (uri != null && uri.getQueryParameter("from") != null) {
            navFrom = uri.getQueryParameter("from");
            FlipboardManager.getInstance().setPendingNavFrom("flipboard_data_lib");
        } else {
            // Without a notification or from value, utm_source=email gives "email". Otherwise the
            // flipboard_nav_from extra is used, or "external_link" when it is absent, and the
            // result is always stored as the pending source.
            if (uri != null) {
                String utm_source = uri.getQueryParameter("utm_source");
                if ("email".equals(utm_source)) {
                    navFrom = "email";
                    FlipboardManager.getInstance().setPendingNavFrom(navFrom);
                } else {
                    navFrom = intent.getStringExtra("flipboard_nav_from");
                    if (navFrom == null) {
                        navFrom = "external_link";
                    }
                    FlipboardManager.getInstance().setPendingNavFrom(navFrom);
                }
            } else {
                navFrom = intent.getStringExtra("flipboard_nav_from");
                if (navFrom == null) {
                    navFrom = "external_link";
                }
                FlipboardManager.getInstance().setPendingNavFrom(navFrom);
            }
        }

        if (uri != null && "flipboard".equals(uri.getScheme())) {
            String internal = uri.getQueryParameter("internal");
            if (Boolean.parseBoolean(internal)) {
                launchedByFlipboard = true;
            }
        }

        // When nothing handled the link, LaunchActivity is started with CLEAR_TOP so the user
        // still lands in the app.
        if (!handleUrlInternal(this, uri, navFrom, intent, null, launchedByFlipboard, openedFromSeneca)) {
            Intent launchIntent = LaunchActivity.createIntent(this, navFrom);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        } else {
            // The Adjust SDK is given the URI only when the link was handled here.
            AdjustDeeplink adjustDeeplink = new AdjustDeeplink(uri);
            Adjust.processDeeplink(adjustDeeplink, this);
        }
        // finish() runs on every path, so this activity never stays on the back stack.
        finish();
    }
}
