package app.board

/** The short link the server made for an item, URL or section. */
data class ShortenUrlResult(val url: String)
