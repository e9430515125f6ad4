/*
 * One pickable source; only its selection flag can change after creation.
 */
package sourcepicker

import flipboard.model.Image

class SourceItem(
    val remoteId: String,
    val title: String,
    val subtitle: String?,
    val image: Image?,
    val isRounded: Boolean,
    var isSelected: Boolean = false
)
