/*
 * Subsection entry that exposes core's target, image and displayName, with subtitle read from
 * core's title.
 */
package app.board

import com.flipboard.data.models.ValidImage

data class BoardSubsectionInfo(
    val core: BoardCore,
    val linkType: SubsectionLinkType
) {
    val target: SubsectionTarget? by core::target
    val image: ValidImage? by core::image
    val displayName: String? by core::displayName
    val subtitle: String? by core::title
}
