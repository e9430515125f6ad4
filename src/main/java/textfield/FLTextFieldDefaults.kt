/*
 * Builds Material TextFieldColors sets from one base color, either as an outlined style with
 * borders or as a style with no background and no indicator lines. Both derive their unfocused and
 * disabled tones by lowering the base color's alpha to ContentAlpha.medium and
 * ContentAlpha.disabled, and both draw their error label and error cursor in brand_red. The three
 * properties choose a base color from resources and have @Composable getters, so they can only be
 * read during composition.
 */
package textfield

import androidx.compose.runtime.Composable
import com.flipboard.ui.core.R
import androidx.compose.ui.graphics.Color
import androidx.compose.material.ContentAlpha
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.ui.res.colorResource

object FLTextFieldDefaults {

    /**
     * Please prefer using [colorsTertiary] or [colorsTertiaryTextField]
     */
    @Composable
    fun getColors(borderColor: Color) = TextFieldDefaults.outlinedTextFieldColors(
        textColor = borderColor,
        cursorColor = borderColor,
        focusedBorderColor = borderColor,
        unfocusedBorderColor = borderColor.copy(alpha = ContentAlpha.medium),
        disabledBorderColor = borderColor.copy(alpha = ContentAlpha.disabled),
        focusedLabelColor = borderColor,
        unfocusedLabelColor = borderColor.copy(alpha = ContentAlpha.medium),
        disabledLabelColor = borderColor.copy(alpha = ContentAlpha.disabled),
        placeholderColor = borderColor,
        disabledPlaceholderColor = borderColor.copy(alpha = ContentAlpha.disabled),
        errorLabelColor = colorResource(R.color.brand_red),
        errorBorderColor = colorResource(R.color.brand_red),
        errorCursorColor = colorResource(R.color.brand_red),
    )

    /**
     * The background and all three indicator lines are transparent, so only the text, cursor,
     * label and placeholder carry the base color; unlike getColors, no error border color is set
     * here, so that entry keeps the library default.
     */
    @Composable
    fun getColorsNoLineDecoration(borderColor: Color) = TextFieldDefaults.textFieldColors(
        textColor = borderColor,
        backgroundColor = Color.Transparent,
        cursorColor = borderColor,
        focusedLabelColor = borderColor,
        unfocusedLabelColor = borderColor.copy(alpha = ContentAlpha.medium),
        disabledLabelColor = borderColor.copy(alpha = ContentAlpha.disabled),
        placeholderColor = borderColor,
        disabledPlaceholderColor = borderColor.copy(alpha = ContentAlpha.disabled),
        errorLabelColor = colorResource(R.color.brand_red),
        errorCursorColor = colorResource(R.color.brand_red),
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
    )

    /**
     * Each getter builds a new colors object on every read instead of caching one.
     */
    val colorsPrimaryTextField: TextFieldColors
        @Composable get() = getColorsNoLineDecoration(colorResource(R.color.text_primary))

    val colorsTertiaryTextField: TextFieldColors
        @Composable get() = getColorsNoLineDecoration(colorResource(R.color.text_tertiary))

    /**
     * This outlined tertiary scheme is the default colors argument of FLTextField.
     */
    val colorsTertiary: TextFieldColors
        @Composable get() = getColors(colorResource(R.color.text_tertiary))
}
