package app.board

/** A share (flip) of an item. */
data class ActivityShare(val core: ActivityInfoCore) : ActivityInfo by core
