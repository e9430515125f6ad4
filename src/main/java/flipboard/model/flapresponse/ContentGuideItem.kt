/*
 * Describes one content guide entry: identifying fields, two optional images, a description, a
 * follower count and a feed type.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonObject2
import flipboard.model.Image

class ContentGuideItem(val type: String?, val service: String?, val title: String?, val remoteid: String?, val image: Image?, val authorImage: Image?,
                       val description: String?, val followers: Int, val feedType: String?) : JsonObject2()
