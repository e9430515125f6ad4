package flipboard.gui.search

/**
 * This item is given view type 7.
 */
class SuggestionListItem(val title: String) : SearchListItem(7)
