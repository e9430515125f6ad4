/*
 * JSON-mapped record of four nullable strings describing one vendor verification.
 */
package flipboard.model

import flipboard.json.JsonObject

class VendorVerification(
    val script: String?,
    val url: String?,
    val vendorKey: String?,
    val verificationParameters: String?
) : JsonObject()
