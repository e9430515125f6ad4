/*
 * Static helpers for UI and app plumbing: thread checks, cache and cookie clearing, user-agent
 * building, locale and right-to-left checks, icon selection, item filtering, snackbars,
 * magazine-target lookup and JPEG saving. Locale checks read Locale.getDefault() and tablet mode
 * from FlipboardManager, and isRtlSetupComplete feeds SwipeGestureTracker's direction handling.
 * Snackbar helpers all funnel through Snackbar.make. openDetailFromUrl reuses Navigation's detail
 * intent and its "detail_open_url" key.
 */
package app.ads2;

import app.math.DisplayUtils;
import app.math.StringFormatter;
import app.feed.text.UiUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;

import com.google.android.material.snackbar.Snackbar;

import flipboard.core.AppResources;
import flipboard.gui.FLChameleonImageView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipLog;
import flipboard.util.HttpResponseCache;
import flipboard.util.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UiHelper {
    /**
     * Off the UI thread it only reports a RuntimeException to CrashReporter and returns, so
     * callers keep running.
     */
    public static void checkUiThread(String caller) {
        if (!DisplayUtils.isUiThread(caller)) {
            CrashReporter.logException(new RuntimeException("checkUIThread failed"), null);
        }
    }

    /**
     * Clears the in-memory image cache, the HTTP response cache and every WebView cookie. A null
     * callback means the cookie removal result is not observed.
     */
    public static void clearCookiesAndCaches() {
        ImageLoader.clearMemoryCache();
        HttpResponseCache.clearCache();
        CookieManager.getInstance().removeAllCookies(null);
    }

    // True when the language is English or the clear message has been translated
    public static boolean hasLocalizedComposeClearMsg() {
        String clearMsg = FlipboardManager.getInstance().getContext().getString(AppResources.string.compose_clear_msg);
        // A locale other than English whose string still equals the English text counts as not
        // localized.
        return Locale.getDefault().getLanguage().equals("en") || !clearMsg.equals("All text and attachments will be removed.");
    }

    public static int getTextDirectionForLocale(String languageTag) {
        // Returns 1 for tags starting with "ar" or "fa", such as "fa-IR", and 0 for anything else,
        // including null.
        return (languageTag == null || !(languageTag.startsWith("ar") || languageTag.startsWith("fa"))) ? 0 : 1;
    }

    /**
     * Appends the device key to the agent and adds ", Android" if the result does not already
     * contain it. For example, "Mozilla/5.0" becomes "Mozilla/5.0 Flipboard/" plus the key,
     * followed by ", Android".
     */
    public static String buildUserAgent(String userAgent) {
        String fullAgent = StringFormatter.format("%s Flipboard/%s", userAgent, FlipboardManager.getInstance().getDeviceKey());
        if (!fullAgent.contains("Android")) {
            fullAgent = fullAgent + ", Android";
        }
        return fullAgent;
    }

    /** Same as {@link #buildUserAgent(String)}. */
    public static String formatFlipboardAndroidUserAgent(String userAgent) {
        return buildUserAgent(userAgent);
    }

    public static String stripAuthPrefix(String remoteId) {
        // Removes the five-character "auth/" prefix, so "auth/flipboard/x" becomes "flipboard/x".
        // Null and unprefixed ids are returned unchanged.
        return (remoteId == null || !remoteId.startsWith("auth/")) ? remoteId : remoteId.substring(5);
    }

    public static int getCommentIconRes(ConfigService configService) {
        // Twitter gets the reply icon and every other service gets the comment icon. The
        // constant-first equals tolerates a null id.
        return "twitter".equals(configService.id) ? AppResources.drawable.actionbar_reply : AppResources.drawable.ic_blnc_comment;
    }

    /**
     * Returns a new list and leaves the input untouched. It drops items whose section the user has
     * and follows, and keeps items with no known section or an unfollowed one.
     */
    public static List<FeedItem> filterVisibleItems(List<FeedItem> list) {
        ArrayList visibleItems = new ArrayList();
        for (FeedItem feedItem : list) {
            Section sectionByRemoteId = FlipboardManager.getInstance().getUser().getSectionByRemoteId(feedItem.getRemoteid());
            if (sectionByRemoteId == null || !sectionByRemoteId.isFollowed()) {
                visibleItems.add(feedItem);
            }
        }
        return visibleItems;
    }

    public static int getLikeIconRes(ConfigService configService, boolean liked) {
        String style = configService.likeIconStyle;
        // A missing style falls back to thumbsUp. An unknown style yields resource id 0.
        if (style == null) {
            style = "thumbsUp";
        }
        switch (style) {
            case "plusOne":
                return liked ? AppResources.drawable.actionbar_plussed : AppResources.drawable.actionbar_like_plus;
            case "star":
                return liked ? AppResources.drawable.actionbar_starred : AppResources.drawable.actionbar_like_star;
            case "heart":
                return liked ? AppResources.drawable.ic_blnc_heart_filled : AppResources.drawable.ic_blnc_heart;
            case "thumbsUp":
                return liked ? AppResources.drawable.actionbar_liked : AppResources.drawable.actionbar_like_like;
            default:
                return 0;
        }
    }

    /**
     * True for an Arabic language on a non-tablet. isRtlSetupCompleteCheck below computes the same
     * thing.
     */
    public static boolean isRtlSetupComplete() {
        return isArabicLocale() && !FlipboardManager.getInstance().isTabletMode();
    }

    public static boolean isRtlSetupCompleteCheck() {
        return isArabicLocale() && !FlipboardManager.getInstance().isTabletMode();
    }

    private static Snackbar createSnackbarFromResource(View view, Context context, int messageRes, int duration) {
        return createSnackbar(view, context.getString(messageRes), duration);
    }

    private static Snackbar createSnackbar(View view, CharSequence text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    /**
     * The default colour is white when requested, otherwise the theme's buttonDefault. The checked
     * colour is always brand red.
     */
    public static void updateLikeButton(FLChameleonImageView likeButton, boolean whiteDefault, boolean checked) {
        Context context = likeButton.getContext();
        likeButton.setDefaultAndCheckedColors(whiteDefault ? UiUtils.getColorRes(context, AppResources.color.white) : UiUtils.resolveThemeColor(context, AppResources.attr.buttonDefault), UiUtils.getColorRes(context, AppResources.color.brand_red));
        likeButton.setChecked(checked);
    }

    /**
     * Shown for Snackbar.LENGTH_SHORT; a null callback is skipped.
     */
    public static void showSnackbarWithCallback(View view, Context context, int messageRes, Snackbar.Callback callback) {
        Snackbar snackbar = createSnackbarFromResource(view, context, messageRes, Snackbar.LENGTH_SHORT);
        if (callback != null) {
            snackbar.addCallback(callback);
        }
        snackbar.show();
    }

    public static void showSnackbar(View view, Context context, int messageRes, int duration) {
        createSnackbarFromResource(view, context, messageRes, duration).show();
    }

    public static void showSnackbarText(View view, CharSequence text, int duration) {
        createSnackbar(view, text, duration).show();
    }

    public static void showSnackbarWithAction(View view, Context context, int messageRes, int actionRes, View.OnClickListener onClickListener) {
        // A positive duration makes the Snackbar stay for that many milliseconds, here 5000,
        // longer than the short preset.
        Snackbar snackbar = createSnackbarFromResource(view, context, messageRes, 5000);
        snackbar.setAction(actionRes, onClickListener);
        snackbar.show();
    }

    public static void openDetailFromUrl(Context context, String url, String sectionId) {
        // The detail intent has no item id or navigation source, and the URL travels under the
        // same key openAdDetail uses.
        Intent intent = Navigation.createDetailIntent(context, null, sectionId, null);
        intent.putExtra("detail_open_url", url);
        context.startActivity(intent);
    }

    private static boolean isArabicLocale() {
        return Locale.getDefault().getLanguage().startsWith("ar");
    }

    /**
     * Tries, in order, the item's magazine target, then the section's own feed item, then the
     * user's magazine with the same remote id, and finally the first referred-by item. A null
     * feedItem skips both the first and last steps.
     */
    public static String resolveMagazineTarget(Section section, FeedItem feedItem) {
        String magazineTarget = feedItem != null ? feedItem.getMagazineTarget() : null;
        if (magazineTarget == null) {
            magazineTarget = section.getFeedItem().getMagazineTarget();
        }
        if (magazineTarget == null) {
            Magazine magazine = FlipboardManager.getInstance().getUser().getMagazineByRemoteId(section.getRemoteId());
            if (magazine != null) {
                magazineTarget = magazine.magazineTarget;
            }
        }
        return (magazineTarget != null || feedItem == null || !feedItem.hasReferredByItems()) ? magazineTarget : feedItem.getReferredByItems().get(0).getMagazineTarget();
    }

    /**
     * Writes at JPEG quality 80. The finally block closes the stream even if compress throws. An
     * IOException from opening or closing is logged and not rethrown, so callers cannot tell
     * whether the file was written.
     */
    public static void saveBitmapAsJpeg(Bitmap bitmap, File file) {
        try {
            OutputStream stream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            FlipLog.INSTANCE.errorThrowable(e);
        }
    }
}
