package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A search answered in one response (nostream): the categories found, each with its items.
 */
public class SearchResultStream extends FlipboardBaseResponse {
    /**
     * Null when the server sent no categories.
     */
    public List<SearchResultCategory> stream;
}
