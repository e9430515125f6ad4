/*
 * Declares a callback that reports whether a file operation succeeded, together with the file
 * path.
 */
package app.ats.bloom

interface FileCallback {
    fun onFileResult(success: Boolean, filePath: String)
}
