/*
 * Schedules, cancels and handles a reminder notification for users who have no uid yet.
 * scheduleReminder turns config delays into an AlarmManager broadcast under request code 270101,
 * and onReceive either shows the notification or cancels that same alarm. Both run their work
 * through runWithWakeLock, which posts it with postAsync. The count of reminders shown is kept in
 * shared preferences under pref_times_first_launch_reminder_shown and is compared against the
 * configured maximum on each firing.
 */
package flipboard.receivers;

import app.math.AnalyticsSession;
import app.math.PendingIntentFlags;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import flipboard.model.ConfigSetting;
import flipboard.notifications.BaseNotification;
import flipboard.notifications.FirstLaunchReminderNotification;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Schedules the first-launch reminder alarm and handles it when AlarmManager fires it.
 * All work runs in a wake lock.
 */
public class FirstLaunchReminderReceiver extends BroadcastReceiver {
    /**
     * Package-visible route to submitUsageEvent, which attaches the category and type to every
     * event.
     */
    static void trackAction(UsageEvent.EventAction usageAction) {
        submitUsageEvent(usageAction);
    }

    /**
     * Removes both the alarm and any posted notification with id 4. This intent carries no extra,
     * unlike the one in scheduleReminder, yet still matches it: AlarmManager.cancel compares
     * intents with Intent.filterEquals, which ignores extras. Component and request code are what
     * must agree.
     */
    public static void cancelReminder(Context context) {
        // This needs to match the PendingIntent created in scheduleReminder for AlarmManager.cancel to work
        Intent intent = new Intent(FlipboardManager.getInstance().getContext(), FirstLaunchReminderReceiver.class);
        // The request code 270101 must be the same at all three places that build this
        // PendingIntent, or the cancel misses the scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardManager.getInstance().getContext(), 270101, intent, PendingIntentFlags.compute(PendingIntent.FLAG_CANCEL_CURRENT, false));
        AlarmManager am = (AlarmManager) FlipboardManager.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        BaseNotification.cancelNotification(context, 4);
    }

    public static void onNotificationClicked() {
        // The navigation origin is set at once on the calling thread; only the usage event is
        // posted.
        FlipboardManager.getInstance().setPendingNavFrom("reminder_notification");
        FlipboardManager.getInstance().postAsync(new Runnable() {
            @Override
            public void run() {
                trackAction(UsageEvent.EventAction.click_notification);
            }
        });
    }

    public static void scheduleReminder(Context context) {
        // Config delays are in seconds. Multiplying by 1000L does the arithmetic in long, so 86400
        // becomes 86,400,000 ms without int overflow. A positive repeat delay gives an inexact
        // repeating alarm that first fires after the initial delay. Zero or a negative value gives
        // a single one-shot alarm. ELAPSED_REALTIME does not wake the device, so a firing due
        // during sleep arrives when the device next wakes.
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                ConfigSetting config = FlipboardManager.getInstance().fetchConfig();
                long delay = config.getFirstRunNotificationInitialDelay() * 1000L;
                long period = config.getFirstRunNotificationRepeatDelay() * 1000L;
                Intent intent = new Intent(FlipboardManager.getInstance().getContext(), FirstLaunchReminderReceiver.class);
                // onReceive drops any broadcast without this extra, so the alarm's intent must
                // carry it.
                intent.putExtra(FirstLaunchReminderReceiver.EXTRA_ALARM_ACTION, FirstLaunchReminderReceiver.ACTION_ALARM_REMINDER);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardManager.getInstance().getContext(), 270101, intent, PendingIntentFlags.compute(PendingIntent.FLAG_CANCEL_CURRENT, false));
                AlarmManager am = (AlarmManager) FlipboardManager.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
                if (period > 0) {
                    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, period, pendingIntent);
                } else {
                    am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pendingIntent);
                }
                // Logged only after the alarm has been registered with AlarmManager.
                trackAction(UsageEvent.EventAction.schedule_notification);
            }
        });
    }

    private static final String EXTRA_ALARM_ACTION = "extra_alarm_action";

    private static final String ACTION_ALARM_REMINDER = "action_alarm_reminder";

    /**
     * Acquires a partial wake lock before posting, so the CPU stays on between the caller
     * returning and the posted work running. The finally block releases the lock even if the work
     * throws. acquire() is called with no timeout, so release depends on the posted runnable
     * actually running.
     */
    private static void runWithWakeLock(final Context context, final Runnable runnable) {
        final PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "flipboard:firstlaunchreminder");
        wakeLock.acquire();
        Runnable runnableWithLock = new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    wakeLock.release();
                }
            }
        };
        FlipboardManager.getInstance().postAsync(runnableWithLock);
    }

    private static void submitUsageEvent(UsageEvent.EventAction action) {
        // Every reminder event is filed under the firstlaunch category with type "reminder".
        UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch).set(UsageEvent.CommonEventData.type, "reminder").submit();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A reminder is shown only while three conditions hold: the shown count is below the
        // configured maximum, the user has no uid, and AnalyticsSession.Sharing is not active.
        // Once any condition fails, the alarm is cancelled. For example, with a maximum of 3 and a
        // stored count of 3, the check 3 < 3 fails, so the fourth firing cancels the repeating
        // alarm instead of showing anything.
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                String action = intent.getStringExtra(FirstLaunchReminderReceiver.EXTRA_ALARM_ACTION);
                if (action == null) {
                    return;
                }
                ConfigSetting config = FlipboardManager.getInstance().fetchConfig();
                boolean firstLaunch = AnalyticsSession.Sharing.isActive();
                boolean loggedIn = FlipboardManager.getInstance().getUser().hasUid();
                if (action.equals(FirstLaunchReminderReceiver.ACTION_ALARM_REMINDER)) {
                    // The count is read before showing and written back as count + 1. apply()
                    // queues the disk write rather than blocking.
                    int numTimesShown = FlipboardManager.getInstance().getSharedPreferences().getInt("pref_times_first_launch_reminder_shown", 0);
                    if (numTimesShown < config.getFirstRunNotificationMaxTimes() && !loggedIn && !firstLaunch) {
                        trackAction(UsageEvent.EventAction.trigger_notification);
                        new FirstLaunchReminderNotification().show(context, "general_flipboard");
                        FlipboardManager.getInstance().getSharedPreferences().edit().putInt("pref_times_first_launch_reminder_shown", numTimesShown + 1).apply();
                    } else {
                        // This needs to match the PendingIntent created in scheduleReminder for AlarmManager.cancel to work
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardManager.getInstance().getContext(), 270101, intent, PendingIntentFlags.compute(PendingIntent.FLAG_CANCEL_CURRENT, false));
                        AlarmManager am = (AlarmManager) FlipboardManager.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
                        am.cancel(pendingIntent);
                    }
                }
            }
        });
    }
}
