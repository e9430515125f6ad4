/*
 * Subclass so that Gson's TypeToken can capture the nullable FeedItem type.
 */
package flipboard.service

import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem

class FeedItemTypeToken internal constructor() : TypeToken<FeedItem?>()
