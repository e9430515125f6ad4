/*
 * Defines the shared Compose text styles as two font families built from bundled font resources,
 * plus immutable TextStyle values grouped by role into nested objects. Each style names one of the
 * two families and a weight, and Compose resolves that weight to a registered font file when text
 * is drawn. The objects hold no mutable state and need no call order: each object's values are
 * built when it is first accessed, and a nested object reading a family first initializes the
 * outer object.
 */
package app.typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.flipboard.ui.core.AppResources

/**
 * Holder for the families and style groups, so callers reach them through this object, for example
 * Typography.TextStyles.bodyText.
 */
object Typography {
// Define font families
val flipboardFamily = FontFamily(
    Font(AppResources.font.fakt_flipboard_normal, weight = FontWeight.Normal),
    Font(AppResources.font.fakt_flipboard_con_bold, weight = FontWeight.Bold),
    Font(AppResources.font.fakt_flipboard_con_black, weight = FontWeight.Black),
    Font(AppResources.font.fakt_flipboard_light, weight = FontWeight.Light),
    Font(AppResources.font.fakt_flipboard_medium, weight = FontWeight.Medium),
    Font(AppResources.font.fakt_flipboard_semi_bold, weight = FontWeight.SemiBold),
    Font(AppResources.font.fakt_flipboard_semi_condensed_medium, weight = FontWeight.W500),
)

/**
 * Serif family registering only Medium and SemiBold. Every style below that uses it asks for one
 * of those two weights, so each request matches a registered font exactly.
 */
val tiemposFamily = FontFamily(
    Font(AppResources.font.tiempos_text_medium, weight = FontWeight.Medium),
    Font(AppResources.font.tiempos_text_semibold, weight = FontWeight.SemiBold),
)

// Text Styles - Core text hierarchy
object TextStyles {
    // Letter spacing in em scales with font size: -0.1em at 16sp comes to -1.6sp between glyphs.
    val captionMediumText = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = (-0.1).em,
    )

    // Same size, line height and spacing as the style above. Only the weight differs (Medium
    // instead of Normal).
    val captionLightText = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = (-0.1).em,
    )

    val captionText = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = (-0.1).em,
    )

    // No letterSpacing is set, so the TextStyle default applies and glyphs keep their natural
    // spacing.
    val bodyText = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )


    // Weight Light resolves to the font registered with FontWeight.Light in the family.
    val bodyBoldText = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Light,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )

    val bodySemiboldText = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )

    val mediumText = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 13.sp,
        lineHeight = 16.sp,
    )

    val smallText = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )

    val tinyText = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 10.sp,
        lineHeight = 12.sp,
    )
}

// Button Styles
object ButtonStyles {
    /**
     * SemiBold at 12sp with a 16sp line height. This is the same size and weight as overlineText,
     * without the wide tracking.
     */
    val primaryButton = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )

    /**
     * Private, so it can be read only inside ButtonStyles.
     */
    private val smallButton = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = (-0.1).em,
    )
}

// Caption Styles
object CaptionStyles {
    /**
     * Its values match captionText exactly.
     */
    val tightCaptionText = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = (-0.1).em,
    )
}

// Headline Styles
object HeadlineStyles {
    /**
     * Headline sizes step 24, 28 and 30sp, all at Black weight. The two larger sizes share a 32sp
     * line height.
     */
    val headlineSmall = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Black,
        fontSize = 24.sp,
        lineHeight = 28.sp,
    )

    private val headlineMedium = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Black,
        fontSize = 28.sp,
        lineHeight = 32.sp,
    )

    val headlineLarge = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Black,
        fontSize = 30.sp,
        lineHeight = 32.sp,
    )
}

// Subheading Styles
object SubheadingStyles {
    /**
     * At -0.3em a 14sp font tightens by 4.2sp per glyph gap. In subheading16 the same em value
     * gives 4.8sp.
     */
    val subheading14 = TextStyle(
        fontFamily = tiemposFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        letterSpacing = (-0.3).em,
    )

