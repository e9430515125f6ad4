/*
 * Broadcast receiver that reads a notification ID from the "extra_clear_id" extra and hands it to
 * NotificationDispatcher.dismiss on the main thread.
 */
package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * A receiver which clears a notification with the given ID when triggered.
 */

public class ClearNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Posting to the main looper defers the dismiss until after onReceive returns. A missing
        // extra yields -1, which is passed on unchanged.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int id = intent.getIntExtra("extra_clear_id", -1);
                NotificationDispatcher.dismiss(context, id);
            }
        });
    }
}
