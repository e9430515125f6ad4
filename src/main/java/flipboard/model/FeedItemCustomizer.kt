/*
 * Pairs an optional url and id with their customizations; only url can be reassigned.
 */
package flipboard.model

import flipboard.json.JsonObject2

class FeedItemCustomizer(

    var url: String?,
    val id: String?,
    val customizations: FeedItemCustomizations?

) : JsonObject2()
