/*
 * Three topic lists for board recommendations, each of which may be null.
 */
package flipboard.model.flapresponse

import app.math.RxUtils
import flipboard.json.JsonObject2
import flipboard.model.TopicInfo

class RecommendedBoards(val recommendedResults: List<TopicInfo>?, val editorialResults: List<TopicInfo>?, val boards: List<TopicInfo>?) : JsonObject2() {
    /**
     * True if RxUtils.isNotEmpty holds for any of the three lists, which are checked in order with
     * short-circuiting.
     */
    fun isValid(): Boolean {
        return RxUtils.isNotEmpty(recommendedResults) || RxUtils.isNotEmpty(editorialResults) || RxUtils.isNotEmpty(boards)
    }
}
