/*
 * Builds an inbox-style notification that lists several text rows, with an optional round large
 * icon loaded from a URL. build wraps the image URL in an Optional2 and flatMaps it either to a
 * cropped image load with a timeout or to an immediate empty bitmap. It then maps that result to a
 * notification whose ticker is the last row. The first constructor checks the rows and throws.
 * build checks them again, reports the problem and returns an error Observable. A tap opens the
 * stored url through the base class's back-stack intent.
 */
package flipboard.notifications;

import app.rx.Optional2;

import io.reactivex.rxjava3.core.Observable;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.ads2.CrashReporter;

import app.feed.text.UiUtils;

import io.reactivex.rxjava3.functions.Function;

import flipboard.core.AppResources;
import flipboard.util.ImageLoader;

import java.util.concurrent.TimeUnit;

/**
 * Creates an InboxStyle notification with an optional big image
 */
public class InboxStyleNotification extends BaseNotification {

    public InboxStyleNotification(int notificationId, String url, String imageUrl,
                                  String title, String[] rows, Bundle usage) {
        super(notificationId);
        // An empty array throws IllegalArgumentException, and a null array throws
        // NullPointerException when its length is read.
        if (rows.length < 1) {
            throw new IllegalArgumentException("rows must contain at least one row");
        }
        switchboard = url;
        this.imageUrl = imageUrl;
        this.title = title;
        // The array reference is kept, so changes the caller makes later show up in the built
        // notification.
        this.lines = rows;
        this.usage = usage;
    }

    /**
     * This constructor does no row check; build checks the rows and returns an error Observable
     * when there are none.
     */
    public InboxStyleNotification(int notificationId, String url,
                                  String title, String[] rows, Bundle usage) {
        super(notificationId);
        switchboard = url;
        // With no image URL, build skips the load and the notification has no large icon.
        this.imageUrl = null;
        this.title = title;
        this.lines = rows;
        this.usage = usage;
    }


    @Override
    protected Observable<Notification> build(final Context context, final String channelId) {
        // This check is needed for the second constructor, which does not check rows. Without it,
        // lines[lines.length - 1] below would read index -1.
        if (lines.length < 1) {
            // Should not happen; report it and give up
            Throwable err = new IllegalArgumentException(("rows must contain at least one row"));
            err.fillInStackTrace();
            CrashReporter.logException(err, null);
            // Callers such as buildWithDeleteIntent call map on the result, so an error Observable
            // is returned rather than null.
            return Observable.error(err);
        }

        // The intent and builder are created once per build call and captured below, so each
        // resubscription reuses the same builder.
        final PendingIntent contentIntent = createPendingIntent(context, switchboard, usage);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        // Wrapping the URL, which may be null, in Optional2 lets it flow through Rx, which rejects
        // null items.
        return Observable.just(new Optional2<String>(imageUrl))
            .flatMap(new Function<Optional2<String>, Observable<Optional2<Bitmap>>>() {
                @Override
                public Observable<Optional2<Bitmap>> apply(Optional2<String> url) {
                    String urlString = url.get();

                    // With a URL, an icon is loaded at the system's large-icon size. Without one,
                    // an empty bitmap is emitted at once.
                    if (urlString != null) {
                        // Both sizes come from platform dimensions and are converted to pixels for
                        // the device's density.
                        int width = context.getResources()
                                .getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                        int height = context.getResources()
                                .getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                        // Any load error, or a wait longer than 30 seconds, becomes an empty
                        // Optional2 through nullOnError, so the notification is still built.
                        return ImageLoader.with(context)
                                .prepare()
                                .load(urlString)
                                .crop()
                                .observeBitmap(width, height)
                                .timeout(30, TimeUnit.SECONDS)
                                .map(new Function<Bitmap, Optional2<Bitmap>>() {
                                    @Override
                                    public Optional2<Bitmap> apply(Bitmap bitmap) {
                                        // A null bitmap passes through as an empty Optional2.
                                        if (bitmap != null) {
                                            // make the border round
                                            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                                                    .getHeight(), bitmap.getConfig());
                                            // Draws the source through a clamped shader into a
                                            // bitmap of the same size, so only the rounded
                                            // rectangle keeps pixels.
                                            Canvas canvas = new Canvas(output);
                                            Paint paint = new Paint();
                                            BitmapShader shader = new BitmapShader(bitmap,
                                                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                                            paint.setAntiAlias(true);
                                            paint.setShader(shader);
                                            RectF rect = new RectF(canvas.getClipBounds());
                                            // Radii of half the width and half the height turn a
                                            // square into a circle. For 128 x 128 the radii are
                                            // 64, and for 127 x 127 integer division gives 63. A
                                            // non-square bitmap becomes an ellipse.
                                            canvas.drawRoundRect(rect, output.getWidth() / 2, output.getHeight() / 2,
                                                    paint);
                                            bitmap = output;
                                        }
                                        return new Optional2<Bitmap>(bitmap);
                                    }
                                })
                                .onErrorReturn(nullOnError);
                    }

                    // Reached only when the URL is null.
                    return Observable.just(new Optional2<Bitmap>(null));
                }
            })
            .map(new Function<Optional2<Bitmap>, Notification>() {
                @Override
                public Notification apply(Optional2<Bitmap> bitmapOptional) {
                    // The content text is always the app title, and the ticker is the last row, so
                    // rows {"a", "b", "c"} give the ticker "c". An empty bitmap sets no large
                    // icon.
                    builder.setContentTitle(title)
                            .setContentIntent(contentIntent)
                            .setContentText(context.getString(AppResources.string.flipboard_app_title))
                            .setTicker(lines[lines.length - 1])
                            .setSmallIcon(AppResources.drawable.flipboard_status_bar)
                            .setColor(UiUtils.getColorRes(context, AppResources.color.brand_red))
                            .setLargeIcon(bitmapOptional.get());
                    // Each row becomes one inbox line, in array order.
                    NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
                    for (String line : lines) {
                        inbox.addLine(line);
                    }
                    builder.setStyle(inbox);

                    Notification notification = builder.build();

                    // Auto-cancel removes the notification when the user taps it.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    return notification;
                }
            });
    }

    private final String switchboard;
    private final String imageUrl;
    final String title;
    /**
     * Never empty through the first constructor. The second constructor relies on the check in
     * build.
     */
    final String[] lines;
    private final Bundle usage;
}
