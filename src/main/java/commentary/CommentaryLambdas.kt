/*
 * Builds one fixed set of Compose content lambdas for the commentary screens and shares it. Some
 * take a LazyItemScope receiver and fill lazy list items: spacers, loading text, a thin rule, a
 * header and a reply hint. The others are plain slots: an icon and the dialog texts. Each lambda
 * is created once in the companion object, and instances reach it only through getters. So every
 * caller, whether it uses the shared instance or a new one, gets the same lambda objects, and an
 * argument passed from one recomposition to the next compares equal.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R
import app.typography.Typography

/**
 * Shared composable lambda instances used by the commentary presenter.
 */
class CommentaryLambdas {

    companion object {

        @JvmField
        val instance = CommentaryLambdas()

        /**
         * Sets only the width, so this item adds a 12dp horizontal gap and no height.
         */
        private val smallSpacerItemLambda:
                @Composable LazyItemScope.() -> Unit = {
                Spacer(Modifier.width(12.dp))
            }

        /**
         * Draws the loading label in the reverse text colour, with 32dp of padding above it.
         */
        private val loadingLambda:
                @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = stringResource(R.string.loading),
                    color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
                    style = Typography.CaptionStyles.tightCaptionText,
                    modifier = Modifier
                        .padding(top = 32.dp)
                )
            }

        /**
         * Modifier order sets the result: padding comes before height and background, so the
         * coloured area is only the inner 1dp strip. For example, the item is 16 + 1 + 16 = 33dp
         * tall, and the line spans the full width less 12dp on each side.
         */
        private val borderedBoxLambda:
                @Composable LazyItemScope.() -> Unit = {
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 16.dp)
                        .height(1.dp)
                        .background(colorResource(com.flipboard.ui.core.R.color.surface_primary_reverse))
                )
            }

        /**
         * The string resource is resolved here and passed as text to commentaryGroupHeader.
         */
        private val commentsHeaderLambda:
                @Composable LazyItemScope.() -> Unit = {
                commentaryGroupHeader(
                    stringResource(R.string.comments_header_fediverse)
                )
            }

        /**
         * Adds a 48dp vertical gap and no width.
         */
        private val spacerItemLambda:
                @Composable LazyItemScope.() -> Unit = {
                Spacer(Modifier.height(48.dp))
            }

        /**
         * Always passes the literal 0 to commentCount, so this slot shows the same content
         * whatever data the list holds.
         */
        private val dividerLambda:
                @Composable LazyItemScope.() -> Unit = {
                commentCount(0)
            }

        /**
         * The Box fills the width, which lets the Text inside be centred across the whole row
         * instead of sitting at the start.
         */
        private val replyPlaceholderLambda:
                @Composable LazyItemScope.() -> Unit = {
                Box(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Padding is applied before align, so the text and its 32dp top space are
                    // placed together as one centred block.
                    Text(
                        text = stringResource(R.string.type_your_reply_initial),
                        color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
                        style = Typography.TextStyles.captionMediumText,
                        modifier = Modifier
                            .padding(top = 32.dp)
                            .align(Alignment.Center)
                    )
                }
            }

        /**
         * Has no LazyItemScope receiver, so it fits plain composable slots such as icon
         * parameters. Its tint is text_primary, not the reverse colour used by the list items
         * above.
         */
        private val commentIconLambda:
                @Composable () -> Unit = {
                Icon(
                    painter = painterResource(R.drawable.ic_blnc_comment),
                    contentDescription = "",
                    tint = colorResource(com.flipboard.ui.core.R.color.text_primary)
                )
            }

        /**
         * This lambda, areYouSureAlertLambda and areYouSureDialogLambda render the same string but
         * keep separate instances. Each dialog slot therefore has its own identity, and
         * changing one does not change the others.
         */
        private val areYouSureConfirmLambda:
                @Composable () -> Unit = {
                Text(
                    text = stringResource(R.string.are_you_sure),
                )
            }

        /**
         * Like the other dialog texts, this lambda only resolves one string resource into a Text.
         * Changing its resource changes only the slots that use it.
         */
        private val removeCommentAlertLambda:
                @Composable () -> Unit = {
                Text(
                    text = stringResource(R.string.remove_comment_alert_message),
                )
            }

        /**
         * Title text for the toxic-comment confirmation, kept separate from the are-you-sure
         * texts.
         */
        private val toxicCommentTitleLambda:
                @Composable () -> Unit = {
                Text(
                    text = stringResource(R.string.toxic_comment_confirmation_title),
                )
            }

        /**
         * Shows the same string as areYouSureConfirmLambda and areYouSureDialogLambda, but it is a
         * distinct object, so reference equality tells them apart.
         */
        private val areYouSureAlertLambda:
                @Composable () -> Unit = {
                Text(
                    text = stringResource(R.string.are_you_sure),
                )
            }

        /**
         * Message text for the block-user alert.
         */
        private val blockUserAlertLambda:
                @Composable () -> Unit = {
                Text(
                    text = stringResource(R.string.block_user_alert_message),
                )
            }

        /**
         * A third separate are-you-sure instance, so this dialog slot has its own identity.
         */
        private val areYouSureDialogLambda:
                @Composable () -> Unit = {
                Text(
                    text = stringResource(R.string.are_you_sure),
                )
            }

        /**
         * Message text for the report-author alert.
         */
        private val reportAuthorAlertLambda:
                @Composable () -> Unit = {
                Text(
                    text = stringResource(R.string.report_author_alert_message),
                )
            }
    }

    /**
     * Each getter returns the companion's private value. No instance holds any state, so all
     * instances return identical objects.
     */
    val smallSpacerItemLambda
        get() = CommentaryLambdas.smallSpacerItemLambda

    val loadingLambda
        get() = CommentaryLambdas.loadingLambda

    val borderedBoxLambda
        get() = CommentaryLambdas.borderedBoxLambda

    val commentsHeaderLambda
        get() = CommentaryLambdas.commentsHeaderLambda

    val spacerItemLambda
        get() = CommentaryLambdas.spacerItemLambda

    val dividerLambda
        get() = CommentaryLambdas.dividerLambda

    val replyPlaceholderLambda
        get() = CommentaryLambdas.replyPlaceholderLambda

    val commentIconLambda
        get() = CommentaryLambdas.commentIconLambda

    val areYouSureConfirmLambda
        get() = CommentaryLambdas.areYouSureConfirmLambda

    val removeCommentAlertLambda
        get() = CommentaryLambdas.removeCommentAlertLambda

    val toxicCommentTitleLambda
        get() = CommentaryLambdas.toxicCommentTitleLambda

    val areYouSureAlertLambda
        get() = CommentaryLambdas.areYouSureAlertLambda

    val blockUserAlertLambda
        get() = CommentaryLambdas.blockUserAlertLambda

    val areYouSureDialogLambda
        get() = CommentaryLambdas.areYouSureDialogLambda

    /**
     * Last accessor. A new lambda needs both a companion field and a getter like this one before
     * callers can reach it.
     */
    val reportAuthorAlertLambda
        get() = CommentaryLambdas.reportAuthorAlertLambda
}
