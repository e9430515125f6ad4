/*
 * Builds a notification with big text and a large icon that is downloaded when an image URL is
 * given. build picks either a cropped 300 x 300 image load with a 30 second timeout or an
 * immediate empty bitmap, and maps the result into the notification. Load errors and timeouts
 * become an empty Optional2 through nullOnError. A tap opens the stored url through the base
 * class's back-stack intent.
 */
package flipboard.notifications;

import app.rx.Optional2;

import io.reactivex.rxjava3.core.Observable;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.feed.text.UiUtils;

import io.reactivex.rxjava3.functions.Function;

import flipboard.core.AppResources;
import flipboard.util.ImageLoader;

import java.util.concurrent.TimeUnit;

/**
 * Represents a system status bar notification with a large
 * image icon and big text style.
 */
public class LargeIconNotification extends BaseNotification {
    /**
     * timestamp is in seconds, and zero or less means the current time. A null imageUrl means no
     * large icon.
     */
    public LargeIconNotification(int notificationId, String title, String text, String url,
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
        // The intent and builder are created once per build call and captured by the map below.
        final PendingIntent contentIntent = createPendingIntent(context, switchboard, usage);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        Observable<Optional2<Bitmap>> imageObservable;
        if (imageUrl != null) {
            // Any failure or a wait longer than 30 seconds yields an empty bitmap instead of an
            // error, so the text still posts.
            imageObservable = ImageLoader.with(context)
                    .load(imageUrl)
                    .crop()
                    .observeBitmap(300, 300)
                    .timeout(30, TimeUnit.SECONDS)
                    .map(new Function<Bitmap, Optional2<Bitmap>>() {
                        @Override
                        public Optional2<Bitmap> apply(Bitmap bitmap) {
                            return new Optional2<>(bitmap);
                        }
                    })
                    .onErrorReturn(nullOnError);
        } else {
            // With no URL, an empty bitmap is emitted at once and no load is started.
            imageObservable = Observable.just(new Optional2<Bitmap>(null));
        }

        return imageObservable.map(new Function<Optional2<Bitmap>, Notification>() {
            @Override
            public Notification apply(Optional2<Bitmap> bitmapOptional) {
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(AppResources.drawable.flipboard_status_bar);
                builder.setColor(UiUtils.getColorRes(context, AppResources.color.brand_red));
                // An empty Optional2 gives null here, which leaves the notification without a
                // large icon.
                builder.setLargeIcon(bitmapOptional.get());
                // Converts seconds to milliseconds: 1500 becomes 1,500,000 ms, and 0 uses the
                // current time.
                long timeMs = timestamp > 0 ? timestamp * 1000 : System.currentTimeMillis();
                builder.setWhen(timeMs);
                builder.setContentTitle(title);
                builder.setContentText(text);
                // Constructing the style with the builder attaches it, and the expanded view then
                // shows the full text instead of the one-line content text.
                NotificationCompat.BigTextStyle long_text = new NotificationCompat.BigTextStyle(builder);
                long_text.bigText(text);
                builder.setTicker(text);

                Notification notification = builder.build();

                // Auto-cancel removes the notification when the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                return notification;
            }
        });
    }

    String title;
    final String text;
    private final String switchboard;
    private final String imageUrl;
    final long timestamp;
    private final Bundle usage;
}
