/*
 * Composable building blocks for the host-name step of linking an account: a logo header, an
 * optional help button, and the screen that reads the name and reports it. The screen keeps only
 * the typed text itself. Loading and error state arrive in InstanceSelectorUiState, and every user
 * action leaves through the onServerNameEntered and onDismissError callbacks, so the caller drives
 * the flow.
 */
package app.meldetor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import button.flButton
import flipboard.core.R

/*
 * The screens that connect a Fediverse account (Mastodon, Pixelfed): they are drawn on the dark
 * Mastodon purple, with the service's logo on top.
 */

/** The colours of the buttons of these screens: the service's orange with white text. */
@Composable
fun buttonColors(): ButtonColors = ButtonDefaults.buttonColors(
    backgroundColor = colorResource(R.color.mastodon_orange),
    contentColor = Color.White,
)

/** The service's logo over a "beta" mark, at the top of each step. */
@Composable
fun serviceBetaHeader(logo: ImageVector, logoTint: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // contentDescription is null, so accessibility services skip the logo as decoration; the
        // BETA text below is still read.
        Icon(
            imageVector = logo,
            contentDescription = null,
            tint = logoTint,
            modifier = Modifier.size(72.dp),
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "BETA",
            color = logoTint,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )
    }
}

/** A help button in the top end corner of the screen it is placed in (inside a Box). */
@Composable
fun helpButton(onClick: () -> Unit) {
    // The Box fills its whole parent and pins the icon to the top end with an 8 dp inset, so it
    // must be drawn over the screen content, not inside a row or column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        IconButton(onClick = onClick) {
            // Unlike the logo, this icon has a description, so screen readers announce it as Help.
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = "Help",
                tint = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
            )
        }
    }
}

/**
 * Asks for the host name of the user's instance. [onServerNameEntered] gets the trimmed name once
 * the user confirms; while [uiState] is loading a spinner replaces the button, and an error in it
 * is shown in a dialog that [onDismissError] closes.
 */
@Composable
fun instanceSelectorScreen(
    uiState: InstanceSelectorUiState,
    logo: ImageVector,
    logoTint: Color,
    textPlaceholder: String,
    helpText: String?,
    onServerNameEntered: (String) -> Unit,
    onDismissError: () -> Unit,
) {
    // remember keeps the text across recompositions; it starts empty again whenever the screen
    // enters composition anew.
    var serverName by remember { mutableStateOf("") }
    val textColor = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)
    // The keyboard's Go action and the Continue button both call this, so neither can send a blank
    // name, or a second one while loading; "  example.org " is sent as "example.org".
    val submit = {
        val name = serverName.trim()
        if (name.isNotEmpty() && !uiState.isLoading) {
            onServerNameEntered(name)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.mastodon_purple_very_dark))
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        serviceBetaHeader(logo, logoTint)
        Spacer(modifier = Modifier.height(32.dp))
        Text(
            text = "What is the name of your server?",
            color = textColor,
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(0.9f),
        )
        // Both the spacer and the text are left out when there is no help text, so the gap above
        // the field stays 24 dp.
        if (helpText != null) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = helpText, color = textColor, textAlign = TextAlign.Center)
        }
        Spacer(modifier = Modifier.height(24.dp))
        // The field is disabled while loading so the name can't change under a running check; the
        // Uri keyboard and Go action suit host names.
        OutlinedTextField(
            value = serverName,
            onValueChange = { serverName = it },
            placeholder = { Text(textPlaceholder) },
            singleLine = true,
            enabled = !uiState.isLoading,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { submit() }),
            colors = TextFieldDefaults.outlinedTextFieldColors(
                textColor = textColor,
                focusedBorderColor = logoTint,
                cursorColor = logoTint,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(24.dp))
        // While loading, the spinner takes the button's place, so the button's enabled state only
        // matters when the screen is idle.
        if (uiState.isLoading) {
            CircularProgressIndicator(color = logoTint)
        } else {
            Row {
                // The button is enabled only for non-blank text, so a field holding only spaces
                // leaves it disabled, matching the trimmed check in submit.
                flButton(
                    "Continue",
                    onClick = submit,
                    enabled = serverName.isNotBlank(),
                    colors = buttonColors(),
                    shape = RoundedCornerShape(8.dp),
                )
            }
        }
    }
    // The dialog sits outside the Column but is shown in its own window, so its position in the
    // code doesn't affect layout. It stays up until the caller clears the error.
    if (uiState.error != ServiceErrorKind.NONE) {
        AlertDialog(
            onDismissRequest = onDismissError,
            title = { Text("Could not connect") },
            text = { Text(errorText(uiState)) },
            confirmButton = {
                TextButton(onClick = onDismissError) { Text("OK") }
            },
        )
    }
}

/**
 * Server text wins for unknown-instance and unknown errors when present; connection failures
 * always use the fixed message.
 */
private fun errorText(uiState: InstanceSelectorUiState): String = when (uiState.error) {
    ServiceErrorKind.NO_INSTANCE ->
        uiState.errorMessageFromServer ?: "No server answers at that name. Check the spelling and try again."
    ServiceErrorKind.CONNECTION -> "The server could not be reached. Check your connection and try again."
    ServiceErrorKind.UNKNOWN -> uiState.errorMessageFromServer ?: "Something went wrong. Please try again."
    // This text is never shown, since the dialog only appears for other kinds. The when has no
    // else, so a new error kind won't compile until it gets text here.
    ServiceErrorKind.NONE -> ""
}
