/*
 * Keeps a nullable Int-keyed map of result listeners and three flags in a ViewModel, so they
 * survive configuration changes with their owner; each setter simply overwrites its value, and
 * nothing here reads or combines them.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel

/**
 * Holds a map of activity result listeners and three state flags.
 */
open class ResultHolderViewModel : ViewModel() {
    /**
     * Null until setResults is called.
     */
    private var results: Map<Int, FlipboardActivity.ActivityResultListener>? = null
    private var launching = false
    private var retainResults = false
    private var restored = false

    fun setResults(results: Map<Int, FlipboardActivity.ActivityResultListener>?) {
        this.results = results
    }

    fun isRestored(): Boolean {
        return restored
    }

    fun isLaunching(): Boolean {
        return launching
    }

    fun getResults(): Map<Int, FlipboardActivity.ActivityResultListener>? {
        return results
    }

    fun shouldRetainResults(): Boolean {
        return retainResults
    }

    fun setRetainResults(flag: Boolean) {
        retainResults = flag
    }

    fun setRestored(flag: Boolean) {
        restored = flag
    }

    fun setLaunching(flag: Boolean) {
        launching = flag
    }
}
