/*
 * WebChromeClient that turns popup-window requests into navigation and cancels JavaScript alert,
 * confirm and prompt dialogs from pages outside one domain, logging a usage event for each blocked
 * dialog. It also sends console errors to CrashReporter for listed debug users and falls back to a
 * bundled play icon as the video poster. Popups go from onCreateWindow to handleUrl, and a remote
 * flag switches handleUrl between handling the link inside the app and handing it to an external
 * ACTION_VIEW activity.
 */
package flipboard.gui;

import app.feed.text.UiUtils;

import app.math.DisplayUtils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ads2.CrashReporter;

import flipboard.abtest.RemoteFlags;
import flipboard.core.R;
import flipboard.model.FeedItem;
import flipboard.service.ConfigHolder;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.usage.UsageEvent;

/**
 * WebChromeClient for FLWebViews: handles popup windows, blocks JavaScript dialogs from
 * non-Flipboard pages and supplies a default video poster.
 */
public class FlipWebChromeClient extends WebChromeClient {
    private FeedItem feedItem;
    private String sourceUrl;

    public FlipWebChromeClient() {
        this(null, null);
    }

    protected FlipWebChromeClient(String sourceUrl, FeedItem feedItem) {
        super();
        this.feedItem = feedItem;
        this.sourceUrl = sourceUrl;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The hit test shows what the user tapped. A link URL in getExtra lets the popup be
        // handled at once, without creating a window.
        WebView.HitTestResult result = view.getHitTestResult();
        if (result != null) {
            String url = result.getExtra();
            if (url != null) {
                handleUrl(url, view.getContext(), view);
                return true;
            }

            // When no tapped URL is known, a throwaway WebView is handed back to the engine as the
            // popup. Its first navigation is intercepted and sent to handleUrl against the
            // original view, and the throwaway view is then destroyed.
            final WebViewClient webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    handleUrl(url, view.getContext(), view);
                    v.destroy();
                    return true;
                }
            };
            final WebView newWebView = new WebView(view.getContext());
            newWebView.setWebViewClient(webViewClient);
            // The engine expects resultMsg.obj to be a WebViewTransport. Setting the new view on
            // it and sending the message completes the window creation.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }
        // Returning false with no hit-test result tells WebView that no window was created.
        return false;
    }

    private void handleUrl(String url, Context context, WebView view) {
        // With the flag on, mailto links open an email app. Other links go first to the in-app URL
        // handler with the articleDetailView source, and anything the handler declines loads in
        // the same WebView.
        if (RemoteFlags.shouldOpenPopupInOriginalWebView()) {
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                if (DisplayUtils.isIntentResolvable(context, intent)) {
                    context.startActivity(intent);
                } else {
                    UiUtils.showShortToastRes(context, R.string.activity_to_resolve_email_intent_not_found);
                }
                return;
            }

            boolean handled = FlipboardUrlHandler.handleUrl(context, Uri.parse(url), "articleDetailView", null, null);
            if (!handled) {
                view.loadUrl(url);
            }

        } else {
            // With the flag off, each popup URL goes to whichever activity handles ACTION_VIEW for
            // it, and the WebView stays on its current page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app can open this link; leave the current page as it is.
            }
        }
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Default placeholder for video loading
        Bitmap poster = super.getDefaultVideoPoster();
        if (poster == null) {
            poster = BitmapFactory.decodeResource(FlipboardManager.getInstance().getResources(),
                    R.drawable.icon_play_down);
        }

        return poster;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            // Console errors reach CrashReporter only when the current user's uid is in the
            // configured debug-user list. Other message levels and other users fall through to the
            // default handling.
            if (ConfigHolder.getConfigSetting().getDebugUsers().contains(FlipboardManager.getInstance().getUser().uid)) {
                CrashReporter.log(String.format("FLWebChromeClient - onConsoleMessage - %s", consoleMessage.message()));
            }
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Invoking the callback at once tells WebView that the custom view has been hidden, so no
        // full-screen custom view stays in place.
        callback.onCustomViewHidden();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Allow dialogs only from Flipboard pages; otherwise cancel.
        if (isFlipboardUrl(url)) {
            return super.onJsAlert(view, url, message, result);
        } else {
            reportBlockedDialog(url, "alert");
            // cancel() resolves the page's pending dialog call as dismissed. Returning true stops
            // WebView from showing its own dialog.
            result.cancel();
            return true;
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Allow dialogs only from Flipboard pages; otherwise cancel.
        if (isFlipboardUrl(url)) {
            return super.onJsConfirm(view, url, message, result);
        } else {
            reportBlockedDialog(url, "confirm");
            result.cancel();
            return true;
        }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Allow dialogs only from Flipboard pages; otherwise cancel.
        if (isFlipboardUrl(url)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        } else {
            reportBlockedDialog(url, "prompt");
            result.cancel();
            return true;
        }
    }

    /**
     * Matches by host: for a domain d, a host of "m." plus d passes, while "x" plus d fails
     * because it neither equals d nor ends with a dot plus d. A null URL, or a URL with no host,
     * returns false, so dialogs from such pages are blocked.
     */
    private static boolean isFlipboardUrl(String url) {
        if (url != null) {
            String host = Uri.parse(url).getHost();
            if (host != null) {
                return host.equals("flipboard.com") || host.endsWith(".flipboard.com");
            }
        }

        return false;
    }

    private static void reportBlockedDialog(String url, String dialogType) {
        if (url != null) {
            // discard query string from URL
            String[] parts = url.split("\\?");
            url = parts[0];
        }
        // Each blocked dialog submits one block/alert usage event carrying the trimmed URL, with
        // the dialog kind in display_style.
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.url, url);
        event.set(UsageEvent.CommonEventData.display_style, dialogType);
        event.submit();
    }
}
