/*
 * Wraps one URL string as a typed value, nothing more.
 */
package flipboard.gui

class ReaderUrl(val url: String)
