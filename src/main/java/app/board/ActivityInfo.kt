package app.board

/**
 * A like, comment or share on an item; [ActivityInfoCore] holds what every one of them carries
 * (its kind, the platform and the author it came from, when it was made).
 */
interface ActivityInfo
