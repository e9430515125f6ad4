package app.typography

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** A text size of [size] sp, for the `fontSize` of Compose text. */
fun fontSizeSp(size: Int): TextUnit = size.sp
