package app.board

/** A link the server shortened for sharing (a board, section or item), already normalized. */
data class ShortenUrlResult(val url: String)
