/*
 * Shows a badge either from a URL, loaded through ImageLoader, or from one of the Attribution
 * enum's drawable resources, and remembers the URL it last showed. Kind, AttributionType and
 * Service are holder classes whose constants are the very same enum values. So Kind.ADD ==
 * Attribution.ADD holds, and any of them can be passed to setAttribution.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import flipboard.core.R;
import flipboard.util.ImageLoader;

/**
 * The small round badge on an avatar that tells where an item or a person comes from: a
 * service's icon loaded from its URL, or one of the app's own attribution icons.
 */
public class AttributionBadgeView extends AppCompatImageView {

    /** The app's own attribution icons. */
    public enum Attribution {
        /** The item was flipped (added) into a magazine. */
        ADD(R.drawable.ic_blnc_flip),
        /** The item was liked. */
        LIKE(R.drawable.ic_blnc_heart_filled),
        /** The item or person comes from the fediverse. */
        SERVICE_FEDIVERSE(R.drawable.ic_service_fediverse);

        /**
         * The drawable resource that setAttribution shows for this value.
         */
        final int iconRes;

        Attribution(int iconRes) {
            this.iconRes = iconRes;
        }
    }

    /** {@link Attribution} values under the name that item attribution uses. */
    public static final class Kind {
        public static final Attribution ADD = Attribution.ADD;
        public static final Attribution LIKE = Attribution.LIKE;
        public static final Attribution SERVICE_FEDIVERSE = Attribution.SERVICE_FEDIVERSE;

        /**
         * Private so the holder classes are never instantiated; only their constants are used.
         */
        private Kind() {
        }
    }

    /** {@link Attribution} values under the name that search results use. */
    public static final class AttributionType {
        public static final Attribution SERVICE_FEDIVERSE = Attribution.SERVICE_FEDIVERSE;

        private AttributionType() {
        }
    }

    /** {@link Attribution} values under the name that account lists use. */
    public static final class Service {
        public static final Attribution SERVICE_FEDIVERSE = Attribution.SERVICE_FEDIVERSE;

        private Service() {
        }
    }

    /**
     * The URL last given to setBadgeUrl, as getBadgeUrl reports it. It is null when the badge is
     * empty or shows an enum icon.
     */
    @Nullable
    private String badgeUrl;

    public AttributionBadgeView(Context context) {
        super(context);
    }

    public AttributionBadgeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AttributionBadgeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    public String getBadgeUrl() {
        return badgeUrl;
    }

    /** Shows the icon at [url], cut to a circle; null clears the badge. */
    public void setBadgeUrl(@Nullable String url) {
        this.badgeUrl = url;
        if (url == null) {
            // A null URL leaves the view with no image at all.
            setImageDrawable(null);
        } else {
            ImageLoader.with(getContext()).circleCrop().load(url).into(this);
        }
    }

    /** Shows one of the app's attribution icons in place of a loaded one. */
    public void setAttribution(Attribution attribution) {
        // Cleared first so getBadgeUrl no longer reports a URL while a resource icon is shown.
        this.badgeUrl = null;
        setImageResource(attribution.iconRes);
    }
}
