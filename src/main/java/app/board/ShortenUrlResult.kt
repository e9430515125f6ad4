package app.board

/** A link shortened by the app's server; [originId] is the short link to share. */
data class ShortenUrlResult(val originId: String)
