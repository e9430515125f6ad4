/*
 * Builds its whole layout in code: a background image filling the frame, a scrim over it, and a
 * centered column of title, inviter avatar, inviter name, description and accept button.
 * bindInvite fills these from the Invite, falling back to the Section's title, image and
 * description. It shows the failure state for invalidInvite, and otherwise sets the accept button
 * to call acceptInvite. All fixed sizes go through dp.
 */
package flipboard.gui.cover

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.flipboardActivity
import flipboard.core.R
import flipboard.gui.section.acceptInvite
import flipboard.model.Invite
import flipboard.model.invalidInvite
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The cover of a magazine that the user was invited to contribute to: the magazine's image behind
 * its title, who invited the user (with their picture) and the magazine's description, and a
 * button to accept the invite. An invite that turned out not to be valid shows its failure message
 * and no button.
 */
class SectionCoverView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * 24 dp, used for the column's padding and for the gaps above the avatar and above the button.
     */
    private val padding = dp(24)
    private val backgroundImage = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    /**
     * Added after the background image, so it is drawn over the image and under the white text.
     */
    private val scrim = View(context).apply { setBackgroundColor(0x99000000.toInt()) }
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(padding, padding, padding, padding)
    }
    /**
     * All cover texts get their white color and centered gravity from coverText; only their sizes
     * differ.
     */
    private val titleView = coverText(28f)
    private val inviterAvatar = ImageView(context)
    private val inviterView = coverText(14f)
    private val descriptionView = coverText(16f)
    private val acceptButton = Button(context).apply { setText(R.string.accept_invite_magazine_cover_button) }

    init {
        addView(backgroundImage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(scrim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        content.addView(titleView)
        content.addView(inviterAvatar, LinearLayout.LayoutParams(dp(48), dp(48)).apply { topMargin = padding })
        content.addView(inviterView)
        content.addView(descriptionView)
        content.addView(acceptButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = padding })
        // Gravity.CENTER in the column's params centers it vertically over the image, which fills
        // the frame.
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** Shows [invite] to contribute to the magazine [section]. */
    fun bindInvite(section: Section, invite: Invite) {
        // Each field prefers the invite's value and falls back to the section's.
        titleView.text = invite.title ?: section.title
        val image = invite.image ?: section.tocSection.image
        ImageLoader.with(context).loadImage(image).into(backgroundImage)
        // The failure state hides the inviter, the avatar and the button, and returns before any
        // click listener is set.
        if (invite == invalidInvite) {
            inviterAvatar.visibility = GONE
            inviterView.visibility = GONE
            // Shows the invite's own failure text when it has one, and a general alert string
            // otherwise.
            descriptionView.text = invite.inviteFailureMessage ?: context.getString(R.string.accept_invite_alert_message)
            acceptButton.visibility = GONE
            return
        }
        val inviter = invite.authorDisplayName
        // With no inviter name the avatar is hidden too, so a picture never shows without a name.
        if (inviter != null) {
            inviterView.text = inviter
            inviterView.visibility = VISIBLE
            inviterAvatar.visibility = VISIBLE
            ImageLoader.with(context).circle()
                .placeholder(R.drawable.avatar_default)
                .loadImage(invite.authorImage)
                .into(inviterAvatar)
        } else {
            inviterView.visibility = GONE
            inviterAvatar.visibility = GONE
        }
        descriptionView.text = invite.description ?: section.tocSection.description
        // Made visible again because an earlier bind of an invalid invite, or an earlier accept,
        // may have hidden it.
        acceptButton.visibility = VISIBLE
        acceptButton.setOnClickListener {
            // The invite is kept under the magazine's id; once accepted the magazine's feed is
            // loaded again, so the cover gives way to its content.
            acceptInvite(flipboardActivity, section, section.remoteId) {
                // post runs the hide on the view's main-thread queue, whatever thread the callback
                // arrives on.
                post { acceptButton.visibility = GONE }
            }
        }
    }

    private fun coverText(sizeSp: Float): TextView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        gravity = Gravity.CENTER_HORIZONTAL
    }

    /**
     * Truncates toward zero: 48 dp at density 1.33125 is 63.9, which becomes 63 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
