/*
 * Three Material buttons that share the ButtonText label, so their text has the same weight, a
 * single line and the same padding. Colours are read from the app's resources during composition,
 * so they follow the resource values of the current configuration, such as a night theme. The
 * filled and outlined buttons default to 4 dp corners.
 */
package button

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import flipboard.core.R

/*
 * The app's three text buttons: a filled one for the main action, an outlined one for the
 * secondary action beside it, and a bare text one for the least pressing choice.
 */

/** The filled button of a main action: white text on the brand colour unless [colors] says else. */
@Composable
fun flButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(R.color.brand_red),
        contentColor = Color.White,
    ),
    shape: Shape = RoundedCornerShape(4.dp),
) {
    // A null elevation removes the Material shadow, so the button stays flat both at rest and when
    // pressed.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = colors,
        elevation = null,
    ) {
        // The label's colour comes from the button's content colour, since ButtonText sets none of
        // its own.
        ButtonText(text)
    }
}

/** An outlined button in the primary text colour, for the secondary action beside a [flButton]. */
@Composable
fun flOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(4.dp),
) {
    // One colour serves both the border and the text, so the outline matches the label.
    val textColor = colorResource(R.color.text_primary)
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        border = BorderStroke(1.dp, textColor),
        colors = ButtonDefaults.outlinedButtonColors(
            backgroundColor = Color.Transparent,
            contentColor = textColor,
        ),
    ) {
        ButtonText(text)
    }
}

/** A button that is only its text, in the primary text colour. */
@Composable
fun flTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Only the content colour is set; the background stays transparent, as Material text buttons
    // have none.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.text_primary)),
    ) {
        ButtonText(text)
    }
}

@Composable
private fun ButtonText(text: String) {
    // maxLines 1 cuts a longer label to one line, and the 4 dp side padding adds to the button's
    // own padding.
    Text(
        text = text,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}
