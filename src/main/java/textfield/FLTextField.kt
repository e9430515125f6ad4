/*
 * Renders an outlined text input with an optional label and placeholder, and an optional error
 * message stacked beneath it in a column. The caller owns the text: the field shows value and
 * passes each edit back through onValueChange, so the text changes only when the caller updates
 * value. Colors default to the tertiary outlined scheme from FLTextFieldDefaults, whose error
 * entries take effect when isError is true.
 */
package textfield

import androidx.compose.foundation.layout.padding
import androidx.compose.material.OutlinedTextField
import androidx.compose.runtime.Composable
import com.flipboard.ui.core.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldColors
import androidx.compose.ui.res.colorResource
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

//region Text Fields
@Composable
fun FLTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    maxLines: Int = 1,
    isError: Boolean = false,
    errorText: String? = null,
    enabled: Boolean = true,
    colors: TextFieldColors = FLTextFieldDefaults.colorsTertiary,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // The caller's modifier sizes and places the whole column, not the inner field, and the error
    // line stacks top-down under the field, aligned to the start edge.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The label and placeholder slots are always passed as lambdas, which emit nothing when
        // their string is null.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = {
                if (label != null) Text(text = label, style = MaterialTheme.typography.caption)
            },
            colors = colors,
            enabled = enabled,
            singleLine = singleLine,
            maxLines = maxLines,
            isError = isError,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            placeholder = {
                if (placeholder != null) Text(text = placeholder, style = MaterialTheme.typography.caption)
            },
        )
        // The message appears only when isError is true and errorText is non-null; errorText
        // without isError is never shown, and isError alone only switches the field to its error
        // colors.
        if (isError && errorText != null) {
            Text(
                text = errorText,
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.caption,
                color = colorResource(R.color.brand_red),
            )
        }
    }
}
//endregion
