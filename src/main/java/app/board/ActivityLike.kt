package app.board

/** A like on an item. */
data class ActivityLike(val core: ActivityInfoCore) : ActivityInfo by core
