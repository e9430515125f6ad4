/*
 * Shows the current avatar in an image view and, when that view or the optional subtitle is
 * tapped, opens a dialog offering take-photo, choose-photo and, when an avatar URL is known,
 * remove. Camera and gallery results return through the activity's launchForResult callbacks and
 * feed uploadAvatar. uploadAvatar loads the image as a bitmap, turns it upright from its EXIF
 * orientation, compresses it to JPEG and posts it. A successful upload shows the returned URL.
 * onChooseComplete is called on dialog dismissal, removal and upload success.
 */
package flipboard.gui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import io.reactivex.rxjava3.functions.Consumer
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ads2.setTitleRes
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import app.rx.ApiSubscriber
import app.feed.text.showToast
import app.math.DisplayUtils
import app.math.applySchedulers
import app.math.observeOnMain
import app.math.subscribeOnIo
import java.io.ByteArrayOutputStream

/**
 * Lets the user take, pick or remove an avatar image and uploads the chosen one.
 */
class AvatarChooser(
    private val flipboardActivity: FlipboardActivity,
    private val imageView: ImageView,
    private val subtitle: TextView? = null,
    private val onChooseComplete: () -> Unit = {},
) {
    // Last URL passed to showAvatar: the profile URL at start, the server's URL after an upload,
    // or an empty string after removal. Any non-null value makes the picker offer removal.
    var imageUrl: String? = null
        private set

    init {
        // Starts from the profile image of the account keyed "flipboard". A missing account yields
        // null, which shows the add-photo placeholder.
        val userAccount = FlipboardManager.getInstance().user.getAccount("flipboard")
        showAvatar(userAccount?.profileImageUrl)
        imageView.setOnClickListener { this.onImageClick(it) }
        subtitle?.setOnClickListener { this.onSubtitleClick(it) }
    }

    // Runs whenever the picker dialog closes, so onChooseComplete fires even if the user backs out
    // without choosing.
    private fun onDialogDismissed(dialogInterface: DialogInterface?) {
        onChooseComplete.invoke()
    }

    private fun launchCamera() {
        // A name built from the current time gives each capture its own file. If the file can't be
        // created, the camera is not launched.
        val file = DisplayUtils.createFile(
            flipboardActivity,
            "avatar_images",
            "${System.currentTimeMillis()}.jpg",
        ) ?: return
        val uri = FileProvider.getUriForFile(
            flipboardActivity,
            flipboardActivity.getString(R.string.share_file_provider_authorities),
            file,
        )
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
        }
        // Every app that can handle the capture intent gets read and write access to the URI
        // before launch, since the app the user will pick is not known.
        flipboardActivity.packageManager
            .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.packageName }
            .forEach { flipboardActivity.grantUriPermission(it, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // Access is revoked as soon as any result arrives, whatever its code. Only RESULT_OK goes
        // on to upload, and it reads the photo from this same URI rather than from the result
        // data.
        flipboardActivity.launchForResult(cameraIntent, REQUEST_CODE_AVATAR_FROM_CAMERA) { _, resultCode, _ ->
            flipboardActivity.revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (resultCode == Activity.RESULT_OK) {
                uploadAvatar(uri)
            }
        }
    }

    private fun onImageClick(v: View) {
        showPickerDialog()
    }

    private fun onSubtitleClick(v: View) {
        showPickerDialog()
    }

    private fun uploadAvatar(uri: Uri?) {
        // Gallery results may carry no data, so a null or blank URI ends here before the loading
        // indicator is shown.
        if (uri == null || uri.toString().isBlank()) return
        // Fetches the image as a bitmap requested at 256 by 256. If that fails, the doOnError
        // below hides the indicator and shows the bad-image toast.
        ImageLoader.with(flipboardActivity).load(uri.toString())
            .fetchBitmap(256, 256)
            .applySchedulers()
            .doOnNext { loadedBitmap ->
                var bitmap = loadedBitmap
                FlipboardManager.getInstance().postToMain {
                    flipboardActivity.loadingIndicator().show()
                }
                // EXIF data is read from a fresh stream on the source URI, because the decoded
                // bitmap carries no orientation. A null stream leaves the bitmap as fetched, and
                // use closes the stream afterwards.
                activityContentStream(uri).use { inputStream ->
                    if (inputStream != null) {
                        val orientation = ExifInterface(inputStream).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED,
                        )
                        // Camera images may be stored sideways; turn them upright per their EXIF orientation
                        bitmap = when (orientation) {
                            // For example, a 256 by 192 bitmap tagged rotate-90 comes back 192 by
                            // 256. Mirrored and undefined tags fall to else and are left as they
                            // are.
                            ExifInterface.ORIENTATION_ROTATE_90 -> bitmap.applyRotation(90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> bitmap.applyRotation(180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> bitmap.applyRotation(270f)
                            else -> bitmap
                        }
                    }
                }
                val baos = ByteArrayOutputStream()
                // Quality 85 JPEG matches the image/jpeg media type given to the request body
                // below.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                // The upload is subscribed on IO and observed on main, so its success and failure
                // callbacks can touch views.
                FlipboardManager.getInstance().contentService.getFlapClient()
                    .uploadAvatarImage(
                        baos.toByteArray().toRequestBody("image/jpeg".toMediaType())
                    )
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext(UploadSuccessCallback())
                    .doOnError(UploadFailureCallback())
                    .subscribe(ApiSubscriber())
            }
            .doOnError {
                FlipboardManager.getInstance().runOnMainThread {
                    flipboardActivity.hideLoadingIndicator()
                    showToast(flipboardActivity, R.string.upload_bad_image)
                }
            }
            .subscribe(ApiSubscriber())
    }

    private fun activityContentStream(uri: Uri) = flipboardActivity.contentResolver.openInputStream(uri)

    private fun Bitmap.applyRotation(degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // Returns a new bitmap drawn through the rotation matrix, with filtering on to smooth the
        // rotated pixels.
        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
    }

    private inner class UploadSuccessCallback : Consumer<FlapObjectResult<String>> {
        override fun accept(result: FlapObjectResult<String>) {
            // The URL from the server becomes both the shown avatar and imageUrl.
            showAvatar(result.result)
            flipboardActivity.hideLoadingIndicator()
            onChooseComplete.invoke()
        }
    }

    private inner class UploadFailureCallback : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            // Only hides the indicator; no message is shown for an upload error.
            flipboardActivity.hideLoadingIndicator()
        }
    }

    private fun showAvatar(avatarUrl: String?) {
        imageUrl = avatarUrl
        // Null or blank shows the local add-photo icon without any load. Otherwise the URL is
        // loaded circle-cropped, with that icon as placeholder until it arrives.
        if (avatarUrl.isNullOrBlank()) {
            imageView.setImageResource(R.drawable.ic_add_a_photo_circle)
        } else {
            ImageLoader.with(flipboardActivity).circleCrop()
                .placeholder(R.drawable.ic_add_a_photo_circle)
                .load(avatarUrl)
                .into(imageView)
        }
    }

    private fun showPickerDialog() {
        val menuOptions = mutableListOf(
            MenuOption(R.string.take_photo, R.drawable.ic_camera_filled, ::launchCamera),
            MenuOption(R.string.choose_existing_photo, R.drawable.ic_photo_library, ::startGalleryPick),
        )
        // Removal is offered only while some avatar URL is held.
        if (imageUrl != null) {
            menuOptions.add(MenuOption(R.string.remove_photo, R.drawable.ic_cancel, ::removeAvatar))
        }
        val adapter = OptionAdapter(menuOptions)
        MaterialAlertDialogBuilder(flipboardActivity)
            .setTitleRes(R.string.compose_screen_pick_source)
            .setAdapter(adapter) { dialog, position ->
                onOptionChosen(adapter, dialog, position)
            }
            .setOnDismissListener(this::onDialogDismissed)
            .show()
    }

    private fun startGalleryPick() {
        val photoPickerIntent = Intent().apply {
            flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
        }
        flipboardActivity.launchForResult(photoPickerIntent, REQUEST_CODE_AVATAR_FROM_GALLERY) { _, resultCode, data ->
            if (resultCode == Activity.RESULT_OK) {
                uploadAvatar(data?.data)
            }
        }
    }

    private fun removeAvatar() {
        // Only the local view and imageUrl change here; no request is sent.
        showAvatar("")
        onChooseComplete.invoke()
    }

    private fun onOptionChosen(adapter: OptionAdapter, dialog: DialogInterface, position: Int) {
        // Looks up the chosen option by its position in the same list the adapter displays, then
        // runs its action.
        adapter.getItem(position).optionAction()
    }

    private class OptionAdapter(
        private val options: List<MenuOption>
    ) : BaseAdapter() {

        override fun getCount(): Int {
            return options.size
        }

        override fun getItem(position: Int): MenuOption {
            return options[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when the list recycles a row, otherwise inflates a new one. Icon
            // and text are rebound every time so a reused row never keeps stale content.
            val view = convertView ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.avatar_chooser_option_row, parent, false)
            val option = options[position]
            view.findViewById<ImageView>(R.id.avatar_chooser_option_row_icon).apply {
                setImageResource(option.optionIconResId)
            }
            view.findViewById<TextView>(R.id.avatar_chooser_option_row_text).apply {
                setText(option.optionNameResId)
            }
            return view
        }
    }

    companion object {
        private const val REQUEST_CODE_AVATAR_FROM_CAMERA = 123
        /**
         * Set one above the camera code so the two requests stay distinct.
         */
        private const val REQUEST_CODE_AVATAR_FROM_GALLERY = REQUEST_CODE_AVATAR_FROM_CAMERA + 1
    }
}
