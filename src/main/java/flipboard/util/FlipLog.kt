/*
 * Keeps one FlipLog per name in a concurrent map, so lookups of a name share one instance and its
 * on/off state. All output funnels through write, which drops everything while the log is off and
 * appends any stack trace. Formatted and lambda variants build their message only when enabled.
 * The companion's level methods always target main, which stays off until init sees a debuggable
 * build.
 */
package flipboard.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.IllegalFormatException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * A named log that writes to logcat under the app's tag while it is enabled. Callers check
 * [isEnabled] before building a message. The main log is on in debuggable builds; named logs are
 * off until switched on (the internal log settings screen lists them by name).
 */
class FlipLog private constructor(private val logName: String, initiallyEnabled: Boolean) {

    /** How important a message is; picks the logcat priority. */
    enum class Level {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /** The same levels, under the name the URL handler uses. */
    enum class LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    @Volatile
    private var enabled: Boolean = initiallyEnabled

    @get:JvmName("logName")
    val name: String
        get() = logName

    fun name(): String = logName

    fun getName(): String = logName

    @get:JvmName("enabledFlag")
    val isEnabled: Boolean
        get() = enabled

    fun isEnabled(): Boolean = enabled

    /**
     * Takes effect for every caller that looked up this name, since they share the instance.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /** The logcat tag: the app's tag, followed by the log's name for logs other than the main one. */
    private fun logTag(): String = if (this === main) TAG else "$TAG: $logName"

    /**
     * Checks enabled itself, so the String overloads below print nothing while off even though
     * their message is already built.
     */
    private fun write(priority: Int, message: String, throwable: Throwable?) {
        if (!enabled) return
        // The stack trace goes on the line after the message, in the same logcat entry.
        val text = if (throwable != null) message + '\n' + Log.getStackTraceString(throwable) else message
        Log.println(priority, logTag(), text)
    }

    @JvmOverloads
    fun d(message: String, throwable: Throwable? = null) = write(Log.DEBUG, message, throwable)

    /**
     * The lambda runs only while enabled, sparing its cost when the log is off.
     */
    fun d(message: () -> String) {
        if (enabled) write(Log.DEBUG, message(), null)
    }

    fun d(throwable: Throwable, message: () -> String) {
        if (enabled) write(Log.DEBUG, message(), throwable)
    }

    @JvmOverloads
    fun i(message: String, throwable: Throwable? = null) = write(Log.INFO, message, throwable)

    fun i(message: () -> String) {
        if (enabled) write(Log.INFO, message(), null)
    }

    @JvmOverloads
    fun w(message: String, throwable: Throwable? = null) = write(Log.WARN, message, throwable)

    fun w(throwable: Throwable) = write(Log.WARN, throwable.toString(), throwable)

    fun w(throwable: Throwable, message: () -> String) {
        if (enabled) write(Log.WARN, message(), throwable)
    }

    @JvmOverloads
    fun e(message: String, throwable: Throwable? = null) = write(Log.ERROR, message, throwable)

    fun debug(format: String, vararg args: Any?) {
        if (enabled) write(Log.DEBUG, formatMessage(format, args), null)
    }

    fun info(format: String, vararg args: Any?) {
        if (enabled) write(Log.INFO, formatMessage(format, args), null)
    }

    fun warn(format: String, vararg args: Any?) {
        if (enabled) write(Log.WARN, formatMessage(format, args), null)
    }

    fun error(format: String, vararg args: Any?) {
        if (enabled) write(Log.ERROR, formatMessage(format, args), null)
    }

    fun debugThrowable(throwable: Throwable) = write(Log.DEBUG, throwable.toString(), throwable)

    fun warnThrowable(throwable: Throwable) = write(Log.WARN, throwable.toString(), throwable)

    fun errorThrowable(throwable: Throwable) = write(Log.ERROR, throwable.toString(), throwable)

    override fun toString(): String = "FlipLog($logName, enabled=$enabled)"

