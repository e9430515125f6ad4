/*
 * Returns content that renders the given text upper-cased in the small body style and the primary
 * text colour.
 */
package customfeed

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import app.typography.Typography
import com.flipboard.ui.core.R

fun TextSwitchContent(text: String): @Composable () -> Unit = {
        Text(
            text = text.uppercase(),
            color = colorResource(R.color.text_primary),
            style = Typography.BodyStyles.bodySmall
        )
}
