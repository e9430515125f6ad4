/*
 * Text composables: a collapsible text that cuts itself to a line limit and adds a styled "show
 * more" or "show less" suffix, an HTML renderer built on a platform TextView, and an Int extension
 * that turns dp into sp. The AnnotatedString ExpandableText works in two passes: a collapsed
 * layout reports overflow and the last visible offset through onTextLayout, and that state
 * recomposes the text trimmed to make room for the suffix. Taps are mapped to character offsets
 * through the most recent layout result.
 */
package app.typography

import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.widget.TextView
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import kotlin.math.max
import kotlin.math.min

/**
 * Passes every parameter on explicitly, so the defaults of the AnnotatedString overload never
 * apply when called through here.
 */
@Composable
fun ExpandableText(
    text: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    textColor: Color = textStyle.color,
    fontSize: TextUnit = textStyle.fontSize,
    maxHeight: Dp? = null,
    collapsedMaxLines: Int = 1,
    lineHeight: TextUnit = TextUnit.Unspecified,
    showMoreText: String,
    showMoreStyle: SpanStyle = SpanStyle(
        color = textColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = AppTypography.fontFamily,
        baselineShift = BaselineShift(0.1f)
    ),
    showLessText: String,
    showLessStyle: SpanStyle = showMoreStyle,
    expandOnOverflow: Boolean = false,
    onClick: ((Int) -> Unit)? = null,
    onShowMoreClick: (() -> Unit)? = null
) {
    ExpandableText(
        annotatedString = AnnotatedString(text),
        modifier = modifier,
        textStyle = textStyle,
        textColor = textColor,
        fontSize = fontSize,
        maxHeight = maxHeight,
        collapsedMaxLines = collapsedMaxLines,
        lineHeight = lineHeight,
        showMoreText = showMoreText,
        showMoreStyle = showMoreStyle,
        showLessText = showLessText,
        showLessStyle = showLessStyle,
        expandOnOverflow = expandOnOverflow,
        onClick = onClick,
        onShowMoreClick = onShowMoreClick
    )
}

