/*
 * Stand-in for the Helpshift support SDK (in-app FAQ, help sections and support chat), which no
 * package registry serves. It keeps the calls that app/ads2/HelpshiftHelper makes: the SDK is set
 * up with an app id and the support domain, the signed-in user is identified, and the FAQ, a FAQ
 * section or the chat are opened as the support site's web pages in the browser. Support pushes
 * are shown as plain notifications.
 */
package app.helpshift;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HelpshiftSdk {
    private static final String CHANNEL_ID = "helpshift_support";

    private static Application application;
    private static String appId;
    private static String domain;
    private static Map<String, ?> config = Collections.emptyMap();
    private static Map<String, String> user;
    private static String deviceToken;

    private HelpshiftSdk() {
    }

    /** Sets the SDK up; [domain] is the host of the support site the screens open. */
    public static void init(Application app, String id, String supportDomain, Map<String, ?> settings) {
        application = app;
        appId = id;
        domain = supportDomain;
        config = settings != null ? new HashMap<>(settings) : Collections.<String, Object>emptyMap();
    }

    /** Identifies the user whose tickets and chats are shown; null values are left out. */
    public static void login(Map<String, String> identity) {
        Map<String, String> copy = new HashMap<>();
        for (Map.Entry<String, String> entry : identity.entrySet()) {
            if (entry.getValue() != null) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        user = copy;
    }

    public static void logout() {
        user = null;
    }

    /**
     * The token is only stored and nothing in this stub sends it anywhere, unlike the Helpshift
     * SDK, which registers it with its push service so support replies arrive as pushes.
     */
    public static void registerDeviceToken(String token) {
        deviceToken = token;
    }

    /**
     * The metadata map is ignored here and in showFaqs and showSection, unlike the Helpshift SDK,
     * which applies the config map it is given to the screen it opens.
     */
    public static void showConversation(Activity activity, Map<String, Object> metadata) {
        open(activity, "chat");
    }

    public static void showFaqs(Activity activity, Map<String, Object> metadata) {
        open(activity, "faq");
    }

    public static void showSection(Activity activity, String publishId, Map<String, Object> metadata) {
        open(activity, "faq/" + publishId);
    }

    /** Shows a support push (its "alert" text) in the notification tray. */
    public static void handleNotification(Map<String, String> data) {
        if (application == null) {
            return;
        }
        String alert = data.get("alert");
        if (alert == null || alert.isEmpty()) {
            return;
        }
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Support", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Object icon = config.get("notificationIcon");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_ID)
                .setSmallIcon(icon instanceof Integer ? (Integer) icon : android.R.drawable.stat_notify_chat)
                .setContentText(alert)
                .setAutoCancel(true);
        String title = data.get("title");
        if (title != null) {
            builder.setContentTitle(title);
        }
        manager.notify(CHANNEL_ID.hashCode(), builder.build());
    }

    private static void open(Activity activity, String path) {
        if (domain == null) {
            return;
        }
        Uri.Builder uri = new Uri.Builder().scheme("https").authority(domain).appendEncodedPath(path);
        if (appId != null) {
            uri.appendQueryParameter("app", appId);
        }
        if (user != null && user.get("userId") != null) {
            uri.appendQueryParameter("user", user.get("userId"));
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
        } catch (ActivityNotFoundException e) {
            // No browser on the device: nothing to open the support page with.
        }
    }
}
