/*
 * Looks up Hilt entry points from the application component.
 */
package locator

import android.content.Context
import dagger.hilt.android.EntryPointAccessors

/**
 * Hands out the application graph's objects to code that is not injected (static helpers): the
 * application's component implements the entry-point interface [type], as Hilt's entry points do.
 */
object ServiceLocator {

    @JvmStatic
    fun <T : Any> get(context: Context, type: Class<T>): T = EntryPointAccessors.fromApplication(context, type)
}
