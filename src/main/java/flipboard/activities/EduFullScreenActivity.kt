/*
 * Shows one or more educational pages full screen and reports the user's choice to
 * UserCommsManager. The companion start method packs the pages, default drawable ids, action
 * label, comm id and close-button flag into intent extras, and the getters below read those extras
 * back from the intent on each call rather than caching them. onCreate picks a path by page count:
 * zero pages finishes, one page fills a single sheet layout, and more pages put that same sheet
 * layout into a ViewPager2 with a linked TabLayout. The action button records completion, while
 * the close button and back press record dismissal for the same comm id.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.feed.text.AndroidUtil
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.model.UserCommsPage
import flipboard.util.ImageLoader
import app.ads2.UserCommsManager
import app.ads2.flipboardActivity
import java.io.Serializable

/** Full-screen educational screen with one or more pages, each with a title, description, image and action button. */
class EduFullScreenActivity : FlipboardActivity() {

    /**
     * Re-reads the pages from the intent, so page stays nullable and each field below falls back
     * to empty text or a default image when it is missing.
     */
    private fun showSinglePage(intent: Intent) {
        setContentView(R.layout.edu_full_screen_sheet)

        val page = getPages(intent).firstOrNull()

        val titleView = findViewById<TextView>(R.id.edu_full_screen_sheet_title)
        titleView.text = page?.title?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }

