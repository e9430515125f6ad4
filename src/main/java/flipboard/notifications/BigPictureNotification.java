/*
 * Builds a text notification that expands to show a downloaded picture when one arrives within 30
 * seconds. build starts an image load, wraps the bitmap in Optional2 and turns errors into an
 * empty Optional2 through nullOnError. It then maps the result into a NotificationCompat
 * notification whose tap opens the stored url through the base class's back-stack intent.
 */
package flipboard.notifications;

import io.reactivex.rxjava3.core.Observable;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.feed.text.UiUtils;
import app.rx.Optional2;

import io.reactivex.rxjava3.functions.Function;

import flipboard.core.AppResources;
import flipboard.util.ImageLoader;

import java.util.concurrent.TimeUnit;

/**
 * Represents a system status bar notification that:
 * - Expands into a notification with a big picture if the image could be loaded
 * - Otherwise shows a text notification
 */
public class BigPictureNotification extends BaseNotification {
    /**
     * timestamp is in seconds, and a value of zero or less means the current time at build. url
     * becomes the tap target through createPendingIntent.
     */
    public BigPictureNotification(int notificationId, String title, String text, String url,
                                  String imageUrl, long timestamp, Bundle usage) {
        super(notificationId);
        this.title = title;
        this.text = text;
        switchboard = url;
        this.imageUrl = imageUrl;
        this.timestamp = timestamp;
        this.usage = usage;
    }


    @Override
    protected Observable<Notification> build(final Context context, final String channelId) {
        // The intent and builder are created once per build call and captured by the map below, so
        // resubscribing to the returned Observable reuses the same builder.
        final PendingIntent contentIntent = createPendingIntent(context, switchboard, usage);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        // A load error or a 30 second timeout turns into an empty bitmap, so a text notification
        // is still built.
        return ImageLoader.with(context)
                .load(imageUrl)
                .observeBitmap(768, 380)
                .timeout(30, TimeUnit.SECONDS)
                .map(new Function<Bitmap, Optional2<Bitmap>>() {
                    @Override
                    public Optional2<Bitmap> apply(Bitmap bitmap) {
                        return new Optional2<>(bitmap);
                    }
                })
                .onErrorReturn(nullOnError)
                .map(new Function<Optional2<Bitmap>, Notification>() {
                    @Override
                    public Notification apply(Optional2<Bitmap> bitmapOptional) {
                        // get yields null when the load failed or timed out, which selects the
                        // text-only layout below.
                        Bitmap bitmap = bitmapOptional.get();
                        builder.setContentIntent(contentIntent);
                        builder.setSmallIcon(AppResources.drawable.flipboard_status_bar);
                        builder.setColor(UiUtils.getColorRes(context, AppResources.color.brand_red));
                        // Converts seconds to milliseconds: a timestamp of 1500 becomes 1,500,000
                        // ms, and 0 falls back to the current time.
                        long timeMs = timestamp > 0 ? timestamp * 1000 : System.currentTimeMillis();
                        builder.setWhen(timeMs);
                        builder.setContentTitle(title);
                        builder.setContentText(text);
                        if (bitmap != null) {
                            // Constructing the style with the builder attaches it to that builder,
                            // so no separate setStyle call is needed.
                            NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle(builder);
                            bigPicture.bigPicture(bitmap);
                            // The summary text is shown in place of the content text when the
                            // picture is expanded.
                            bigPicture.setSummaryText(text);
                        }
                        builder.setTicker(text);

                        Notification notification = builder.build();

                        // Auto-cancel removes the notification from the status bar when the user
                        // taps it.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        return notification;
                    }
                });
    }

    String title;
    final String text;
    private final String switchboard;
    private final String imageUrl;
    /**
     * Seconds since the epoch, or zero or less for "now".
     */
    final long timestamp;
    private final Bundle usage;
}
