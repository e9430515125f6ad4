/*
 * Exposes role-named accessors over the shared type scale; each returns a style of
 * app.typography.Typography.TextStyles.
 */
package app.typography

import androidx.compose.ui.text.TextStyle

/** Theme values shared by the Compose item views. */
object AppTheme {

    /** Text styles by role, taken from the app's type scale in [app.typography.Typography]. */
    object Typography {
        /** The style of plain text that sets no style of its own. */
        val defaultTextStyle: TextStyle = app.typography.Typography.TextStyles.bodyText

        /**
         * The name is fully qualified because Typography, the enclosing object's own name, would
         * otherwise refer to itself.
         */
        fun body(): TextStyle = app.typography.Typography.TextStyles.bodyText

        fun title(): TextStyle = app.typography.Typography.TextStyles.bodySemiboldText

        fun caption(): TextStyle = app.typography.Typography.TextStyles.smallText
    }
}
