package app.ui.textfield

import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

/** The colours of the app's text fields. */
object AppTextFieldDefaults {

    /**
     * A field that sits on the screen's own background: no fill and no underline, text and cursor
     * in the primary text colour, the placeholder in the tertiary one.
     */
    @Composable
    fun colorsTertiaryTextField(): TextFieldColors = TextFieldDefaults.textFieldColors(
        textColor = colorResource(R.color.text_primary),
        backgroundColor = Color.Transparent,
        cursorColor = colorResource(R.color.text_primary),
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        placeholderColor = colorResource(R.color.text_tertiary),
    )
}
