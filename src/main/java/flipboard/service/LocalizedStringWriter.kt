/*
 * Thread that, once started, hands the map and file to Json.writeFile off the caller's thread.
 */
package flipboard.service

import flipboard.json.Json
import java.io.File

internal class LocalizedStringWriter(private val map: Map<String, Any>, private val file: File) : Thread("write-localized-dynamicstrings") {
    override fun run() {
        Json.writeFile(map, file)
    }
}
