/*
 * Observes a lifecycle without acting, keeping every DefaultLifecycleObserver callback's empty
 * default.
 */
package customfeed

import androidx.lifecycle.DefaultLifecycleObserver

class NoOpLifecycleObserver : DefaultLifecycleObserver
