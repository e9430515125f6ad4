/*
 * An "activity" feed item that points at another item and takes its Authored fields from the
 * author.
 */
package app.feed.data

class ActivityItem<T>(
    core: FeedItemCore<T>,
    val author: AuthorCore,
    val refersTo: FeedItem2<T>,
) : FeedItem2<T>(type = "activity", core = core),
    Authored by author
