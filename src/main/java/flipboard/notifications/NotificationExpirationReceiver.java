package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver which clears a notification with the given ID when triggered.
 */
public class NotificationExpirationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A missing extra yields -1; only non-negative ids are cancelled.
        int id = intent.getIntExtra("extra_notification_id", -1);
        if (id >= 0) {
            BaseNotification.cancelNotification(context, id);
        }
    }
}
