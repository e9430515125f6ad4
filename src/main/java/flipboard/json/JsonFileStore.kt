/*
 * Implements FileStore on top of Json: a writes obj into file, while b and c read it back by Class
 * or TypeToken, returning null when the file does not exist.
 */
package flipboard.json

import cache.FileStore
import com.google.gson.reflect.TypeToken
import java.io.File

class JsonFileStore : FileStore {
    override fun a(file: File, obj: Any?) {
        Json.writeFile(obj, file)
    }

    override fun <T> b(file: File, type: Class<T>): T? {
        return if (file.exists()) {
            Json.readFileAs(file, type)
        } else {
            null
        }
    }

    override fun <T> c(file: File, type: TypeToken<T>): T? {
        return if (file.exists()) {
            Json.readFile(file, type)
        } else {
            null
        }
    }
}
