/*
 * Wraps another notification so that the wrapped instance builds it and an alarm removes it at a
 * given wall-clock time. show posts the notification as usual, then schedules a broadcast to
 * NotificationExpirationReceiver carrying the notification ID, which cancels it.
 */
package flipboard.notifications;

import io.reactivex.rxjava3.core.Observable;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.math.PendingIntentFlags;

import flipboard.service.FlipboardManager;

/**
 * A decorator for notifications that cancel themselves after a given time
 * using an alarm.
 */
public class ExpiringNotification extends BaseNotification {
    /**
     * Takes the delegate's ID, so the posted notification and the later cancel use the same ID.
     * Only this instance's delete intent applies, not the delegate's.
     */
    public ExpiringNotification(BaseNotification delegate, long triggerAtMillis) {
        super(delegate.getNotificationId());
        this.wrapped = delegate;
        this.triggerAtMillis = triggerAtMillis;
    }

    @Override
    protected Observable<Notification> build(Context context, String channelId) {
        // Delegate to wrapped notification
        return wrapped.build(context, channelId);
    }

    @Override
    public void show(Context context, final String channelId) {
        // The alarm is set right after subscribing, even while the build is still loading an image
        // or if it fails.
        super.show(context, channelId);

        // Set a trigger
        Intent clearNotificationIntent = new Intent(FlipboardManager.getInstance().getContext(),
                NotificationExpirationReceiver.class);
        // This extra is the ID that NotificationExpirationReceiver reads. It cancels only for
        // values of 0 or more.
        clearNotificationIntent.putExtra("extra_notification_id",
                getNotificationId());
        // Every expiring notification uses request code 0 and an intent that differs only in
        // extras, so with FLAG_CANCEL_CURRENT each new PendingIntent replaces the previous one.
        // Only the most recently scheduled expiration stays pending.
        PendingIntent clearNotificationPendingIntent = PendingIntent.getBroadcast(
                FlipboardManager.getInstance().getContext(),
                0,
                clearNotificationIntent,
                PendingIntentFlags.of(PendingIntent.FLAG_CANCEL_CURRENT, false));
        AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance()
                .getContext()
                .getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time without waking the device, so the cancel runs once the device
        // is awake at or after triggerAtMillis.
        alarmManager.set(AlarmManager.RTC,
                triggerAtMillis,
                clearNotificationPendingIntent);
    }

    private final BaseNotification wrapped;
    private final long triggerAtMillis;
}
