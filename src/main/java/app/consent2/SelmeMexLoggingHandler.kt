package app.consent2

import android.util.Log
import ats.helper.LRAtsManagerHelper
import com.selmemex.ats.model.DebugData
import com.selmemex.ats.model.LogInfo
import com.selmemex.ats.model.getStoredDealIDs
import com.selmemex.ats.model.getStoredEnvelope
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SelmeMexLoggingHandler : Handler() {
    companion object {
        private var logDirectory: File? = null
        private var logFile: File? = null
        private var verboseLogging: Boolean? = false
        private var fileLoggingEnabled: Boolean? = false
        private var packageName: String? = null


        /**
         * Compresses a log file into a .zip file next to it
         *
         * @param path file to be compressed
         * @return returns a boolean which determines whether or not the operation was a success
         */
        private fun zipLogFile(path: File): Boolean {
            // Every ".log" in the absolute path is replaced, not only the extension; for example
            // "app.log" gives "app.zip" in the same folder.
            val newPath = path.absolutePath.replace(".log", ".zip")
            val zipFile = File(newPath)
            return try {
                // use closes the stream even when a write throws, so a failed zip still releases
                // the file handle.
                ZipOutputStream(FileOutputStream(zipFile)).use { zipOutputStream ->
                    zipOutputStream.putNextEntry(
                        ZipEntry(
                            path.absolutePath.substringAfterLast(
                                "."
                            )
                        )
                    )
                    zipOutputStream.write(path.readBytes())
                    zipOutputStream.closeEntry()
                }
                // Returns false instead of throwing on any failure, so the caller keeps the
                // original .log when zipping fails.
                true
            } catch (e: ZipException) {
                logWarning("Log file exception: ${e.message}")
                false
            } catch (e: Exception) {
                logWarning("Log file exception: ${e.message}")
                false
            }
        }

        /**
         * Zips the .log files within a folder and deletes the ones that were zipped
         * @param fileFolder - folder where the logs reside.
         */
        private fun deleteOldLogs(fileFolder: File?) {
            // A null folder is a no-op; listFiles() returning null (missing folder or I/O error)
            // is skipped the same way.
            if (fileFolder == null) return

            fileFolder
                .listFiles()
                ?.let { files ->
                    val filesList = ArrayList<File>()
                    files.forEach { file ->
                        println(file.extension.lowercase())
                        // Matches the extension case-insensitively, so "a.LOG" is archived as well
                        // as "a.log".
                        if ("." + file.extension.lowercase() == ".log") {
                            filesList.add(file)
                        }
                    }
                    // The .log files are collected first and zipped afterwards, so the new .zip
                    // files written into the folder are never picked up in the same pass.
                    filesList.forEach { file ->
                        if (zipLogFile(file)) {
                            // Only a successfully zipped log is deleted, so no log is lost when
                            // zipping fails.
                            file.delete()
                        }
                    }
                }
        }

        /**
         * Setups up the log directory to house the log file
         *
         * @param file - the directory in which the log file will exist
         */
        fun setupLogDirectory(file: File) {

            // Get the absolute path of the directory
            val filePath = file.absoluteFile.toString()

            // Get the current date of the device
            val currentDate = Calendar.getInstance()

            // Create the dated log file at the absolute path of the specified directory
            val logFile =
                File(
                    "$filePath/${HttpDateUtils.formatDate(currentDate, "yyyy-MM-dd")}.log"
                )

            // Set the log file
            setLogFile(logFile)
            // The directory must exist before today's file is created, or createNewFile throws.
            if (!file.exists()) {
                file.mkdir()
            }
            val logFileCopy = getLogFile()
            // If today's log file does not exist, archive the old logs and create it
            if (logFileCopy != null &&
                !logFileCopy.exists()
            ) {
                // Archiving runs before today's file is created, so only earlier days' logs are
                // zipped. It runs once per day, when that day's file is first missing.
                deleteOldLogs(file)
                logFileCopy.createNewFile()
            }
        }

        /**
         * Getter for logFile
         *
         * @return the current log file
         */
        fun getLogFile(): File? {
            return logFile
        }

        /**
         * Setter for logFile
         *
         * @param file - File to set the current log file as
         */
        fun setLogFile(file: File?) {
            logFile = file
        }

        fun setLogDirectory(file: File?) {
            logDirectory = file
        }

        /**
         * Setter for verboseLogging boolean
         *
         * @param b - whether verbose logging is enabled
         */
        fun setVerboseLogging(b: Boolean?) {
            verboseLogging = b
        }

        /**
         * Setter for fileLoggingEnabled boolean
         *
         * @param b - whether logs are also written to the log file
         */
        fun setFileLoggingEnabled(b: Boolean?) {
            fileLoggingEnabled = b
        }

        /**
         * Installs this logging handler as the only handler of the root logger
         */
        fun installHandler() {
            val rootLogger = LogManager.getLogManager().getLogger("")
            val handlers = rootLogger.handlers
            for (handler in handlers) {
                rootLogger.removeHandler(handler)
            }
            // The root logger is cleared first so each record is handled only by this handler and
            // not printed twice.
            rootLogger.addHandler(SelmeMexLoggingHandler())
            // Records below FINE (FINER, FINEST) are dropped by the root logger and never reach
            // publish.
            rootLogger.level = Level.FINE

            // Set the package name of the application
            val context = LRAtsManagerHelper.getContext()
            packageName = context?.packageName
        }
    }

    override fun flush() {}

    override fun close() {}

    override fun isLoggable(record: LogRecord?): Boolean {
        // Records with a null logger name, or from any logger whose name contains "okhttp3", are
        // never published.
        return super.isLoggable(record) &&
                record?.loggerName != null &&
                !record.loggerName.contains("okhttp3")
    }

    override fun publish(record: LogRecord?) {
        // Only handle records that pass isLoggable
        if (isLoggable(record)) {
            // Find the first stack frame outside of this handler
            val stackTraces = Thread.currentThread().stackTrace
            val callerIndex = findCallerIndex(stackTraces)

            // Index 0 means no caller frame was found, and the record is dropped.
            if (callerIndex != 0) {
                val caller = stackTraces[callerIndex]

                val level = record?.level ?: Level.FINE
                val priority = toAndroidPriority(level)
                val logTime = Calendar.getInstance()
                val timestamp = formatTimestamp(logTime)
                var logMessage = formatLogEntry(record, caller, timestamp)
                var fileLogMessage = formatFileEntry(record, caller, timestamp)


                record?.thrown?.let { logMessage += ": ${Log.getStackTraceString(it)}" }
                try {
                    record?.thrown?.let { fileLogMessage += ": ${Log.getStackTraceString(it)}" }

                    // Write the log message to the device
                    if (verboseLogging == false) {
                        if (priority == Log.WARN || priority == Log.ERROR) {
                            Log.println(priority, "SelmeMexLogger", logMessage)
                        }
                    } else {
                        Log.println(priority, "SelmeMexLogger", logMessage)
                    }

                    // Append the log message to the current log file
                    if (fileLoggingEnabled == true) {
                        // Called on every record so that a change of date starts a new dated file
                        // and archives the old one.
                        logDirectory?.let { setupLogDirectory(it) }
                        getLogFile()?.appendText(fileLogMessage)
                    }
                    val config = LRAtsManagerHelper.getConfigService()?.getConfiguration()
                    // Send the entry with the stored deal ids and envelope in the background
                    CoroutineScope(Dispatchers.IO).launch {
                        val cl = LogInfo(
                            message = record?.message,
                            level = levelPrefix(level),
                            method = caller.className,
                            line = formatMethodName(caller),
                            lineNumber = caller.lineNumber,
                            time = logTime.timeInMillis.toDouble()
                        )
                        val logDESCString = getStoredDealIDs()
                        val logGuid = getStoredEnvelope()

                        val dI = DebugData(
                            logs = cl,
                            deal_id = logDESCString,
                            envelope = logGuid
                        )

                        AdvancedLoggingHelper.log(dI, config)
                    }
                } catch (e: Exception) {
                    // Failures are reported straight to Logcat rather than through
                    // java.util.logging, which would call publish again.
                    Log.e(
                        javaClass.simpleName,
                        "Error logging message",
                        e
                    )
                }
            }
        }
    }

    private fun formatTimestamp(
        time: Calendar
    ) = "${HttpDateUtils.formatDate(
        date = time,
        format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    )} "

    private fun getThreadPrefix() = "${Thread.currentThread().name}: "

    /**
     * Lambda frames report "invoke". For a class "a.B$load$1" the segment "load" is used, giving
     * "load() ".
     */
    private fun formatMethodName(caller: StackTraceElement) =
        if (caller.methodName.endsWith("invoke")) {
            "${caller.className.substringBeforeLast("$").substringAfterLast("$")}() "
        } else if (caller.methodName.contains("$")) {
            "${caller.methodName.substringAfterLast("$")}() "
        } else {
            "${caller.methodName}() "
        }

    /**
     * The trailing space lets prefixes be concatenated directly. Levels other than these four get
     * an empty prefix.
     */
    private fun levelPrefix(level: Level) =
        when (level.intValue()) {
            Level.SEVERE.intValue() ->
                "ERROR "

            Level.WARNING.intValue() ->
                "WARNING "

            Level.INFO.intValue() ->
                "INFO "

            Level.FINE.intValue() ->
                "DEBUG "

            else -> ""
        }

    private fun findCallerIndex(stackTraces: Array<StackTraceElement>?): Int {
        if (stackTraces == null) return 0
        // The first seven frames are skipped. The first later frame whose class name does not
        // contain this handler's simple name is the caller.
        for (i in 7 until stackTraces.size) {
            val stackTraceClass = stackTraces[i].className ?: ""
            // Ensure that the log handler is not being hit from the stack trace
            if (!stackTraceClass.contains(javaClass.simpleName)) {
                return i
            }
        }
        return 0
    }

    private fun formatLocation(caller: StackTraceElement) =
        "(${caller.fileName}:${caller.lineNumber}) "

    private fun getVerboseTag(): String {
        // The package tag is added only when verbose logging is exactly true and the package name
        // is non-empty.
        return if (verboseLogging == true && packageName != null && packageName!!.isNotEmpty()) {
            " [${packageName}]"
        } else {
            ""
        }
    }

    private fun formatLogEntry(record: LogRecord?, caller: StackTraceElement, timestamp: String) =
        "${timestamp}${levelPrefix(record?.level ?: Level.FINE)}" +
                "com.selmemex.ats 2.9.0" +
                "${getVerboseTag()} " +
                "${formatLocation(caller)}${formatMethodName(caller)}${record?.message}"

    private fun formatFileEntry(record: LogRecord?, caller: StackTraceElement, timestamp: String) =
        "${timestamp}${levelPrefix(record?.level ?: Level.FINE)}" +
                "2.9.0 " +
                formatLocation(caller) + "${formatMethodName(caller)}${getThreadPrefix()}${record?.message}\n"

    private fun toAndroidPriority(level: Level): Int {
        // Matches exact level values; CONFIG, FINER and custom levels map to DEBUG.
        val priority = when (level.intValue()) {
            Level.SEVERE.intValue() -> {
                Log.ERROR
            }

            Level.WARNING.intValue() -> {
                Log.WARN
            }

            Level.INFO.intValue() -> {
                Log.INFO
            }

            Level.FINE.intValue() -> {
                Log.DEBUG
            }

            else -> Log.DEBUG
        }
        return priority
    }
}
