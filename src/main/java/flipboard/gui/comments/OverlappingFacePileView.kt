/*
 * Rebuilds its child ImageViews from scratch whenever the list or the avatar size changes: both
 * setters store their value and call rebuild. rebuild keeps the first three faces, gives each one
 * after the first a negative start margin so they overlap, and stacks earlier faces higher by
 * elevation. Each face's image is then requested from ImageLoader as a circle, with the default
 * avatar as placeholder.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.util.ImageLoader

/**
 * A row of round avatars that overlap like a pile of faces: each face after the first slides a
 * third of an avatar under the one before it. At most [MAX_FACES] faces are shown; a person
 * without an image shows the default avatar. Each face has a white ring so the overlap stays
 * readable.
 */
class OverlappingFacePileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /** One face of the pile: the person's name (the face's content description) and image. */
    data class FacePileItem(val name: String, val imageUrl: String?)

    /**
     * A var because setAvatarSize replaces it; the overlap is derived from it again on each
     * rebuild.
     */
    private var avatarSize: Int = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    private val borderThickness: Int = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness)
    /**
     * The whole list is kept, so a later size change can rebuild without the caller passing the
     * faces again.
     */
    private var items: List<FacePileItem> = emptyList()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /** Sets the size (width and height, in pixels) of each face and lays the faces out again. */
    fun setAvatarSize(size: Int) {
        avatarSize = size
        rebuild()
    }

    /** Shows [faces], the first one on top of the pile; an empty list hides the view. */
    fun setFacePileList(faces: List<FacePileItem>) {
        items = faces
        rebuild()
    }

    private fun rebuild() {
        // All children are removed first, so repeated calls never add up views.
        removeAllViews()
        val shown = items.take(MAX_FACES)
        visibility = if (shown.isEmpty()) GONE else VISIBLE
        // Integer division: a 48 px avatar overlaps by 16 px, and so does a 50 px one.
        val overlap = avatarSize / 3
        shown.forEachIndexed { index, face ->
            val imageView = ImageView(context).apply {
                contentDescription = face.name
                // Padding equal to the border thickness leaves the white oval showing as a ring
                // around the image.
                setPadding(borderThickness, borderThickness, borderThickness, borderThickness)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(-1) // white ring around the face
                }
                // Earlier faces are drawn on top of the later ones.
                elevation = (shown.size - index).toFloat()
            }
            val params = LayoutParams(avatarSize, avatarSize)
            if (index > 0) {
                // Uses marginStart rather than a left margin, so the pile also overlaps the right
                // way in right-to-left layouts.
                params.marginStart = -overlap
            }
            addView(imageView, params)
            ImageLoader.with(context).circle()
                .placeholder(R.drawable.avatar_default)
                .loadUrl(face.imageUrl)
                .into(imageView)
        }
    }

    companion object {
        private const val MAX_FACES = 3
    }
}
