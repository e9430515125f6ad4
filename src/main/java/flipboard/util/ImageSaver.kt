/*
 * Downloads a feed item's largest image, writes it into the shared MediaStore image collection,
 * and tells the user with a toast and a notification that can view or share the image.
 * saveImageWithPermission is the entry point: before Android Q it first asks for write-storage
 * permission, and from Q on it calls saveImage directly. saveImage records a usage event, shows a
 * loading dialog tagged "saving_image", then runs an Rx chain in which ResponseImageSaver turns
 * the response body into a content Uri. The notifier, completion and error handlers then run on
 * the main thread. Those handlers find the dialog by that shared tag to dismiss it, and the error
 * sheet's retry calls saveImage again.
 */
package flipboard.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment

import app.ads2.CrashReporter
import app.ads2.canSaveImage
import app.math.PendingIntentFlags
import app.feed.text.UiUtils
import app.usage.detailViewDisplayStyle

import com.google.android.material.snackbar.Snackbar

import okhttp3.ResponseBody

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import app.rx.ApiSubscriber

import io.reactivex.rxjava3.core.Observable

import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

import flipboard.activities.FlipboardActivity
import flipboard.core.AppResources
import flipboard.gui.section.FeedItemAttribution
import flipboard.model.FeedItem
import flipboard.notifications.BaseNotification
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import okio.sink

import java.io.IOException

import dialog.ActionSheetBuilder
import dialog.DialogActionListener
import dialog.LoadingDialog
import dialog.LoadingDialog as LoadingDialogBase

/**
 * Util for saving images
 */
object ImageSaver {

    /**
     * Used only for the success log; failures are logged to FlipLog.main instead.
     */
    val logger: FlipLog = FlipLog.getOrCreateLog("imageSave")

    /** Crops bitmap to square and scales down if needed */
    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        //crop bitmap to square
        val width = bitmap.width
        // Center-crops to a square whose edge is the shorter side, offset by half the excess, e.g.
        // 1200x800 gives an 800x800 region at cropW 200, and 600x1000 gives 600x600 at cropH 200.
        // A square input takes the else branch with zero offsets.
        val height = bitmap.height
        var newWidth = height
        var newHeight = height
        var cropW = 0
        var cropH = 0
        if (width > height) {
            // landscape
            val w = width
            val h = height
            newWidth = h
            cropW = (w - h) / 2
        } else {
            val h = height
            val w = width
            newWidth = w
            newHeight = w
            cropH = (h - w) / 2
        }

