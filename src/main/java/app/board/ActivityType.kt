/*
 * Kinds of activity an ActivityInfoCore can record, such as like.
 */
package app.board

enum class ActivityType {
    like, comment, share, facepile
}
