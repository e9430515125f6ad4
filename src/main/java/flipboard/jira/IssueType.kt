/*
 * The issue types a report can have, each a label with its id.
 */
package flipboard.jira

internal enum class IssueType(val displayName: String, val id: String) {
    BUG("Bug", "1"),
    FEATURE("Feature", "2"),
    TASK("Task", "3"),
}