@Composable
fun ExpandableText(
    annotatedString: AnnotatedString,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    textColor: Color = textStyle.color,
    fontSize: TextUnit = textStyle.fontSize,
    maxHeight: Dp? = null,
    collapsedMaxLines: Int = 1,
    lineHeight: TextUnit = TextUnit.Unspecified,
    showMoreText: String,
    showMoreStyle: SpanStyle = SpanStyle(
        color = textColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = AppTypography.fontFamily,
        baselineShift = BaselineShift(0.1f)
    ),
    showLessText: String,
    showLessStyle: SpanStyle = showMoreStyle,
    expandOnOverflow: Boolean = false,
    onClick: ((Int) -> Unit)? = null,
    onShowMoreClick: (() -> Unit)? = null
) {
    // The whole suffix length is later cut from the visible text so the suffix fits where those
    // characters were; with showMoreText "more" the suffix is 9 characters.
    val showMoreSuffix = "  ..." + showMoreText
    val showLessSuffix = "  " + showLessText

    // Length of the collapsed text shown before the "show more" suffix
    var truncatedTextLength by remember { mutableStateOf(0) }
    // Limits expandOnOverflow to one automatic expansion, so a later user collapse stays
    // collapsed.
    var hasAutoExpanded by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(false) }
    // Only ever set to true, so once overflow is seen the suffix logic stays on for this
    // remembered state.
    var hasOverflow by remember { mutableStateOf(false) }
    // End offset of the last visible line from a collapsed layout that overflowed.
    var visibleEndIndex by remember { mutableStateOf(0) }
    var currentMaxLines by remember { mutableStateOf(collapsedMaxLines) }
    // Read by the tap handler to turn a touch position into a character offset.
    var lastTextLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }

    // Derive the collapsed line count from the available height
    maxHeight?.takeIf { lineHeight != TextUnit.Unspecified }?.let {
        // lineHeight is converted with the current density; it must be a unit that converts to
        // pixels here.
        val lineHeightPx = with(LocalDensity.current) { lineHeight.toPx() }
        val maxHeightPx = with(LocalDensity.current) { it.toPx() }
        // Lines that fit in maxHeight, capped at collapsedMaxLines and never below 1. Example:
        // 40dp height at density 1 with 18px line height gives 2 lines, limited to collapsedMaxLines.
        currentMaxLines = max(min((maxHeightPx / lineHeightPx).toInt(), collapsedMaxLines), 1)
    }

    // animateContentSize animates the height change on expand and collapse. pointerInput restarts
    // the detector only when onClick changes, while the state read through delegates is current on
    // each tap.
    val textModifier = modifier
        .fillMaxWidth()
        .animateContentSize()
        .pointerInput(onClick) {
            detectTapGestures(onTap = { position ->
                lastTextLayoutResult?.let { layoutResult ->
                    val offset = layoutResult.getOffsetForPosition(position)
                    // Taps on text without overflow, or before the cut point, go to onClick with
                    // the character offset; taps on the suffix, or after it, open more or toggle
                    // expansion.
                    if (!hasOverflow || offset < truncatedTextLength) {
                        onClick?.invoke(offset)
                    } else if (onShowMoreClick != null) {
                        onShowMoreClick()
                    } else {
                        expanded = !expanded
                    }
                }
            })
        }

    // Rebuilt on each recomposition. For example, with visibleEndIndex 50 and a 9-character suffix
    // the text is cut to 41 characters, then trailing spaces and dots are dropped so the suffix's
    // "..." is not doubled.
    val displayedText = buildAnnotatedString {
        if (hasOverflow) {
            if (!expanded) {
                // min keeps the cut inside the text if it became shorter than the recorded index.
                // dropLast on a shorter string yields an empty string.
                val truncatedText = annotatedString.subSequence(0, min(visibleEndIndex, annotatedString.length)).toString()
                    .dropLast(showMoreSuffix.length)
                    .dropLastWhile { Character.isWhitespace(it) || it == '.' }
                // Written during composition; the tap handler uses it as the boundary between the
                // text and the suffix.
                truncatedTextLength = truncatedText.length
                // The plain string only measures the cut. Slicing the AnnotatedString keeps its
                // span styles.
                append(annotatedString.subSequence(0, truncatedText.length))
                withStyle(showMoreStyle) {
                    append(showMoreSuffix)
                }
            } else {
                // When expanded, the full text and the show-less suffix are shown with no line
                // limit.
                append(annotatedString)
                withStyle(showLessStyle) {
                    append(showLessSuffix)
                }
            }
        } else {
            append(annotatedString)
        }
    }

    Text(
        text = displayedText,
        modifier = textModifier,
        color = textColor,
        fontSize = fontSize,
        lineHeight = lineHeight,
        maxLines = if (expanded) Int.MAX_VALUE else currentMaxLines,
        onTextLayout = { textLayoutResult ->
            lastTextLayoutResult = textLayoutResult
            if (!expanded && textLayoutResult.hasVisualOverflow) {
                // Overflow is measured only while collapsed. If the trimmed text plus suffix still
                // overflows, this runs again and the next build trims further.
                hasOverflow = true
                // getLineEnd of the last laid-out line gives the offset just past the last visible
                // character.
                visibleEndIndex = textLayoutResult.getLineEnd(textLayoutResult.lineCount - 1)
                if (expandOnOverflow && !hasAutoExpanded) {
                    hasAutoExpanded = true
                    // Recomposes with maxLines unlimited, and the show-less suffix appears.
                    expanded = true
                }
            }
        },
        style = textStyle
    )
}

/**
 * textAlign is a Gravity flag combination applied to the TextView. The link movement method is set
 * only in the factory because it persists on the view, which makes links in the HTML clickable.
 */
@Composable
fun HtmlText(
    htmlString: String,
    textAlign: Int = Gravity.TOP or Gravity.START,
    textColor: Color = Color.Black
) {
    // The HTML is parsed again on every update, so a later htmlString is shown.
    AndroidView(
        factory = { context ->
            val view = TextView(context)
            view.text = HtmlCompat.fromHtml(htmlString, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
            view.gravity = textAlign
            view.setTextColor(textColor.toArgb())
            view.movementMethod = LinkMovementMethod.getInstance()
            view
        },
        update = { view ->
            view.text = HtmlCompat.fromHtml(htmlString, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
            view.gravity = textAlign
            view.setTextColor(textColor.toArgb())
        }
    )
}

/**
 * Gives an sp value that renders at this many dp whatever the font scale: with fontScale 1.5,
 * 16.textDp is about 10.67sp, which displays as 16dp.
 */
val Int.textDp: TextUnit
    @Composable get() = with(LocalDensity.current) { this@textDp.dp.toSp() }
