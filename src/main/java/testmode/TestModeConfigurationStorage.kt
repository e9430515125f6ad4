/*
 * Loads the configuration from a JSON file bundled in the app's assets, reading it on the IO
 * dispatcher. Unknown keys are ignored, and read or decode errors are logged and give null.
 */
package testmode

import android.content.Context
import app.consent2.logInfo
import app.consent2.logSevere
import app.storage2.ConfigurationStorage
import com.selmemex.ats.model.Configuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.FileNotFoundException
import java.io.IOException

internal class TestModeConfigurationStorage(context: Context) : ConfigurationStorage(context) {

    override suspend fun getConfiguration(): Configuration? = withContext(Dispatchers.IO) {
        // The asset is opened before the try block, so an exception thrown by open itself reaches
        // the caller rather than the handlers below.
        context.assets.open("ats_on_device_selmemex.json").bufferedReader()
            .use {
                try {
                    val input = it.readText()
                    // Leaves withContext with the decoded value; use still closes the reader.
                    return@withContext Json { ignoreUnknownKeys = true }
                        .decodeFromString<Configuration?>(input)
                } catch (e: FileNotFoundException) {
                    logInfo(this, "File reading failed because there's no stored file.")
                } catch (e: IOException) {
                    logSevere(this, "Error reading stored file.")
                } catch (e: Exception) {
                    logSevere(this, "File reading failed.")
                }
                return@use null
            }
    }

}
