package flipboard.model.flapresponse;

import flipboard.model.SearchResultCategory;

/**
 * One object of a streamed search by type: a category with the items found in it.
 */
public class SectionSearchResponse extends SearchResultCategory {
}
