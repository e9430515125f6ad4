/*
 * Kinds of social action, one per ActionState in SocialActionStates.
 */
package flipboard.gui.section

enum class ActionType {
    LIKE,
    COMMENT,
    FLIP,
    SHARE,
    EXTERNAL_REPOST,
    MASTODON_BOOST
}
