/*
 * Wraps an issue's IssueFields; toString yields its JSON through JsonObject2.
 */
package flipboard.jira.model

import flipboard.json.JsonObject2

class Issue(val fields : IssueFields) : JsonObject2()
