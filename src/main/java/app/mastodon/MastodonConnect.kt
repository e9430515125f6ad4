/*
 * Builds the Compose screens for connecting a Mastodon account as a small three-step flow.
 * MastodonConnectUi keeps the current step in remembered state, starting at the account question,
 * and crossfades to whichever screen that step selects. "Yep!" leads to the instance entry screen
 * and "Nope." to the sign-up screen. Host names typed on the instance screen go to the view
 * model's verifyHost together with the login callback, while the request-account, learn-more and
 * help actions go straight to caller callbacks. Back steps return to the account question first
 * and only then pass to the caller.
 */
package app.mastodon

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.meldetor.ui.InstanceSelectorViewModel
import app.meldetor.ui.buttonColors
import app.meldetor.ui.helpButton
import app.meldetor.ui.instanceSelectorScreen
import app.meldetor.ui.serviceBetaHeader
import app.typography.Typography
import button.flButton
import flipboard.core.R

/**
 * First step of the flow, asking whether the user already has an account; it only reports the
 * choice through its three callbacks, and the caller decides which screen follows.
 */
@Composable
private fun AccountConfirmationScreen(
    onYepClicked: () -> Unit,
    onNopeClicked: () -> Unit,
    onLearnMoreClicked: () -> Unit
) {
    // Background comes before padding so the dark colour fills the whole screen while the content
    // is inset by 32dp on every side; with 32dp padding on a 400dp-wide screen the content area is
    // 336dp wide.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.mastodon_purple_very_dark))
            .padding(32.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        serviceBetaHeader(
            ImageVector.vectorResource(id = R.drawable.logo_mastodon),
            colorResource(id = R.color.mastodon_orange)
        )
        Spacer(modifier = Modifier.weight(0.1f))
        Text(
            text = "Do you already have a Mastodon account?",
            modifier = Modifier.fillMaxWidth(0.75f),
            color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = Typography.CaptionStyles.tightCaptionText
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The two answers sit side by side, centred as a pair, with 32dp between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            flButton(
                "Nope.",
                onClick = onNopeClicked,
                colors = buttonColors(),
                shape = RoundedCornerShape(8.dp)
            )
            Spacer(modifier = Modifier.width(32.dp))
            flButton(
                "Yep!",
                onClick = onYepClicked,
                colors = buttonColors(),
                shape = RoundedCornerShape(8.dp)
            )
        }
        Spacer(modifier = Modifier.weight(1.0f))
        FediverseLearnMore(onClick = onLearnMoreClicked)
    }
}

/**
 * Emits the logo box, a spacer and the caption with no container of its own, so they stack in the
 * caller's Column and take its centring.
 */
@Composable
private fun FediverseLearnMore(onClick: () -> Unit) {
    // Only the logo box takes clicks; the caption text below it does not call onClick.
    Box(
        modifier = Modifier.fillMaxWidth(0.8f).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo_fediverse),
            contentDescription = "",
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
        )
    }
    Spacer(modifier = Modifier.height(16.dp))
    Text(
        text = "Learn more about Newsreader, Mastodon, and the Fediverse",
        modifier = Modifier.fillMaxWidth(0.75f),
        color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
        textAlign = TextAlign.Center,
        style = Typography.CaptionStyles.tightCaptionText
    )
}

/**
 * Entry point of the flow; callers supply the view model used on the instance step and callbacks
 * for every action that leaves this composable.
 */
