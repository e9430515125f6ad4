/*
 * Casts each element to FeedItem and reads its source URL.
 */
package flipboard.service;

import flipboard.model.FeedItem;

import java.util.function.Function;

/**
 * Maps a feed item to its source URL (null when it has none), for the neighboring URLs of an ad.
 */
public final class SourceUrlMapper implements Function<Object, String> {
    @Override
    public String apply(Object item) {
        // Any object that isn't a FeedItem makes this cast throw.
        return ((FeedItem) item).getSourceURL();
    }
}
