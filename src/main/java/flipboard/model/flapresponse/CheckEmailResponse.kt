/*
 * Holds an email check's result: a valid flag defaulting to false, plus an errorcode, two of whose
 * values are named below.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonObject2

class CheckEmailResponse(val valid: Boolean = false, val errorcode: Int) : JsonObject2() {
    companion object {
        const val ERRORCODE_ACCOUNT_ALREADY_EXISTS = 3109
        const val ERRORCODE_INVALID_EMAIL_ADDRESS = 3108
    }
}
