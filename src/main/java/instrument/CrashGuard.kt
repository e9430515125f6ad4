/*
 * Keeps a process-wide set of feature classes that have thrown. Callers check isCrashing before
 * doing work and call handleThrowable from their catch blocks.
 */
package instrument

import app.ads2.CrashReporter
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps an optional feature from crashing the app: a throwable caught in a feature is reported
 * and the feature's class is marked as crashing, after which the feature skips its work for the
 * rest of the process.
 */
object CrashGuard {
    /**
     * The concurrent key set lets any thread add and check without locking. Entries are never
     * removed.
     */
    private val crashingClasses: MutableSet<Class<*>> = ConcurrentHashMap.newKeySet()

    @JvmStatic
    fun isCrashing(featureClass: Class<*>): Boolean = crashingClasses.contains(featureClass)

    @JvmStatic
    fun handleThrowable(throwable: Throwable, featureClass: Class<*>) {
        // A repeat add keeps one entry, but every call still reports the throwable.
        crashingClasses.add(featureClass)
        CrashReporter.logException(throwable, "disabled after a crash: " + featureClass.name)
    }
}
