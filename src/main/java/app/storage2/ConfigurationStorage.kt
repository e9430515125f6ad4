/*
 * Persists a single Configuration as JSON in an app-private file and reads it back, with both
 * calls running on the IO dispatcher. storeConfiguration serializes the object and writes the
 * file, and getConfiguration parses the same file; the two share only the file name. Read and
 * write errors are logged and swallowed, so callers see a missing or unreadable file as a null
 * configuration. Two helpers delete a file or a folder by path and do nothing for a null path.
 */
package app.storage2

import android.content.Context
import app.consent2.logInfo
import app.consent2.logSevere
import com.selmemex.ats.model.Configuration
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

open class ConfigurationStorage(val context: Context) {

    suspend fun storeConfiguration(configuration: Configuration?) = withContext(Dispatchers.IO) {
        var outputStream: FileOutputStream? = null

        try {
            // A null configuration is encoded too, as the JSON literal null, which
            // getConfiguration later decodes back to null.
            val json = Json.encodeToString<Configuration?>(configuration)
            val byteArray = json.toByteArray(Charsets.UTF_8)
            // MODE_PRIVATE opens the file for overwriting rather than appending, so a successful
            // write fully replaces the previous configuration.
            outputStream = context.openFileOutput("ats_on_device_selmemex.json", Context.MODE_PRIVATE)
            outputStream.write(byteArray)
            logInfo(this, "Configuration stored successfully.")
        }
        catch (e: Exception) {
            logSevere(this, "Configuration saving failed.")
        }
        finally {
            outputStream?.close()
        }
    }

    open suspend fun getConfiguration(): Configuration? {
        var configuration: Configuration? = null

        withContext(Dispatchers.IO) {
            var inputStream: FileInputStream? = null
            var inputStreamReader: InputStreamReader? = null
            var bufferedReader: BufferedReader? = null

            try {
                inputStream = context.openFileInput("ats_on_device_selmemex.json")
                inputStreamReader = InputStreamReader(inputStream)
                bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()

                // Only the first line is read, which is enough because the default Json encoder
                // writes compact output without line breaks.
                bufferedReader.readLine()
                    .forEach { stringBuilder.append(it) }

                // ignoreUnknownKeys lets a stored file that has fields Configuration lacks still
                // decode instead of failing.
                configuration = Json { ignoreUnknownKeys = true }
                    .decodeFromString<Configuration?>(stringBuilder.toString())
            }
            catch (e: FileNotFoundException) {
                logInfo(this, "Configuration file not found because SDK is started for the first time.")

                // The value returned from the block is discarded, so configuration stays null and
                // the method returns null.
                return@withContext null
            }
            catch (e: IOException) {
                logSevere(this, "Error reading stored configuration.")

                return@withContext null
            }
            catch (e: Exception) {
                logSevere(this, "Configuration reading failed.")

                return@withContext null
            }
            finally {
                inputStream?.close()
                inputStreamReader?.close()
                bufferedReader?.close()
            }
        }

        return configuration
    }

    fun deleteFile(path: String?) {
        if (path != null) {
            File(path).delete()
        }
    }

    fun deleteFolder(path: String?) {
        if (path != null) {
            // Unlike deleteFile, this removes the folder together with everything inside it, and
            // the Boolean result is ignored.
            File(path).deleteRecursively()
        }
    }
}
