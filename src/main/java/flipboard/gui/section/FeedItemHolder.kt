/*
 * Wraps a single FeedItem in a read-only property, with no behavior.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

class FeedItemHolder constructor(val item: FeedItem)
