package flipboard.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.res.stringResource
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import flipboard.core.AppResources

/**
 * Each property holds a composable lambda built once with the object, so recomposition reuses the
 * same lambda instance.
 */
object MagazineInfoComposables {
    val itemContent: @Composable LazyItemScope.() -> Unit =
        {
                // A 16 dp high spacer between list items.
                Spacer(
                    Modifier.height(16.dp)
                )
        }

    val areYouSureDialogContent: @Composable () -> Unit =
        {
                // Only the text is passed; every other parameter keeps its default.
                Text(
                    stringResource(AppResources.string.are_you_sure)
                )
        }

    /**
     * Same text as areYouSureDialogContent, but kept as a separate lambda.
     */
    val areYouSureContent: @Composable () -> Unit =
        {
                Text(
                    stringResource(AppResources.string.are_you_sure)
                )
        }
}
