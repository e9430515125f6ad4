package app.board

/** The feed that a board subsection opens: its remote id, feed type and service. */
data class SubsectionTarget(
    val remoteId: String,
    val feedType: String?,
    val service: String?,
)
