/*
 * Groups role names for styles of the shared type scale into nested objects. Every val is read
 * once, when its object is first used, while the Styles functions look up Title.item and
 * Body.medium again on each call.
 */
package app.typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/**
 * The text styles of the custom feed and magazine info screens, named by role. Each role uses one
 * style of the app's type scale in [Typography].
 */
object AppTypography {

    val fontFamily: FontFamily = Typography.flipboardFamily

    object Title {
        /** Small, bold labels above a group of items. */
        val label: TextStyle = Typography.LabelStyles.labelBold

        /** The title of a list item. */
        val item: TextStyle = Typography.TextStyles.bodySemiboldText

        /** A screen or dialog title. */
        val medium: TextStyle = Typography.LabelStyles.labelSmall
    }

    object Body {
        /** Secondary lines of a list item (subtitles, counts). */
        val secondary: TextStyle = Typography.TextStyles.mediumText

        /** Text the user types. */
        val input: TextStyle = Typography.TextStyles.captionText

        val small: TextStyle = Typography.TextStyles.smallText

        val medium: TextStyle = Typography.TextStyles.bodyText

        val large: TextStyle = Typography.TextStyles.captionMediumText
    }

    object Caption {
        /**
         * Body.secondary and this value are separate vals on the same style, so changing one
         * leaves the other as it is; Styles.bodyStyle, by contrast, follows Body.medium.
         */
        val medium: TextStyle = Typography.TextStyles.mediumText
    }

    /** The two styles of an option row: its title and its description. */
    object Styles {
        fun titleStyle(): TextStyle = Title.item

        fun bodyStyle(): TextStyle = Body.medium
    }
}
