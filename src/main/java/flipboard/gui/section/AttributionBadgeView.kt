package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import flipboard.core.R
import flipboard.util.ImageLoader

/**
 * The small round badge drawn on the corner of an avatar: the icon of the service an item or
 * user comes from (loaded from [badgeUrl]), or a fixed icon for a kind of attribution.
 */
class AttributionBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    /** What a fixed badge stands for. */
    enum class Kind(val iconResId: Int) {
        /** The item was flipped (added) into a magazine. */
        ADD(R.drawable.ic_blnc_flip),
        /** The item was liked. */
        LIKE(R.drawable.ic_blnc_heart_filled),
        /** The author is on the fediverse. */
        SERVICE_FEDIVERSE(R.drawable.ic_service_fediverse),
    }

    /** The fediverse badge, under the names that the screens showing users use. */
    object Attribution {
        @JvmField
        val SERVICE_FEDIVERSE = Kind.SERVICE_FEDIVERSE
    }

    object AttributionType {
        @JvmField
        val SERVICE_FEDIVERSE = Kind.SERVICE_FEDIVERSE
    }

    object FediverseAttribution {
        @JvmField
        val SERVICE_FEDIVERSE = Kind.SERVICE_FEDIVERSE
    }

    object Service {
        @JvmField
        val SERVICE_FEDIVERSE = Kind.SERVICE_FEDIVERSE
    }

    /** The address of the service icon to show; null clears the badge. */
    var badgeUrl: String? = null
        @JvmName("assignBadgeUrl")
        set(value) {
            field = value
            if (value == null) {
                setImageDrawable(null)
            } else {
                ImageLoader.from(context).load(value).circleCrop().into(this)
            }
        }

    fun setBadgeUrl(url: String?) {
        badgeUrl = url
    }

    /** Shows the fixed icon of this kind of attribution. */
    fun setAttribution(kind: Kind) {
        badgeUrl = null
        setImageResource(kind.iconResId)
    }
}
