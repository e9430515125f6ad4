/*
 * Shows the user and section from a branch deep link and asks whether to follow the section,
 * updating the onboarding topic selection either way. onCreate gets the link properties from the
 * view model. If there are none, the activity logs the error and finishes cancelled with a failure
 * extra, before any click handler or enter event is set up. Follow adds the section as a topic and
 * skip removes it; both then save the topics and report an exit event.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.view.isVisible
import app.ads2.CrashReporter
import flipboard.core.R
import flipboard.gui.dimenLazy
import flipboard.gui.section.FeedItemAttribution
import flipboard.model.TopicInfo
import flipboard.util.ImageLoader
import app.feed.data.BranchDeepLinkProperties
import onboarding.OnboardingManager

/**
 * Our activity that opens if a user comes in via a branch deeplinked "Topic" like section.
 * Displays the linked user's info, and asks the user if they wish to follow the topic.
 */
class RecommendedFollowActivity : RecommendedFollowActivityBase() {
 
  private val viewModel by viewModels<BranchFirstLaunchViewModel>()

  lateinit var loadingView: View
  lateinit var userTitleView: TextView
  lateinit var followPropositionView: TextView
  lateinit var skipButton: View
  lateinit var followButton: View
  lateinit var avatarView: ImageView
  private val avatarSize by dimenLazy(R.dimen.profile_avatar_size)

  override fun screenName() = "recommended_follow_on_first_launch_activity"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.recommended_follow_activity)

    loadingView = findViewById<View>(R.id.recommended_follow_activity_is_loading_view)!!
    userTitleView = findViewById<TextView>(R.id.recommended_follow_activity_name_view)!!
    avatarView = findViewById<ImageView>(R.id.recommended_follow_activity_avatar_view)!!
    followPropositionView = findViewById<TextView>(R.id.recommended_follow_activity_proposition_view)!!
    skipButton = findViewById<View>(R.id.recommended_follow_activity_skip_view)!!
    followButton = findViewById<View>(R.id.recommended_follow_activity_follow_button)!!

    val properties = viewModel.getBranchLink(this)
    if (properties == null) {
      finishWithError(IllegalStateException("No branch properties given to open recommended follow activity"))
      return
    }
    onPropertiesLoaded(properties)

    // Copies the current topics, appends the linked section id as a followed topic, then assigns
    // and saves the list under this screen's name before reporting success.
    followButton.setOnClickListener {
      setResult(2)

      val topics = OnboardingManager.selectedTopics.toMutableList()
      topics.add(TopicInfo(properties.userFromSectionId, null, true))
      OnboardingManager.selectedTopics = topics
      OnboardingManager.saveTopics(this, screenName())
      viewModel.submitExitEvent(success = true)
    }
    skipButton.setOnClickListener {
      val topics = OnboardingManager.selectedTopics.toMutableList()
      // Removes every topic whose remote id matches the linked section, so a topic added earlier
      // is dropped; no result code is set on this path.
      topics.removeIf { it.remoteid == properties.userFromSectionId }
      OnboardingManager.selectedTopics = topics
      OnboardingManager.saveTopics(this, screenName())
      viewModel.submitExitEvent(success = false)
    }
    // This is reached only when properties were loaded, since the null case returns above.
    viewModel.submitEnterEvent()
  }

  private fun onPropertiesLoaded(properties: BranchDeepLinkProperties) {
    loadingView.isVisible = false
    followButton.isVisible = true
    skipButton.isVisible = true

    // Takes the first space-separated token of the name, so "Ada Lovelace" gives "Ada". It fills
    // the first slot of the proposition string and names the fallback avatar.
    val singleName = properties.userName.split(" ").first()
    userTitleView.text = properties.userName
    followPropositionView.text = getString(R.string.recommended_follow_proposition).format(singleName, properties.sectionTitle)

    // Without an image URL, an avatar is drawn from the first name at profile_avatar_size;
    // otherwise the image is loaded circle-cropped.
    if (properties.userImageUrl == null) {
      val avatar = FeedItemAttribution.createAvatarDrawable(this, singleName, avatarSize)
      avatarView.setImageDrawable(avatar)
    } else {
      ImageLoader.with(this)
        .load(properties.userImageUrl)
        .circleCrop()
        .into(avatarView)
    }
  }

  private fun finishWithError(throwable: Throwable) {
    CrashReporter.logException(throwable)
    throwable.printStackTrace()
    val intent = Intent().apply {
      // Marks the cancelled result as a branch failure rather than a plain cancel.
      putExtra("branch_failure", true)
    }
    setResult(Activity.RESULT_CANCELED, intent)
    finish()
  }

  companion object {
    /**
     * The intent carries no extras; onCreate gets the link data from the view model instead.
     */
    fun launch(context: Context) = context.startActivity(
      Intent(context, RecommendedFollowActivity::class.java)
    )

    /** The test of [RecommendedFollowPredicate]: [condition] applied to [obj]. */
    @JvmStatic
    fun testPredicate(condition: (Any?) -> Boolean, obj: Any?): Boolean = condition(obj)
  }
}