    val subheading16 = TextStyle(
        fontFamily = tiemposFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 20.sp,
        letterSpacing = (-0.3).em,
    )

    /**
     * Private, so reachable only inside SubheadingStyles. It uses the sans family at Black weight
     * while keeping the -0.3em tracking of the serif subheadings.
     */
    private val subheading18 = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Black,
        fontSize = 18.sp,
        lineHeight = 24.sp,
        letterSpacing = (-0.3).em,
    )

    private val subheading24 = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Black,
        fontSize = 24.sp,
        lineHeight = 28.sp,
        letterSpacing = (-0.3).em,
    )

    private val subheadingSerifSmall = TextStyle(
        fontFamily = tiemposFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 20.sp,
        letterSpacing = (-0.3).em,
    )

    val subheadingSerifLarge = TextStyle(
        fontFamily = tiemposFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp,
        lineHeight = 28.sp,
        letterSpacing = (-0.3).em,
    )
}

// Body Styles
object BodyStyles {
    /**
     * Body sizes 14, 16, 22 and 28sp all use Black weight and rely on the default letter spacing.
     */
    val bodySmall = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Black,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )

    val bodyMedium = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Black,
        fontSize = 16.sp,
        lineHeight = 20.sp,
    )

    val bodyLarge = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Black,
        fontSize = 22.sp,
        lineHeight = 24.sp,
    )

    /**
     * The Normal style matches how every font in the family is registered, since none declares an
     * italic style.
     */
    val bodyItalic = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Black,
        fontStyle = FontStyle.Normal,
        fontSize = 24.sp,
        lineHeight = 28.sp,
    )

    private val bodyXLarge = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Black,
        fontSize = 28.sp,
        lineHeight = 32.sp,
    )
}

// Overline Styles
object OverlineStyles {
    /**
     * Positive tracking: 0.4em at 12sp adds 4.8sp between glyphs.
     */
    val overlineText = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
        lineHeight = 14.sp,
        letterSpacing = (0.4).em,
    )
}

// Display Styles
object DisplayStyles {
    /**
     * The display sans sizes (10, 12 and 14sp) are private and set no lineHeight, so the TextStyle
     * default line height applies.
     */
    private val displayXSmall = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 10.sp,
    )

    private val displaySmall = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
    )

    private val displayBase = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
    )

    /**
     * TextUnit(22f, TextUnitType.Sp) is the same value as 22.sp.
     */
    val displayMedium = TextStyle(
        fontFamily = tiemposFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = TextUnit(22f, TextUnitType.Sp),
    )

    val displayLarge = TextStyle(
        fontFamily = tiemposFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 20.sp,
        lineHeight = TextUnit(32f, TextUnitType.Sp),
    )

    /**
     * The line height is 1.5 times the font size: 32sp × 1.5 = 48sp.
     */
    val displayXLarge = TextStyle(
        fontFamily = tiemposFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 32.sp,
        lineHeight = TextUnit(48f, TextUnitType.Sp),
    )
}

// Label Styles
object LabelStyles {
    /**
     * Label sizes use SemiBold with -0.1em tracking. At 12sp that is -1.2sp per glyph gap.
     */
    val labelBold = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = (-0.1).em,
    )

    /**
     * Positive tracking at 13sp comes to 5.2sp between glyphs. It is the only label style at Bold
     * weight.
     */
    val labelCompact = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
        lineHeight = 12.sp,
        letterSpacing = (0.4).em,
    )

    val labelMedium = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 16.sp,
        letterSpacing = (-0.1).em,
    )

    /**
     * Its size, line height and tracking match the caption styles. Only the weight differs
     * (SemiBold).
     */
    val labelSmall = TextStyle(
        fontFamily = flipboardFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = (-0.1).em,
    )
}
}
