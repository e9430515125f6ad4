/*
 * A link item that carries only the core and its two URLs, under the synthetic type
 * "synthetic-client-unknown-item-type".
 */
package app.feed.data

class UnknownItem<T>(
    core: FeedItemCore<T>,
    sourceUrl: String,
    openUrl: String,
) : LinkItem<T>(
    displayType = "synthetic-client-unknown-item-type",
    core = core,
    sourceUrl = sourceUrl,
    openUrl = openUrl,
)
