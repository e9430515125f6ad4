/*
 * Base for status bar notifications. Each subclass supplies an Observable that builds an Android
 * Notification, and this class attaches the delete intent, makes sure the target channel exists
 * and posts the result under the stored notification ID. show subscribes to buildWithDeleteIntent,
 * which maps the subclass's build output to set deleteIntent. deleteIntent is read only when a
 * built notification passes through that map, so set it before calling show. One ID serves for
 * posting, for cancelling and as the request code of the tap PendingIntent, so notifications with
 * equal IDs replace each other's entries and intents.
 */
package flipboard.notifications;

import io.reactivex.rxjava3.core.Observable;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.ads2.CrashReporter;

import app.feed.text.UiUtils;

import app.math.PendingIntentFlags;

import io.reactivex.rxjava3.functions.Function;

import app.rx.ApiSubscriber;
import app.rx.Optional2;

import flipboard.activities.LaunchActivity;
import flipboard.core.AppResources;
import flipboard.service.FlipboardUrlHandler;
import flipboard.util.FlipLog;

public abstract class BaseNotification {
    /**
     * A function which returns an empty Optional2 in place of a Bitmap that failed to load (Rx
     * streams cannot carry null), so our notification builders still build a notification.
     */
    protected static final Function<Throwable, Optional2<Bitmap>> nullOnError =
            new Function<Throwable, Optional2<Bitmap>>() {
                @Override
                public Optional2<Bitmap> apply(Throwable input) {
                    // An Optional2 holding null is what the later map stages read as "no bitmap".
                    return new Optional2<Bitmap>(null);
                }
            };

    /**
     * Stores the ID used for posting, cancelling and the PendingIntent request code. No range
     * check is done here.
     */
    public BaseNotification(int notificationId) {
        this.notificationId = notificationId;
    }

    int notificationId;
    /**
     * Null until setDeleteIntent is called. A null value is still copied onto the notification,
     * which then has no delete action.
     */
    PendingIntent deleteIntent;

    /**
     * Returns an Observable that can be used to build the notification.
     * Show it by calling show().
     */
    protected abstract Observable<Notification> build(Context context, String channelId);

    /**
     * Returns an Observable that can be used to build the notification
     * with a delete-intent.
     */
    public Observable<Notification> buildWithDeleteIntent(final Context context, String channelId) {
        // The map runs for each emitted notification, so it uses the deleteIntent in effect at
        // emission time, not the one set when this method was called.
        return build(context, channelId).map(new Function<Notification, Notification>() {
            @Override
            public Notification apply(Notification notification) {
                if (notification != null) {
                    notification.deleteIntent = deleteIntent;
                }
                return notification;
            }
        });
    }

    /**
     * Builds a tap intent that sends the uri to FlipboardUrlHandler with the usage and ID extras,
     * on top of a launch-activity back stack. notificationId is the request code, and
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with that code, so stale extras are
     * not reused.
     */
    protected PendingIntent createPendingIntent(Context context, String uri, Bundle usage) {
        Intent i = new Intent(context, FlipboardUrlHandler.class);
        i.putExtra("extra_notification_usage", usage);
        i.putExtra("extra_notification_id", notificationId);
        // A null uri leaves the intent without data, and the handler then gets only the extras.
        if (uri != null) {
            i.setData(Uri.parse(uri));
        }

        // This intent is added first, so backing out of the handler lands in the launch activity
        // instead of leaving the app.
        Intent firstLaunchIntent = LaunchActivity.createIntent(context,"push_notification");

        // Return a pending intent to create the back stack.
        return TaskStackBuilder.create(context)
                .addNextIntent(firstLaunchIntent)
                .addNextIntent(i)
                .getPendingIntent(notificationId, PendingIntentFlags.of(PendingIntent.FLAG_CANCEL_CURRENT, false));
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setDeleteIntent(PendingIntent deleteIntent) {
        this.deleteIntent = deleteIntent;
    }

    /**
     * Removes the notification with this ID from the status bar. NotificationExpirationReceiver
     * calls it when an expiry alarm fires.
     */
    static public void cancelNotification(Context context, int notificationId) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Show the notification.
     */
    public void show(final Context context, final String channelId) {
        // Nothing is built until this subscribe. Each emitted notification is posted under
        // notificationId, so a second emission would replace the first.
        buildWithDeleteIntent(context, channelId).subscribe(new ApiSubscriber<Notification>() {
            @Override
            public void onNext(Notification notification) {
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from Android O onward. On older versions this
                // step is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Make sure the notification channel exists
                    if (mNotificationManager != null) {
                        // Look up an existing channel
                        android.app.NotificationChannel channel =
                                mNotificationManager.getNotificationChannel(channelId);

                        // Create a new one if it doesn't exist
                        if (channel == null) {
                            // A channel is created only when none exists with this ID, so its name
                            // and importance are fixed at first creation and later calls cannot
                            // change them here.
                            String channelName;
                            // The ID "breaking_news" gets its own name and IMPORTANCE_HIGH. Every
                            // other ID, for example "general", gets the app title and
                            // IMPORTANCE_LOW.
                            if (channelId.equals("breaking_news")) {
                                channelName = context.getString(
                                        AppResources.string.notification_channel_breaking_news);
                                channel = new android.app.NotificationChannel(
                                        channelId,
                                        channelName,
                                        NotificationManager.IMPORTANCE_HIGH);
                            }else {
                                channelName = context.getString(AppResources.string.flipboard_app_title);
                                channel = new android.app.NotificationChannel(
                                        channelId,
                                        channelName,
                                        NotificationManager.IMPORTANCE_LOW);
                            }
                            // Lights are enabled in brand red for both kinds of channel.
                            channel.enableLights(true);
                            channel.setLightColor(UiUtils.getColorRes(
                                    context, AppResources.color.brand_red));
                            mNotificationManager.createNotificationChannel(channel);
                        }
                    } else {
                        // With no manager no channel is made, and the post below is skipped as
                        // well because it checks the same null.
                        CrashReporter.logException(
                                new RuntimeException("NotificationManager was null trying to show a notification with channel"),
                                null);
                    }
                }
                // A null manager means nothing is posted. On Android O and later it has already
                // been reported above.
                if (mNotificationManager != null) {
                    try {
                        mNotificationManager.notify(notificationId, notification);
                    } catch (SecurityException e) {
                        CrashReporter.logException(new RuntimeException(e),
                                notification.toString());
                    } catch (Exception e) {
                        CrashReporter.logException(new RuntimeException(e),
                                "notification class: " + notification.getClass().getSimpleName()
                                        + ", " + notification.toString());
                    }
                }
            }
        });
    }

    /**
     * Logger named "notification", shared through this base class.
     */
    public static final FlipLog LOG = FlipLog.getLog("notification");

    /**
     * Shared mutable starting value of 10000. Nothing in this class reads or advances it, so
     * advancing it is left to callers.
     */
    static public int nextNotificationId = 10000;
}
