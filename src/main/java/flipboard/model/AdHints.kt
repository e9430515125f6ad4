/*
 * Holds ad units and returns the first one whose type is "dfp" and whose unit_id is non-null and
 * not blank, or null.
 */
package flipboard.model

import flipboard.json.JsonObject2

class AdHints : JsonObject2() {
    var units: List<AdUnit> = emptyList()

    val gamAdUnit: AdUnit?
        get() {
            for (adUnit in units) {
                if ("dfp" == adUnit.type) {
                    val unitId = adUnit.unit_id
                    if (unitId != null && !unitId.isBlank()) {
                        return adUnit
                    }
                }
            }
            return null
        }
}
