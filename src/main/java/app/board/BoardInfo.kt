/*
 * Board details whose description, username and title are read from core on each access; username
 * comes from core's displayName.
 */
package app.board

data class BoardInfo(
    val core: BoardCore,
    val boardId: String,
    val version: Int,
    val ranking: BoardRanking2,
    val subsections: List<BoardSubsectionInfo>,
    val filter: BoardFilter?,
) {
    val description: String? by core::description
    val username: String? by core::displayName
    val title: String? by core::title
}
