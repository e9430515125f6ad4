/*
 * Collects recent context for crash reports: a bounded list of network URLs, a bounded breadcrumb
 * queue, and the last item, section and screen seen. Each URL and crumb is also passed straight to
 * the crash reporter log.
 */
package flipboard.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.json.JsonObject2;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSession;

import java.util.LinkedList;
import java.util.Queue;

public class CrashInfo extends JsonObject2 {

    public final Breadcrumbs breadcrumbs = new Breadcrumbs();
    public final LinkedList<String> networkRequestUrls = new LinkedList<>();
    public String lastItemId;
    public String lastItemSourceUrl;
    public String lastItemSectionId;
    public String lastSectionId;
    public String lastEnteredScreen;

    public static String getUserIdForCrash() {
        String userId;
        UserSession user = FlipboardManager.getInstance().getUser();
        // The screen name of the session's Flipboard account is preferred; without that account
        // the session's uid is used.
        Account flipboardAccount = user.findAccountByService("flipboard");
        if (flipboardAccount != null) {
            userId = flipboardAccount.getScreenName();
        } else {
            userId = user.uid;
        }
        return userId;
    }

    public void trackNetworkUrl(String url) {
        // Locks the list so concurrent callers cannot interleave the size check, the eviction and
        // the insertion.
        synchronized (networkRequestUrls) {
            // Keeps at most 50 entries: adding a 51st URL first drops the oldest one.
            if (networkRequestUrls.size() >= 50) {
                networkRequestUrls.poll();
            }
            networkRequestUrls.offer(url);

            app.ads2.CrashReporter.log(url);
        }
    }

    public static class Breadcrumbs extends JsonObject2 {
        public final Queue<String> crumbs = new LinkedList<>();

        public void add(String crumb) {
            // Same scheme with a cap of 20: the 21st crumb pushes out the oldest.
            if (crumbs.size() >= 20) {
                crumbs.poll();
            }
            crumbs.offer(crumb);

            app.ads2.CrashReporter.log(crumb);
        }
    }
}