        val descriptionView = findViewById<TextView>(R.id.edu_full_screen_sheet_description)
        descriptionView.text = page?.text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }

        val actionButton = findViewById<IconButton>(R.id.edu_full_screen_sheet_action_primary)
        // An absent title extra gives an empty string, so the button shows no label.
        actionButton.setText(getActionButtonTitle(intent))
        actionButton.setOnClickListener {
            // The completion uses usageKey, which is built from the same comm id; for example, id
            // "abc" gives the key "edu_full_screen_abc".
            UserCommsManager.complete(getUserCommId(intent), this, usageKey)
        }

        // In dark theme only darkImage is checked, with no fallback to the light image; a missing
        // image or a null or blank mediumURL falls through to the default drawable.
        val imageUrl = if (AndroidUtil.isInDarkTheme(this)) {
            page?.darkImage
        } else {
            page?.image
        }?.mediumURL

        val image = findViewById<ImageView>(R.id.edu_full_screen_sheet_image)

        if (imageUrl.isNullOrBlank()) {
            // Only the first default drawable is used here; when the extra is absent, the list
            // holds a single transparent background.
            image.setImageResource(getDefaultDrawableResIds(intent).first())
        } else {
            ImageLoader.with(this).load(imageUrl).into(image)
        }

        val closeButton = findViewById<ImageButton>(R.id.edu_full_screen_close_button)

        if (getShowCloseButton(intent)) {
            closeButton.setOnClickListener {
                // Dismissal is reported before finish, so it is recorded even though the activity
                // is closing.
                UserCommsManager.dismiss(getUserCommId(intent))
                finish()
            }
            closeButton.visibility = View.VISIBLE
        } else {
            closeButton.visibility = View.GONE
        }
    }

    private fun showMultiplePages(intent: Intent) {
        // Only the multi-page path turns autoRotate off; the single-page path leaves it unchanged.
        autoRotate = false
        setContentView(R.layout.edu_multipage_container)
        val activity = this

        findViewById<ViewPager2>(R.id.edu_multipage_viewpager)
            .apply {
                // Every setting, including the dark-theme check, is taken once when the adapter is
                // built, and the close callback finishes this activity.
                adapter = PagesAdapter(
                    eduId = getUserCommId(intent),
                    actionText = getActionButtonTitle(intent),
                    defaultImageResIds = getDefaultDrawableResIds(intent),
                    isInDarkTheme = AndroidUtil.isInDarkTheme(activity),
                    showCloseButton = getShowCloseButton(intent),
                    pages = getPages(intent),
                    onCloseClicked = { activity.finish() }
                )
            }
            .let {
                val tabLayout = findViewById<TabLayout>(R.id.edu_multipage_tablayout)
                // The empty configure callback leaves each tab with no text or icon, so the tabs
                // only mirror the pager position.
                TabLayoutMediator(tabLayout, it) { _, _ -> }.attach()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null intent counts as zero pages, so the activity finishes without setting any
        // content.
        when ((intent?.let { getPages(it) } ?: emptyList()).size) {
            0 -> finish()
            1 -> showSinglePage(intent)
            else -> showMultiplePages(intent)
        }

        // The back listener is registered on every path and records a dismissal for the comm id
        // before returning false.
        addOnBackPressedListener {
            UserCommsManager.dismiss(getUserCommId(intent))
            false
        }
    }

    /**
     * A missing comm id yields the key "edu_full_screen_" with nothing after the prefix.
     */
    override fun getUsageKey(): String = "edu_full_screen_${getUserCommId(intent)}"

    /**
     * Holds a fixed snapshot of the launch settings and passes them to each holder, so a page
     * binds only from its own position and data.
     */
    private class PagesAdapter(
        private val eduId: String,
        private val actionText: String,
        private val defaultImageResIds: List<Int>,
        private val isInDarkTheme: Boolean,
        private val showCloseButton: Boolean,
        private val pages: List<UserCommsPage>,
        private val onCloseClicked: () -> Unit
    ) : RecyclerView.Adapter<PagesAdapter.PageViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder =
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.edu_full_screen_sheet, parent, false)
                .run {
                    PageViewHolder(
                        eduId = eduId,
                        actionText = actionText,
                        defaultImageResIds = defaultImageResIds,
                        showCloseButton = showCloseButton,
                        onCloseClicked = onCloseClicked,
                        itemView = this
                    )
                }

        override fun getItemCount(): Int = pages.size

        /**
         * Only the last page gets the action button; with three pages, only position 2 shows it.
         */
        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            holder.bind(
                page = pages[position],
                position = position,
                isInDarkTheme = isInDarkTheme,
                showActionButton = pages.size - 1 == position
            )
        }

        /**
         * The five views are looked up once when the holder is created and then reused on every
         * bind.
         */
        class PageViewHolder(
            private val eduId: String,
            private val actionText: String,
            private val defaultImageResIds: List<Int>,
            private val showCloseButton: Boolean,
            private val onCloseClicked: () -> Unit,
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {

            private val titleView =
                itemView.requireViewById<TextView>(R.id.edu_full_screen_sheet_title)

            private val descriptionView =
                itemView.requireViewById<TextView>(R.id.edu_full_screen_sheet_description)

            private val imageView =
                itemView.requireViewById<ImageView>(R.id.edu_full_screen_sheet_image)

            private val actionButton =
                itemView.requireViewById<IconButton>(R.id.edu_full_screen_sheet_action_primary)

            private val closeButton =
                itemView.requireViewById<ImageButton>(R.id.edu_full_screen_close_button)

            fun bind(
                page: UserCommsPage,
                position: Int,
                isInDarkTheme: Boolean,
                showActionButton: Boolean
            ) {
                titleView.text = page.title?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }

                descriptionView.text = page.text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }

                val url =
                    if (isInDarkTheme) {
                        page.darkImage
                    } else {
                        page.image
                    }?.mediumURL

                // Unlike the single-page path, a blank but non-empty URL goes to the loader. A
                // null or empty URL uses the drawable id at the same index as the page, and an
                // index past the list's end sets no image.
                if (url.isNullOrEmpty()) {
                    defaultImageResIds.getOrNull(position)?.let(imageView::setImageResource)
                } else {
                    ImageLoader.with(itemView.context).load(url).into(imageView)
                }

                // INVISIBLE rather than GONE keeps the button's space in the layout, so the
                // earlier pages keep the same layout as the last one.
                if (showActionButton) {
                    actionButton.setText(actionText)

                    actionButton.setOnClickListener {
                        // The hosting activity and its usageKey are taken from
                        // itemView.flipboardActivity, so this records the same key as the
                        // single-page path.
                        UserCommsManager.complete(
                            eduId,
                            itemView.flipboardActivity,
                            itemView.flipboardActivity.usageKey
                        )
                    }

                    actionButton.visibility = View.VISIBLE
                } else {
                    actionButton.visibility = View.INVISIBLE
                }

                // The close behavior matches the single-page path, except that closing goes
                // through onCloseClicked.
                if (showCloseButton) {
                    closeButton.setOnClickListener {
                        UserCommsManager.dismiss(eduId)
                        onCloseClicked()
                    }
                    closeButton.visibility = View.VISIBLE
                } else {
                    closeButton.visibility = View.GONE
                }
            }
        }
    }

    /**
     * An absent extra gives an empty string, which is then used both as the comm id and in the
     * usage key.
     */
    private fun getUserCommId(intent: Intent): String =
        intent.getStringExtra("intentExtraKeyEduUserCommId").orEmpty()

    // Uses the typed getter on API 33+, where the untyped one is deprecated.
    private fun getPages(intent: Intent): List<UserCommsPage> {
        val serializableExtra = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("intentExtraKeyEduFullScreenPages", Serializable::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("intentExtraKeyEduFullScreenPages")
        }
        // A missing extra becomes an empty list, which onCreate handles by finishing.
        @Suppress("UNCHECKED_CAST")
        return serializableExtra as List<UserCommsPage>?
            ?: emptyList()
    }

    private fun getDefaultDrawableResIds(intent: Intent): List<Int> {
        val serializableExtra = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("intentExtraKeyEduFullScreenImageDrawableId", Serializable::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("intentExtraKeyEduFullScreenImageDrawableId")
        }
        // When the extra is absent, this falls back to a list holding one transparent system
        // drawable, so the first() call in the single-page path has an element to take.
        @Suppress("UNCHECKED_CAST")
        return serializableExtra as List<Int>?
            ?: listOf(android.R.drawable.screen_background_light_transparent)
    }

    private fun getShowCloseButton(intent: Intent): Boolean =
        intent.getBooleanExtra("intentExtraKeyEduFullScreenShowCloseButton", false)

    private fun getActionButtonTitle(intent: Intent) =
        intent.getStringExtra("intentExtraKeyEduFullScreenActionButtonTitle").orEmpty()

    companion object {

        // This is the only shown place that writes these extras; the keys here must match the ones
        // the getters read.
        fun start(
            context: Context,
            userCommId: String,
            pages: List<UserCommsPage>?,
            defaultDrawableResId: List<Int>,
            primaryActionDisplay: String,
            showCloseButton: Boolean
        ) {
            // A null or empty page list starts nothing, so the activity normally opens with at
            // least one page.
            if (!pages.isNullOrEmpty()) {
                Intent(context, EduFullScreenActivity::class.java).also { intent ->
                    intent.putExtra(
                        "intentExtraKeyEduFullScreenImageDrawableId",
                        defaultDrawableResId as Serializable
                    )
                    intent.putExtra("intentExtraKeyEduFullScreenActionButtonTitle", primaryActionDisplay)
                    intent.putExtra("intentExtraKeyEduUserCommId", userCommId)
                    // The list is stored as Serializable, so the list passed in must be of a
                    // serializable type for this cast to succeed.
                    intent.putExtra("intentExtraKeyEduFullScreenPages", pages as Serializable)
                    intent.putExtra("intentExtraKeyEduFullScreenShowCloseButton", showCloseButton)
                    context.startActivity(intent)
                }
            }
        }
    }
}
