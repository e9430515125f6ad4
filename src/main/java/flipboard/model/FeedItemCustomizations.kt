/*
 * Title, text, render hints and franchise hints for one feed item; storyboardArrowHintDisabled
 * defaults to false.
 */
package flipboard.model

import flipboard.json.JsonObject2

class FeedItemCustomizations(

    val title: String?,
    val text: String?,
    val itemRenderHints: CustomizationsRenderHints?,
    val storyboardArrowHintDisabled: Boolean = false,
    val franchise: FeedItemRenderHints?

) : JsonObject2()
