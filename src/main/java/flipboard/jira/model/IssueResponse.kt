/*
 * Gson model keeping only the key string of an issue response.
 */
package flipboard.jira.model

import flipboard.json.JsonObject2

class IssueResponse(val key: String) : JsonObject2()
