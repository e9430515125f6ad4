package app.feed.data

/**
 * A post that comes with similar items (the related-stories variant of [ValidItem]).
 */
class SimilarPostItem<T>(
    core: FeedItemCore<T>,
    author: AuthorCore,
    postCore: PostItemCore<T>,
    sourceUrl: String,
    openUrl: String,
) : ValidItem<T>(core, sourceUrl, openUrl, author, postCore)