        // The square's edge decides scaling: an 800 edge gives ratio 0.64 and a 512x512 result,
        // while an edge of exactly 512 or less keeps a null matrix, so the crop is returned
        // unscaled.
        val max = newWidth.toFloat()
        var matrix: Matrix? = null
        if (max > 512f) {
            //scale down to at most 512 pixels per side
            val ratio = 512f / max
            matrix = Matrix()
            matrix.setScale(ratio, ratio)
        }
        // With a matrix, createBitmap scales the cropped region, and the final true turns on
        // filtering for smoother downscaling.
        return Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight, matrix, true)
    }

    /**
     * Downloads the item's largest image, stores it in the MediaStore and notifies the user
     */
    @SuppressLint("MissingPermission")
    fun saveImage(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // An item that fails the check is reported as a non-fatal exception and nothing else
        // happens: no event, no dialog, no download.
        if (!feedItem.canSaveImage()) {
            CrashReporter.logException(IllegalStateException("Trying to save invalid image"))
            return
        }
        val event = UsageEvent.create(
            UsageEvent.EventAction.save_image,
            UsageEvent.EventCategory.general
        )
        // The section id is added only when a section is given; saving from outside a section
        // still logs the event.
        section?.let { event.set(UsageEvent.CommonEventData.section_id, it.sectionId) }

        event.set(UsageEvent.CommonEventData.item_id, feedItem.id)
            .set(UsageEvent.CommonEventData.item_type, feedItem.type)
            .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
        .set(UsageEvent.CommonEventData.display_style, feedItem.detailViewDisplayStyle())
            .submit()
        val imageUrl = feedItem.largestUrl!!
        // The dialog must exist before the chain starts because every handler dismisses it by the
        // "saving_image" tag; if the activity is inactive no dialog is shown and the lookups find
        // nothing.
        showLoadingDialog(act)

        // map runs on whatever thread the loader emits on, since observeOn comes after it, so disk
        // writes stay off the main thread. The notifier runs before the completion handler, and
        // any exception thrown in map ends up in SaveErrorHandler.
        ImageLoader.with(act)
            .load(imageUrl)
            .asObservable()
            .map(ResponseImageSaver(feedItem, act))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(SaveSuccessNotifier(act))
            .doOnNext(SaveCompleteHandler(act))
            .doOnError(SaveErrorHandler(act, feedItem, section))
            .subscribe(ApiSubscriber())
    }

    private fun showLoadingDialog(act: FlipboardActivity) {
        if (act.isActive) {
            val loadingDialog = LoadingDialog()
            loadingDialog.setMessageRes(AppResources.string.save_image_loading)
            loadingDialog.isIndeterminate = true
            // Not cancelable, so the dialog stays up until the success or error handler dismisses
            // it.
            loadingDialog.isCancelable = false
            loadingDialog.show(act.supportFragmentManager, "saving_image")
        }
    }

    private class ResponseImageSaver(
        private val feedItem: FeedItem,
        private val act: FlipboardActivity
    ) : Function<ResponseBody, Uri> {

        override fun apply(responseBody: ResponseBody): Uri {
            val fallbackName = act.getString(AppResources.string.fallback_image_name)
            // The name is the item's title, or the localized fallback, plus '-' and the current
            // time in milliseconds, so saving the same item twice does not reuse a name.
            val imageName = FeedItemAttribution.getTitleOrFallback(feedItem, fallbackName) + '-' + System.currentTimeMillis()
            try {
                val contentValues = ContentValues()
                contentValues.put(MediaStore.Images.ImageColumns.TITLE, imageName)
                contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName)
                contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, responseBody.contentType().toString())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Mark the image as pending so other apps don't see it while it's being written.
                    contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, 1)
                }
                val contentResolver = FlipboardManager.instance.context.contentResolver
                // From API 29 the row goes into the primary external volume's collection; older
                // versions use the legacy external images Uri.
                val uri: Uri? = contentResolver.insert(
                    if (Build.VERSION.SDK_INT >= 29) MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                if (uri != null) {
                    // use closes the stream to the image
                    contentResolver.openOutputStream(uri).use { outputStream ->
                        if (outputStream != null) {
                            // readAll copies the whole body into the MediaStore stream before the
                            // row is made visible.
                            responseBody.source().readAll(outputStream.sink())
                        } else {
                            throw IOException("Failed to open output stream to save image")
                        }
                    }
                    // Clearing first means the update sets only IS_PENDING back to 0, which
                    // publishes the finished image without rewriting title or type. This runs
                    // under the same API level as the earlier pending flag.
                    if (Build.VERSION.SDK_INT >= 29) {
                        contentValues.clear()
                        contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, 0)
                        contentResolver.update(uri, contentValues, null, null)
                    }

                    logger.i { "Image saved to $uri" }
                    return uri
                } else {
                    // A null insert result surfaces as a NullPointerException, which the
                    // IOException catch below does not wrap.
                    throw NullPointerException("image content provider save failed")
                }
            } catch (ex: IOException) {
                FlipLog.main.w(ex) { "image save failed" }
                // Write failures are rethrown wrapped, so the error handler receives a
                // RuntimeException whose cause is the IOException.
                throw RuntimeException(ex)
            } finally {
                // The body is closed on every path; a failure to close is only logged so it cannot
                // replace the Uri or the original error.
                try {
                    responseBody.close()
                } catch (ex: Exception) {
                    FlipLog.main.w(ex) { "couldn't close response body" }
                }
            }
        }
    }

    private class SaveSuccessNotifier(val act: FlipboardActivity) : Consumer<Uri> {

        override fun accept(imageUri: Uri) {
            // Uses fixed id 5 and the "general_flipboard" channel, the same channel id the
            // notification builder below is given.
            SavedImageNotification(5, imageUri).show(act, "general_flipboard")
        }
    }

    private class SaveCompleteHandler(val act: FlipboardActivity) : Consumer<Uri> {

        override fun accept(newUri: Uri) {
            // The dialog is dismissed only while the activity is active, but the success toast is
            // shown either way.
            if (act.isActive) {
                val fragment =
                    act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?
                fragment?.dismiss()
            }
            UiUtils.showShortToastRes(act, AppResources.string.save_image_success)
        }
    }

    private class SaveErrorHandler(private val act: FlipboardActivity,
                                   private val feedItem: FeedItem,
                                   private val section: Section?
    ) : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            // When the activity is no longer active nothing is shown, and the error goes on only
            // to the subscriber.
            if (act.isActive) {
                val fragment: LoadingDialogBase? =
                    act.supportFragmentManager.findFragmentByTag("saving_image") as LoadingDialogBase?
                fragment?.dismiss()
                val actionSheet = ActionSheetBuilder()
                actionSheet.setTitleRes(AppResources.string.save_image_failed)
                // Not cancelable, so the user has to choose retry or cancel.
                actionSheet.setCancelable(false)
                actionSheet.setPositiveButtonRes(AppResources.string.retry_button)
                actionSheet.setNegativeButtonRes(AppResources.string.cancel_button)
                actionSheet.setListener(
                    RetrySaveAction(
                        act,
                        feedItem,
                        section
                    )
                )
                actionSheet.show(act.supportFragmentManager, "save_failed")
            }
        }

        private class RetrySaveAction(
            private val act: FlipboardActivity,
            private val feedItem: FeedItem,
            private val section: Section?
        ) : DialogActionListener() {
            /**
             * Retry restarts the whole saveImage flow, including a fresh usage event and loading
             * dialog; the permission check is not repeated.
             */
            override fun onPositive(dialogFragment: DialogFragment) {
                saveImage(act, feedItem, section)
            }
        }
    }

    @JvmStatic
    fun saveImageWithPermission(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // MediaStore inserts need no storage permission from Q on, so the save starts immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return saveImage(act, feedItem, section) // MediaStore needs none
        // The request emits whether the permission was granted; only a grant proceeds to the save.
        act.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .doOnNext { granted ->
                if (granted) {
                    saveImage(act, feedItem, section)
                } else {
                    // On denial, a snackbar offers a shortcut to this app's system settings page
                    // so the user can grant the permission there.
                    val requiredPermissionsSnackbar = Snackbar.make(
                        act.rootView,
                        AppResources.string.save_image_permission_required,
                        Snackbar.LENGTH_INDEFINITE
                    )
                    requiredPermissionsSnackbar.setAction(
                        AppResources.string.settings_button
                    ) { view ->
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.data = Uri.fromParts("package", act.packageName, null)
                        act.startActivity(intent)
                    }
                    // This overrides the indefinite length set above, so the snackbar hides after
                    // 8000 ms.
                    requiredPermissionsSnackbar.duration = 8000
                    requiredPermissionsSnackbar.show()
                }
            }
            .subscribe(ApiSubscriber())
    }

    class SavedImageNotification(notificationId: Int, private val imageUri: Uri) : BaseNotification(notificationId) {
        override fun build(context: Context, channelId: String): Observable<Notification> {
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.setDataAndType(imageUri, "image/*")
            // The read grant lets the viewer app open the MediaStore Uri.
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Both pending intents use request code 0, but their intent actions differ, so they do
            // not match and replace each other.
            val viewPendingIntent =
                PendingIntent.getActivity(context, 0, viewIntent, PendingIntentFlags.getFlags(0, false))

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            val sharePendingIntent =
                PendingIntent.getActivity(context, 0, shareIntent, PendingIntentFlags.getFlags(0, false))

            // Decodes the saved image back from the MediaStore; P and later use ImageDecoder, and
            // older versions use the deprecated getBitmap.
            val notificationBitmap: Bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(FlipboardManager.instance.context.contentResolver, imageUri))
            } else {
                @Suppress("DEPRECATION") // For backwards compatibility.
                MediaStore.Images.Media.getBitmap(FlipboardManager.instance.context.contentResolver, imageUri)
            }
            // The expanded picture is the square crop of at most 512 pixels per side, while the
            // large icon gets the full decoded bitmap.
            val builder = NotificationCompat.Builder(context, "general_flipboard")
                .setContentIntent(viewPendingIntent)
                .setAutoCancel(true)
                .setContentText(context.getString(AppResources.string.save_image_success))
                .addAction(
                    AppResources.drawable.material_share_white_24dp,
                    context.getString(AppResources.string.share_button),
                    sharePendingIntent
                )
                .setSmallIcon(AppResources.drawable.flipboard_status_bar)
                .setColor(UiUtils.getColorRes(context, AppResources.color.brand_red))
                .setStyle(
                    NotificationCompat
                        .BigPictureStyle()
                        .bigPicture(ImageSaver.cropToSquare(notificationBitmap))
                        .bigLargeIcon(notificationBitmap)
                )
            // The finished notification is emitted as a single-item Observable.
            return Observable.just(builder.build())
        }
    }
}
