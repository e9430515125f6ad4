/*
 * Supplies two reusable composable lambdas for the top of the magazine screen. The first shows the
 * magazine title string uppercased in a large headline style, and the second shows the description
 * string in caption style, both in the tertiary text color.
 */
package app.magazine

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import app.typography.Typography
import flipboard.core.R

object CreateMagazineComposables {
    val titleContent: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.magazine_title).uppercase(), color = colorResource(
                com.flipboard.ui.core.R.color.text_tertiary),
            style = Typography.HeadlineStyles.headlineLarge,
        )
    }

    val descriptionContent: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.magazine_description), color = colorResource(
                com.flipboard.ui.core.R.color.text_tertiary),
            style = Typography.TextStyles.captionText,
        )
    }

}
