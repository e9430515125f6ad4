/*
 * Builds a fixed reminder notification from bundled strings and a bundled picture, and its tap
 * opens the first-launch flow. Everything is built synchronously and wrapped in Observable.just,
 * so show posts it as soon as it subscribes.
 */
package flipboard.notifications;

import io.reactivex.rxjava3.core.Observable;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import app.ads2.Navigation;

import app.math.PendingIntentFlags;

import app.feed.text.UiUtils;

import flipboard.core.AppResources;

/**
 * Reminder notification shown with a big picture style.
 */
public class FirstLaunchReminderNotification extends BaseNotification {

    /**
     * Fixed ID 4, so a second reminder replaces the first and its pending intent reuses request
     * code 4.
     */
    public FirstLaunchReminderNotification() {
        super(4);
    }

    @Override
    protected Observable<Notification> build(final Context context, final String channelId) {
        String text = context.getResources().getString(AppResources.string.first_launch_reminder_message);
        String title = context.getResources().getString(AppResources.string.first_launch_reminder_title);

        // The extras mark the launch as coming from the reminder, ask for start page 1 and carry
        // the notification ID.
        Intent intent = Navigation.createFirstLaunchIntent(context, "reminder_notification");
        intent.putExtra("extra_first_launch_start_page", 1);
        intent.putExtra("extra_from_reminder_notification", true);
        intent.putExtra("extra_notification_id", getNotificationId());
        // Unlike the other builders, this opens the first-launch screen directly instead of going
        // through createPendingIntent's back stack.
        PendingIntent pi = PendingIntent.getActivity(context,
                getNotificationId(),
                intent,
                PendingIntentFlags.of(PendingIntent.FLAG_CANCEL_CURRENT, false));

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentIntent(pi);
        builder.setSmallIcon(AppResources.drawable.flipboard_status_bar);
        builder.setColor(UiUtils.getColorRes(context, AppResources.color.brand_red));
        builder.setContentTitle(title);
        builder.setContentText(text);
        // Alerts only once, so rebuilding and posting under the same ID does not alert again.
        builder.setOnlyAlertOnce(true);
        // White light, 800 ms on and 1200 ms off.
        builder.setLights(Color.WHITE, 800, 1200);

        // The picture comes from a bundled drawable, so no network load or timeout is involved.
        NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle(builder);
        bigPicture.bigPicture(BitmapFactory.decodeResource(context.getResources(),
                AppResources.drawable.first_launch_reminder));
        bigPicture.setSummaryText(text);
        builder.setTicker(text);

        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return Observable.just(notification);
    }
}
