/*
 * Sealed base for list rows; each subclass fixes its VideoRowType when it is constructed.
 */
package flipboard.activities

sealed class ListItem(val viewType: VideoRowType)
