package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.stringResource
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import flipboard.core.R
import app.typography.Typography

// Shared composable lambdas for the status item's menu entries and alert texts.
object StatusItemComposables {
    /**
     * Each entry is created once and held by this object, so every caller shares the same lambda
     * instance rather than allocating one per composition.
     */
    val flagInappropriateLambda: @Composable RowScope.() -> Unit = {
        // Only the text and the style are supplied; every other parameter takes its default. The
        // label is resolved through stringResource, so it follows the current resource
        // configuration.
        Text(stringResource(R.string.flag_inappropriate), style = Typography.TextStyles.bodyText)
    }
    val copyButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.copy_button), style = Typography.TextStyles.bodyText)
    }
    /**
     * The alert texts take no RowScope.
     */
    val blockUserAlertLambda: @Composable () -> Unit = {
        // Here the style argument is left out, so it takes its default too.
        // These alert texts therefore take the surrounding style, while the row labels above use
        // the body text style.
        Text(stringResource(R.string.block_user_alert_message))
    }
    val showLessMuteUserLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.show_less_mute_user))
    }
    /**
     * The row labels all follow one shape and differ only in the string resource.
     */
    val hideConfirmLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.hide_confirm_button), style = Typography.TextStyles.bodyText)
    }
    val blockUserConfirmLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.block_user_confirm_button), style = Typography.TextStyles.bodyText)
    }
    val moreButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.more_button), style = Typography.TextStyles.bodyText)
    }
    /**
     * The report and confirmation alerts share the body of the block alert; only the message
     * resource changes.
     */
    val reportAuthorAlertLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.report_author_alert_message))
    }
    val areYouSureLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.are_you_sure))
    }
}
