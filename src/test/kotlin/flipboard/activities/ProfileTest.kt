/*
 * Profile tests against the local server, each after a sign-in. The first test waits for the
 * user's magazines, opens ProfileActivity, then reads an item through DetailActivity so that it
 * enters the view history. The profile's history header must then open ViewHistoryActivity listing
 * that item. The second test saves a new name and bio in EditProfileActivity, reads the server's
 * stored user record over HTTP, and polls the profile's header for the new text. The third test
 * takes an avatar with a camera and checks that the uploaded image's URL becomes the stored
 * profile image.
 */
package flipboard.activities

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.IntentCompat
import app.ads2.Navigation
import flipboard.core.R
import flipboard.history.ViewHistoryActivity
import flipboard.service.FlipboardManager
import flipboard.start.LocalServerApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import flipboard.start.ScreenTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The profile shows the user's magazines and opens the reading history; an edit of name and bio is kept and shown in the profile's header. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileTest : ScreenTest() {
    /**
     * Polls until the success callback sets the flag. An error callback fails the test with the
     * server's message.
     */
    private fun signIn(username: String, password: String) {
        var done = false
        app.ads2.SignInManager.login(username, password, null, false, object : app.ads2.SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: app.ads2.SignInManager.UserCredential?) = throw AssertionError(errorMessage)
            override fun onSignedIn(signInMethod: app.ads2.SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: app.ads2.SignInManager.UserCredential?) { done = true }
        })
        waitUntil("the sign-in") { done }
    }

    @Test
    fun theProfileShowsTheMagazinesAndTheHistoryTheItemsRead() {
        signIn("carl", "curating123")
        // The profile shows the magazines that the user holds when it opens.
        waitUntil("the user's magazines to load") { FlipboardManager.instance.user.getAllMagazines().isNotEmpty() }
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        screen = profile.window.decorView
        waitUntil("the user's magazine") { shownTexts(profile.window.decorView, "Tech Picks").isNotEmpty() }

        // An article read: the reader opens it from its section, the way a tap on the item does.
        val section = FlipboardManager.instance.user.findSection("flipboard/topic%2Ftechnology")!!
        // Forces a fetch of the section so that the item exists before the detail screen asks for
        // it.
        section.refreshSection(false, false)
        waitUntil("the section's items") { section.findItem("item-tech-1") != null }
        val app = RuntimeEnvironment.getApplication()
        // Building the detail screen for the item is what records it as read.
        Robolectric.buildActivity(DetailActivity::class.java, Navigation.createDetailIntent(app, "item-tech-1", section.remoteId, "section")).setup()

        profile.findViewById<View>(R.id.profile_page_header_history).performClick()
        val next = shadowOf(profile).nextStartedActivity
        assertEquals(ViewHistoryActivity::class.java.name, next.component?.className)
        val history = Robolectric.buildActivity(ViewHistoryActivity::class.java, next).setup().get()
        screen = history.window.decorView
        waitUntil("the item read") { shownTexts(history.window.decorView, "A battery that charges in five minutes").isNotEmpty() }
        // Its top bar: the title and the button that clears the history.
        assertEquals(1, shownTexts(history.window.decorView, "View history").size)
        assertEquals(1, shownTexts(history.window.decorView, "Clear").size)
    }

    @Test
    fun anEditOfNameAndBioIsKept() {
        signIn("carl", "curating123")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        screen = profile.window.decorView
        waitUntil("the profile's name") { shownTexts(profile.window.decorView, "Carl Curator").isNotEmpty() }
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        screen = edit.window.decorView
        edit.findViewById<EditText>(R.id.edit_profile_name_edit_text).setText("Carl the Curator")
        edit.findViewById<EditText>(R.id.edit_profile_bio_edit_text).setText("Picks the tech stories")
        edit.findViewById<View>(R.id.edit_profile_save_button).performClick()
        // The edit screen finishes only after the save returns.
        waitUntil("the save") { edit.isFinishing }

        // Reads the server's copy of the user record directly, so the check does not depend on the
        // app's cache.
        val held = JSONObject(URL(LocalServerApplication.current!!.baseUrl() + "/v1/flipboard/userInfo/1002").readText())
        assertEquals("Carl the Curator", held.getString("name"))
        // The bio is stored as the description of the first myServices entry.
        assertEquals("Picks the tech stories", held.getJSONArray("myServices").getJSONObject(0).getString("description"))
        // The profile's header shows the new name and bio.
        screen = profile.window.decorView
        waitUntil("the new name and bio") {
            shownTexts(profile.window.decorView, "Carl the Curator").isNotEmpty() && shownTexts(profile.window.decorView, "Picks the tech stories").isNotEmpty()
        }
    }

    @Test
    fun anAvatarTakenWithTheCameraIsKept() {
        signIn("carl", "curating123")
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        screen = edit.window.decorView
        edit.findViewById<View>(R.id.edit_profile_avatar).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 0 of the picker dialog is the camera choice.
        picker.listView.performItemClick(null, 0, 0L)
        val camera = shadowOf(edit).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera app writes the photo where the app's FileProvider says.
        val photo = IntentCompat.getParcelableExtra(camera.intent, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Writes a 64×64 JPEG at quality 90 into the output URI, as a camera app would.
        edit.contentResolver.openOutputStream(photo)!!.use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result carries no data, like a camera that wrote to EXTRA_OUTPUT.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // The name the server gives the first upload it receives.
        val uploaded = LocalServerApplication.current!!.baseUrl() + "/images/upload-1.jpg"
        // Uploaded, and the app has its answer: the loading dialog that followed the picker is gone.
        waitUntil("the photo's upload") {
            (URL(uploaded).openConnection() as HttpURLConnection).responseCode == 200 && ShadowDialog.getLatestDialog().let { it !== picker && !it.isShowing }
        }
        edit.findViewById<View>(R.id.edit_profile_save_button).performClick()
        waitUntil("the save") { edit.isFinishing }
        val held = JSONObject(URL(LocalServerApplication.current!!.baseUrl() + "/v1/flipboard/userInfo/1002").readText())
        // The saved profile must reference the uploaded image as its large URL.
        assertEquals(uploaded, held.getJSONArray("myServices").getJSONObject(0).getJSONObject("profileImage").getString("largeURL"))
    }
}
