/*
 * A subtype of Selectable that declares no members of its own.
 */
package app.feed.packages

interface SelectableItem : Selectable