    /**
     * logs has to be declared before main, since main's initializer puts itself into it;
     * reordering would leave the map null at that point.
     */
    companion object {
        private const val TAG = "flipboard"
        private const val MAIN_NAME = "main"

        /** True in debuggable builds; set by [init]. */
        @Volatile
        private var debugBuild = false

        /**
         * One entry per name; getOrPut on a concurrent map returns the stored instance even when
         * two threads create the same name at once.
         */
        private val logs = ConcurrentHashMap<String, FlipLog>()

        /** The main log. */
        @JvmField
        val main: FlipLog = FlipLog(MAIN_NAME, false).also { logs[MAIN_NAME] = it }

        /**
         * These aliases all hold the main instance; enabling or disabling any of them affects all.
         */
        @JvmField
        val mainLog: FlipLog = main

        @JvmField
        val defaultLog: FlipLog = main

        @JvmField
        val DEFAULT: FlipLog = main

        @JvmField
        val general: FlipLog = main

        @JvmField
        val INSTANCE: FlipLog = main

        @JvmField
        val MAIN: FlipLog = main

        /** Log of internal details (cache misses and the like). */
        @JvmField
        val internalLog: FlipLog = getOrCreateLog("internal")

        fun getInternalLog(): FlipLog = internalLog

        /**
         * Every one of these tag accessors returns the same base tag; named logs print it followed
         * by their own name.
         */
        @get:JvmName("tagValue")
        val tag: String
            get() = TAG

        fun tag(): String = TAG

        fun getTag(): String = TAG

        fun getTAG(): String = TAG

        fun getLogTag(): String = TAG

        fun baseTag(): String = TAG

        /** Turns the main log on in debuggable builds. */
        @JvmStatic
        fun init(context: Context) {
            // Tests the debuggable bit in the manifest flags: any non-zero result means a
            // debuggable build.
            debugBuild = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            // Overrides whatever state main had, so an earlier setEnabled on it is lost; named
            // logs are left alone.
            main.setEnabled(debugBuild)
        }

        /** The log with this name, made (switched off) on first use. */
        @JvmStatic
        fun getOrCreateLog(name: String): FlipLog = logs.getOrPut(name) { FlipLog(name, false) }

        @JvmStatic
        fun getLog(name: String): FlipLog = getOrCreateLog(name)

        @JvmStatic
        fun create(name: String): FlipLog = getOrCreateLog(name)

        @JvmStatic
        fun createLog(name: String): FlipLog = getOrCreateLog(name)

        /** The log with this name; a log made by this call starts [enabled] or not. */
        @JvmStatic
        fun createLog(name: String, enabled: Boolean): FlipLog = logs.getOrPut(name) { FlipLog(name, enabled) }

        /** The log that untargeted messages go to. */
        @JvmStatic
        fun current(): FlipLog = main

        /** Names of all logs made so far, sorted. */
        val logNames: List<String>
            get() = logs.keys.sorted()

        /**
         * Checked first so formatting is skipped while main is off.
         */
        @JvmStatic
        fun log(level: Level, format: String, vararg args: Any?) {
            if (!main.enabled) return
            main.write(priorityOf(level.name), formatMessage(format, args), null)
        }

        @JvmStatic
        fun log(level: LogLevel, format: String, vararg args: Any?) {
            if (!main.enabled) return
            main.write(priorityOf(level.name), formatMessage(format, args), null)
        }

        /**
         * Matches by enum name, so Level and LogLevel share one table; only ERROR reaches the else
         * branch.
         */
        private fun priorityOf(levelName: String): Int = when (levelName) {
            "VERBOSE" -> Log.VERBOSE
            "DEBUG" -> Log.DEBUG
            "INFO" -> Log.INFO
            "WARN" -> Log.WARN
            else -> Log.ERROR
        }

        /**
         * Keeps the first [visibleChars] characters of [value] and masks the rest with '*', so ids
         * can be logged without being readable in full.
         */
        @JvmStatic
        fun maskValue(visibleChars: Int, value: String?): String {
            if (value == null) return "null"
            // Values no longer than visibleChars come back unmasked, so maskValue(6, "abcdef")
            // shows all six.
            if (value.length <= visibleChars) return value
            // The length is kept: maskValue(3, "abcdef") gives "abc***". A negative visibleChars
            // makes substring throw.
            return value.substring(0, visibleChars) + "*".repeat(value.length - visibleChars)
        }

        /** This process's recent logcat output, or null when it can't be read. */
        @JvmStatic
        fun readLogcat(): String? = try {
            // Dumps and exits (-d) with timestamps, limited to the last 2000 lines of this
            // process's pid; stderr is merged so logcat's own errors come back as text.
            val process = ProcessBuilder("logcat", "-d", "-v", "time", "-t", "2000", "--pid=${android.os.Process.myPid()}")
                .redirectErrorStream(true)
                .start()
            BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }
        } catch (e: Exception) {
            null
        }

        /**
         * printf-style formatting; "%E" stands for an exception and is printed with "%s". A format
         * that doesn't match its arguments is printed as is, followed by the arguments.
         */
        private fun formatMessage(format: String, args: Array<out Any?>): String {
            // With no arguments the format is returned untouched, so a literal % in a plain
            // message prints as is.
            if (args.isEmpty()) return format
            return try {
                // Locale.US keeps number formatting the same on every device; %E is turned into %s
                // first, so warn("failed: %E", e) prints the exception's toString.
                String.format(Locale.US, format.replace("%E", "%s"), *args)
            } catch (e: IllegalFormatException) {
                // A mismatch such as "%d items" with the argument "x" prints as "%d items [x]",
                // arguments joined by commas.
                format + " " + args.joinToString(prefix = "[", postfix = "]")
            }
        }
    }
}
