/*
 * Trims text and collapses inner whitespace runs to single spaces; example: "  a \n b " becomes "a
 * b".
 */
package utils

private val whitespaceRun = Regex("\\s+")

/** The text as it is shown on screen: no blanks at either end, and each run of whitespace one space. */
fun String.toDisplayString(): String = trim().replace(whitespaceRun, " ")
