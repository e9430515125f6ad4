/*
 * Drives the WebView that shows an article. It serves some subresource requests from local caches,
 * decides per link scheme whether the WebView, an in-app handler or another app takes a
 * navigation, and measures time spent on pages. Page timing is recorded in onPageFinished, shifted
 * by the resumeTiming/pauseTiming pair, and reported to an optional PageListener along with
 * page-start and offsite events. redirectPending stays true only until the first finished page
 * that is not an adjust.com link carrying deep_link or redirect, and handing a link to another app
 * while it is set finishes the hosting Activity. Users on the configured debug list get
 * CrashReporter breadcrumbs and bypass cache interception.
 */
package flipboard.util;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ads2.CrashReporter;
import app.ads2.VideoIntentFactory;
import app.math.DisplayUtils;
import app.feed.text.UiUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLWebView;
import flipboard.json.Json;
import flipboard.model.FeedItem;
import flipboard.service.ConfigHolder;
import flipboard.service.FeedItemUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class ArticleWebViewClient extends WebViewClient {

    public static final FlipLog log = FlipLog.getLog("FLWebViewClient");

    /**
     * Matches, anywhere in the URL, a YouTube watch link with a v parameter or a Vimeo URL
     * containing a number. Such links are opened as video instead of being loaded.
     */
    private static final Pattern VIDEO_PATTERN = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");

    private final FeedItem item;

    protected Context context;
    private PageListener pageListener;
    private boolean showErrors;
    private String sourceUrl;
    /**
     * Starts true and is and-ed in every onPageFinished, so once false it stays false for this
     * client.
     */
    private boolean redirectPending = true;
    /**
     * -1 means no page is being timed. Otherwise it holds the start of the current span, possibly
     * moved forward by pauses.
     */
    private long pageStartTime = -1;
    private long totalTimeMs = 0;
    /**
     * -1 means no pause is in progress.
     */
    private long pausedAt = -1;

    /**
     * Read from config once at construction. Together with the offline state, these decide whether
     * shouldInterceptRequest consults local caches.
     */
    private final boolean allowPreloadedContent;
    private final boolean allowImageData;
    private final boolean debugMode;

    public ArticleWebViewClient(Context context, String sourceUrl, FeedItem item) {
        this(context, sourceUrl, item, true);
    }

    private static String getCharsetName(MediaType mediaType) {
        if (mediaType != null) {
            Charset charset = mediaType.charset();
            if (charset != null) {
                return charset.name();
            }
        }

        return null;
    }

    /**
     * Joins type and subtype, so image and png give "image/png". A cached response is used only
     * when this is non-null.
     */
    private static String getMimeType(MediaType mediaType) {
        if (mediaType != null) {
            String type = mediaType.type();
            String subType = mediaType.subtype();
            if (type != null && subType != null) {
                return type + "/" + subType;
            } else {
                return type;
            }
        }

        return null;
    }

    private static String getFromParam(Uri uri) {
        if (uri != null) {
            String param = uri.getQueryParameter("from");
            if (!TextUtils.isEmpty(param)) {
                return param;
            }
        }
        // The origin tag passed to FlipboardUrlHandler when the link has no non-empty from
        // parameter.
        return "articleDetailView";
    }

    private boolean hasExternalOriginalUrl(WebView view) {
        // True only when there is an item and the page's original URL is none of its open, source
        // or AMP URLs. Without an item it is false.
        String originalUrl = view.getOriginalUrl();
        return originalUrl != null && item != null &&
                !originalUrl.equals(item.getOpenURL()) &&
                !originalUrl.equals(item.getSourceURL()) &&
                !originalUrl.equals(item.getSourceAMPURL());
    }

    private static boolean isImageUrl(HttpUrl url) {
        // Only the path is checked, so query strings do not matter. The match is case-sensitive,
        // so a path ending in ".JPG" is not treated as an image.
        String path = url.encodedPath();
        return path.endsWith("jpg") || path.endsWith("jpeg") || path.endsWith("png") || path.endsWith("gif");
    }

    private WebResourceResponse loadCachedResponse(HttpUrl url) {
        byte[] bytes = null;
        String mimeType = null;
        String encoding = null;
        // Images come from the image loader's byte cache and everything else from the HTTP
        // response cache.
        if (isImageUrl(url)) {
            Pair<byte[], MediaType> byteArray = ImageLoader.with(context).load(url.toString()).fetchBytes();
            if (byteArray != null) {
                bytes = byteArray.first;
                mimeType = getMimeType(byteArray.second);
                encoding = getCharsetName(byteArray.second);
            }
        } else {
            Pair<byte[], MediaType> byteArray = HttpResponseCache.getCachedBytes(url.toString());
            if (byteArray != null) {
                bytes = byteArray.first;
                mimeType = getMimeType(byteArray.second);
                encoding = getCharsetName(byteArray.second);
            }
        }

        WebResourceResponse response = null;
        // A hit needs bytes, a MIME type and at least one byte. Otherwise null is returned and the
        // WebView fetches normally.
        if (bytes != null && mimeType != null) {
            long bytesLength = bytes.length;
            if (bytesLength > 0) {
                AtomicInteger viewCount;
                AtomicLong itemCount;
                // Counts served hits and bytes, separately for images and other content.
                if (mimeType.startsWith("image")) {
                    viewCount = FeedItemUtil.shareImageViewCount;
                    itemCount = FeedItemUtil.shareImageItemCount;
                } else {
                    viewCount = FeedItemUtil.preloadedViewCount;
                    itemCount = FeedItemUtil.preloadedItemCount;
                }
                viewCount.incrementAndGet();
                itemCount.addAndGet(bytesLength);
                response = new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(bytes));
            }
        }

        return response;
    }

    public long getTotalTime() {
        return totalTimeMs;
    }

    public void resumeTiming() {
        // Stores the current time in pausedAt, and the next pauseTiming call measures from this
        // moment.
        pausedAt = System.currentTimeMillis();
    }

    public void pauseTiming() {
        // Moves pageStartTime forward by the time since resumeTiming, so that span is left out of
        // what onPageFinished records. For example, resumeTiming at 10,000 ms and pauseTiming at
        // 13,000 ms add 3,000 ms. Without a prior resumeTiming it does nothing.
        if (pausedAt >= 0) {
            long pausedFor = System.currentTimeMillis() - pausedAt;
            log.debug("Site was paused for: %s ms", pausedFor);
            pageStartTime += pausedFor;
            pausedAt = -1;
        }
    }

    protected boolean handleFlipboardUrl(String path, Uri uri, WebView webView) throws UnsupportedEncodingException {
        // This path requires context to be a FlipboardActivity, because it is cast without a
        // check.
        if ("request-app-sign-out".equals(path)) {
            FlipboardManager.getInstance().signOut((FlipboardActivity) context);
            return true;
        } else {
            return FlipboardUrlHandler.handleUrl(context, uri, getFromParam(uri), null, null);
        }
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Every subresource URL is reported to the network manager, as is each page URL in
        // onPageStarted.
        FlipboardManager.getInstance().getNetworkManager().onUrlLoading(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Records at most once per timing start, and only when the page is fully loaded; a finish
        // below 100 progress leaves the timer running. For example, pageStartTime 1,000 and a
        // finish at 4,500 add 3,500 ms to totalTimeMs.
        if (pageStartTime > -1 && item != null && view.getProgress() == 100) {
            long timeMs = System.currentTimeMillis() - pageStartTime;
            totalTimeMs += timeMs;

            if (pageListener != null) {
                pageListener.onTimeRecorded(timeMs);
            }

            pageStartTime = -1;
        }

        // After the first page, a fully loaded page whose original URL lies outside the item
        // reports an offsite load and starts a new timing span.
        if (!redirectPending && hasExternalOriginalUrl(view) && view.getProgress() == 100) {
            if (pageListener != null) {
                pageListener.onOffsiteLoad();
            }
            pageStartTime = System.currentTimeMillis();
        }

        HttpUrl parsed = HttpUrl.parse(url);
        boolean adjust = parsed != null && "adjust.com".equals(parsed.topPrivateDomain());
        // Stays true only when this finished page is on adjust.com with a deep_link or redirect
        // parameter. A first page at such a link keeps it, and any other page clears it. parsed is
        // dereferenced only when adjust is true, so it is non-null there.
        redirectPending &= adjust && (parsed.queryParameterNames().contains("deep_link") || parsed.queryParameterNames().contains("redirect"));

        if (this.debugMode) {
            CrashReporter.log(String.format("FLWebViewClient - onPageFinished - Url: %s", url));
        }
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        FlipboardManager.getInstance().getNetworkManager().onUrlLoading(url);
        if (pageListener != null) {
            // The second argument is true when the original URL is one of the item's own URLs.
            pageListener.onPageLoading(url, !hasExternalOriginalUrl(view));
        }
        if (this.debugMode) {
            CrashReporter.log(String.format("FLWebViewClient - onPageStarted - Url: %s", url));
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        int errorCode = error.getErrorCode();
        String errorStr = error.getDescription().toString();
        String url = request.getUrl().toString();

        log.debug("Error code: %d - %s - %s", errorCode, errorStr, url);

        if (this.debugMode) {
            CrashReporter.log(String.format("FLWebViewClient onReceivedError: %d Description: %s", errorCode, errorStr));
        }

        // Ignore an error on a frame
        if (showErrors && url.equals(view.getUrl())) {
            // Failures of subresources or frames are only logged. A failure of the page's own URL,
            // with showErrors set, blanks the view and shows a toast chosen by connectivity.
            view.loadUrl("about:blank");
            if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                UiUtils.showShortToastRes(context, R.string.please_try_again_later);
            } else {
                UiUtils.showShortToastRes(context, R.string.network_not_available);
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (this.debugMode) {
            CrashReporter.log(String.format("FLWebViewClient onReceivedHttpError: %s", errorResponse.getReasonPhrase()));
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        if (this.debugMode) {
            CrashReporter.log(String.format("FLWebViewClient onReceivedSslError: %s", error.toString()));
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest wr) {
        String urlString = wr.getUrl().toString();
        HttpUrl url = null;
        try {
            // HttpUrl.parse returns null for non-http(s) URLs, and those skip the cache.
            url = HttpUrl.parse(urlString);
        } catch (Throwable t) {
            CrashReporter.logException(t, null);
        }

        boolean offline = !FlipboardManager.getInstance().getNetworkManager().isOnline();
        boolean isImageUrl = allowImageData && url != null && isImageUrl(url);
        // The cache is consulted when offline, when preloaded content is allowed, or for image
        // URLs when image data sharing is allowed.
        boolean intercept = offline || allowPreloadedContent || isImageUrl;

        // Retrieve the response from cache.
        WebResourceResponse response = null;
        // Debug users always load from the network. A cache failure is logged and falls back to
        // the network.
        if (!debugMode && intercept && url != null) {
            try {
                response = loadCachedResponse(url);
            } catch (Throwable t) {
                CrashReporter.logException(t, null);
            }
        }

        // Request the response from Web if the retrieving from cache failed.
        if (response == null) {
            // A null from the cache path means the default handling applies.
            response = super.shouldInterceptRequest(view, urlString);
        }

        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // file URLs reached by navigation are never loaded, because returning true cancels the
        // load.
        if (url.startsWith("file://")) {
            return true;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (FLWebView.HANDLED_SCHEMES.contains(scheme)) {
            if (url.startsWith("flipboard:")) {
                try {
                    // Strips the 10-character "flipboard:" prefix, so
                    // "flipboard:request-app-sign-out" yields the path "request-app-sign-out".
                    url = url.substring(10);
                    handleFlipboardUrl(url, uri, view);
                } catch (UnsupportedEncodingException e) {
                    FlipLog.mainLog.errorThrowable(e);
                }
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/html");
                intent.setData(Uri.parse(url));
                // The intent is started only when some activity can handle it, and otherwise a
                // toast appears if showErrors is set. In both cases the WebView does not load the
                // link.
                if (DisplayUtils.isIntentResolvable(context, intent)) {
                    context.startActivity(intent);
                } else if (showErrors) {
                    UiUtils.showShortToastRes(context, R.string.activity_to_resolve_email_intent_not_found);
                }

                return true;
            }

            // Order matters: in-app handling comes first, then video links, then an external app
            // chooser.
            if (FlipboardUrlHandler.handleUrl(context, uri, "detail", null, null)) {
                return true;
            }

            if (VIDEO_PATTERN.matcher(url).find()) {
                String sectionId = item != null ? item.getSectionID() : null;
                VideoIntentFactory.startVideo(context, sectionId, null, null, url, "detail", false, false, null);
                return true;
            }

            // A null intent means no other app takes the link, so returning false lets the WebView
            // load it itself.
            Intent intent = DisplayUtils.createAppChooserIntent(context, url,
                    FlipboardManager.getInstance().getAppContext().getString(R.string.view_with_app),
                    ConfigHolder.getConfigSetting().getWebViewAppIntentBlacklist());
            if (intent != null) {
                try {
                    context.startActivity(intent);
                    // Opening another app while the first page's redirect is pending closes the
                    // article screen.
                    if (redirectPending) {
                        onExternalRedirect();
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        } else if ("intent".equals(scheme)) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // The parsed intent is limited to browsable handling with no explicit component or
                // selector, so it can reach only apps that accept browsable implicit intents.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (DisplayUtils.isIntentResolvable(context, intent)) {
                    context.startActivity(intent);
                } else {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        // When no app resolves the intent, the browser_fallback_url extra is
                        // loaded in this WebView. With no fallback, the link is dropped.
                        view.loadUrl(fallbackUrl);
                        return true;
                    }
                }
            } catch (URISyntaxException e) {
                FlipLog.mainLog.errorThrowable(e);
                UiUtils.showShortToastRes(context, R.string.activity_to_resolve_intent_not_found);
            }
        } else if (!FLWebView.EXTERNAL_SCHEMES.contains(scheme)) {
            // Prevent loading anything but the allowed url protocols above
            return true;
        } else {
            // Other allowed external schemes are handed to the system through openUri.
            DisplayUtils.openUri(context, uri);
        }

        // Reached after an intent-scheme or external-scheme link. If this happens while the first
        // page's redirect is pending, the article screen closes.
        if (redirectPending) {
            onExternalRedirect();
        }

        return true;
    }

    private ArticleWebViewClient(Context context, String sourceUrl, FeedItem item, boolean showErrors) {
        // Debug mode is on when the current user's uid is in the config's debug users list.
        this.debugMode = ConfigHolder.getConfigSetting().getDebugUsers().contains(FlipboardManager.getInstance().getUser().uid);
        this.context = context;
        this.showErrors = showErrors;
        this.sourceUrl = sourceUrl;
        this.item = item;
        this.allowPreloadedContent = ConfigHolder.getConfigSetting().getAllowUsingPreloadedArticleContent();
        this.allowImageData = ConfigHolder.getConfigSetting().getAllowSharingImageData();

        if (this.debugMode) {
            CrashReporter.log(String.format("FLWebViewClient - constructor - item: %s", Json.toJson(item)));
        }
    }

    /**
     * The item's link went straight on to another app (a deep link), so the article screen that
     * opened it has nothing to show and closes.
     */
    public void onExternalRedirect() {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Receives each recorded page time in milliseconds, page-start notices and offsite loads from
     * this client.
     */
    public interface PageListener {
        void onTimeRecorded(long recordedTimeMs);

        void onPageLoading(String url, boolean skippedRedirect);

        void onOffsiteLoad();

        void onStatusChanged(boolean closeButton);
    }

}
