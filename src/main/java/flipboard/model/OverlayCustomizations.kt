/*
 * Holds overlay settings: insets, alignments, font, image bounds, text, a click-out URL and a
 * target multipage index.
 */
package flipboard.model

import flipboard.json.JsonObject2

/**
 * The numeric fields have no defaults, so every one must be supplied.
 */
class OverlayCustomizations(
    val imageMaxHeight: Float,
    val bottomInset: Float,
    val verticalAlignment: String?,
    val rightInset: Float,
    val fontWeight: String?,
    val fontType: String?,
    val topInset: Float,
    val image: Image?,
    val horizontalAlignment: String?,
    val leftInset: Float,
    val fontSize: Int,
    val lineHeightMultiple: Int,
    val imageMaxWidth: Float,
    val text: String?,
    val clickOutURL: String?,
    val targetMultipageIndex: Int
) : JsonObject2()
