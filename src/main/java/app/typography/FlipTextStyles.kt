/*
 * Groups role names for styles of the shared type scale into nested objects, each val fixed when
 * its object is first used.
 */
package app.typography

import androidx.compose.ui.text.TextStyle

/**
 * The text styles of the flip composer screens, named by role. Each role uses one style of the
 * app's type scale in [Typography].
 */
object FlipTextStyles {

    object Title {
        /** The title of the screen. */
        val screen: TextStyle = Typography.LabelStyles.labelSmall

        /** The title of a list item. */
        val item: TextStyle = Typography.TextStyles.bodySemiboldText
    }

    /**
     * The only role here taken from the subheading styles.
     */
    object Headline {
        /** The headline of the item card being flipped. */
        val card: TextStyle = Typography.SubheadingStyles.subheading16
    }

    object Body {
        /** The excerpt under a card headline. */
        val excerpt: TextStyle = Typography.TextStyles.bodyText

        /** Secondary details of a list item. */
        val detail: TextStyle = Typography.TextStyles.mediumText

        /**
         * Body.caption, Caption.metadata and Caption.secondary all point at smallText, and
         * Body.excerpt and Body.primary point at bodyText. Each is still its own val, so one can
         * be repointed without touching the others.
         */
        val caption: TextStyle = Typography.TextStyles.smallText

        /** The main line of a message, such as a state title. */
        val primary: TextStyle = Typography.TextStyles.bodyText
    }

    object Caption {
        /** Source and date lines. */
        val metadata: TextStyle = Typography.TextStyles.smallText

        /** The supporting line under a message title. */
        val secondary: TextStyle = Typography.TextStyles.smallText
    }

    object Label {
        /** The header above a section of a list. */
        val sectionHeader: TextStyle = Typography.OverlineStyles.overlineText
    }
}