@Composable
fun MastodonConnectUi(
    viewModel: InstanceSelectorViewModel,
    username: String?,
    onShowMastodonLogin: (String) -> Unit,
    onShowMastodonRequestAccount: () -> Unit,
    onShowFediverseInfo: () -> Unit,
    onHelpClicked: () -> Unit,
    handleBackPress: () -> Unit
) {
    // Held with remember only, so the step survives recomposition but starts again at
    // ACCOUNT_CONFIRMATION when this composable re-enters composition.
    var screenState by remember { mutableStateOf(MastodonScreen.ACCOUNT_CONFIRMATION) }
    // The lambda branches on its own screen parameter rather than on screenState, so that during
    // the fade the outgoing screen keeps drawing its old content.
    Crossfade(targetState = screenState) { screen ->
        when (screen) {
            // Yep and Nope only change the local step; the learn-more link is the one action here
            // that leaves the flow.
            MastodonScreen.ACCOUNT_CONFIRMATION -> AccountConfirmationScreen(
                onYepClicked = { screenState = MastodonScreen.ENTER_INSTANCE },
                onNopeClicked = { screenState = MastodonScreen.SIGN_UP_INFORMATION },
                onLearnMoreClicked = onShowFediverseInfo
            )
            MastodonScreen.SIGN_UP_INFORMATION -> SignUpInformationScreen(
                username = username,
                onRequestAccountClicked = onShowMastodonRequestAccount
            )
            MastodonScreen.ENTER_INSTANCE -> {
                // The UI state is read from the view model on each recomposition of this branch,
                // so changes it publishes show up here.
                instanceSelectorScreen(
                    uiState = viewModel.getUiState(),
                    logo = ImageVector.vectorResource(id = R.drawable.logo_mastodon),
                    logoTint = colorResource(id = R.color.mastodon_orange),
                    textPlaceholder = "e.g. newsreader.example",
                    null,
                    onServerNameEntered = { hostName ->
                        viewModel.verifyHost("mastodon", hostName, onShowMastodonLogin)
                    },
                    onDismissError = { viewModel.clearError() }
                )
            }
        }
    }
    // Emitted after the Crossfade so it is not part of any step and stays present whichever screen
    // is showing.
    helpButton(onClick = onHelpClicked)
    // Back returns to the first step before leaving the flow.
    BackHandler {
        // From ENTER_INSTANCE, one back press lands on ACCOUNT_CONFIRMATION; a second back press
        // there calls handleBackPress.
        if (screenState != MastodonScreen.ACCOUNT_CONFIRMATION) {
            // setLoading(false) is called before the step is reset.
            viewModel.setLoading(false)
            screenState = MastodonScreen.ACCOUNT_CONFIRMATION
        } else {
            handleBackPress()
        }
    }
}

/**
 * Shown after "Nope."; it only forwards the request-account click and has no way to return other
 * than the back handler.
 */
@Composable
private fun SignUpInformationScreen(
    username: String?,
    onRequestAccountClicked: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.mastodon_purple_very_dark))
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        serviceBetaHeader(
            ImageVector.vectorResource(id = R.drawable.logo_mastodon),
            colorResource(id = R.color.mastodon_orange)
        )
        // This column does not scroll, so its free height is shared 0.1 to 1.0 by the two weighted
        // spacers; with 1100dp free, 100dp go above the prompt and 1000dp below the button.
        Spacer(modifier = Modifier.weight(0.1f))
        Text(
            text = "To use this beta feature, you need a Mastodon Account",
            modifier = Modifier.fillMaxWidth(0.9f),
            color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = Typography.CaptionStyles.tightCaptionText
        )
        Spacer(modifier = Modifier.height(16.dp))
        // With a null username the handle line is left out and the fixed 16dp spacers sit directly
        // next to each other.
        if (username != null) {
            Text(
                text = buildAnnotatedString {
                    withStyle(
                        style = SpanStyle(
                            color = colorResource(
                                id = com.flipboard.ui.core.R.color.text_primary_reverse
                            )
                        )
                    ) {
                        append("Your Newsreader username is ")
                    }
                    withStyle(
                        style = SpanStyle(
                            color = colorResource(id = R.color.mastodon_purple_light)
                        )
                    ) {
                        // The handle gets its own light purple span, so a username of "reader"
                        // shows as "Your Newsreader username is @reader" with only "@reader"
                        // coloured.
                        append("@$username")
                    }
                },
                modifier = Modifier.fillMaxWidth(0.9f),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                style = Typography.CaptionStyles.tightCaptionText
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        flButton(
            "Request Account",
            onClick = onRequestAccountClicked,
            colors = buttonColors(),
            shape = RoundedCornerShape(8.dp)
        )
        Spacer(modifier = Modifier.weight(1.0f))
    }
}
