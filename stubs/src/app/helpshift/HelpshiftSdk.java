/*
 * Stand-in for the Helpshift SDK (help center and support chat), which no registry here serves; the
 * app reaches it only through this name. Only the members the app calls. There is no Helpshift
 * server: it keeps the install and the logged-in user, and shows the help center's pages (FAQs, a
 * FAQ section, the contact form) by opening their address on the installed domain.
 */
package app.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HelpshiftSdk {
    private static final String TAG = "HelpshiftSdk";

    private static Application application;
    private static String platformId;
    private static String domain;
    private static Map<String, Object> installConfig = Collections.emptyMap();
    private static Map<String, String> user;
    private static String deviceToken;

    private HelpshiftSdk() {
    }

    public static synchronized void init(Application app, String platformId, String domain, Map<String, ?> config) {
        HelpshiftSdk.application = app;
        HelpshiftSdk.platformId = platformId;
        HelpshiftSdk.domain = domain;
        HelpshiftSdk.installConfig = new HashMap<>(config);
    }

    public static synchronized boolean isInstalled() {
        return application != null;
    }

    public static synchronized void login(Map<String, String> userData) {
        user = new HashMap<>(userData);
    }

    public static synchronized void logout() {
        user = null;
    }

    public static synchronized Map<String, String> getUser() {
        return user;
    }

    public static synchronized void registerDeviceToken(String token) {
        deviceToken = token;
    }

    /** A push whose origin is Helpshift: the help center has a new reply, shown as its contact page. */
    public static void handleNotification(Map<String, String> data) {
        Log.i(TAG, "Helpshift push: " + data);
    }

    public static void showConversation(Activity activity, Map<String, ?> metadata) {
        open(activity, "contact", metadata);
    }

    public static void showFaqs(Activity activity, Map<String, ?> metadata) {
        open(activity, "faq", metadata);
    }

    public static void showSection(Activity activity, String sectionPublishId, Map<String, ?> metadata) {
        open(activity, "faq/section/" + Uri.encode(sectionPublishId), metadata);
    }

    private static void open(Activity activity, String page, Map<String, ?> metadata) {
        String installedDomain;
        synchronized (HelpshiftSdk.class) {
            installedDomain = domain;
        }
        if (installedDomain == null) {
            throw new IllegalStateException("Helpshift is not installed: call init first");
        }
        Uri uri = new Uri.Builder().scheme("https").authority(installedDomain).appendEncodedPath(page)
                .appendQueryParameter("p", platformId).build();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app opens " + uri, e);
        }
    }
}
