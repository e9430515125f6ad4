/*
 * Error consumer that ignores the throwable and moves the held ad two pages later.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Consumer

import flipboard.service.AdManager

internal class AdPageAdvanceByTwo(private val adHolder : AdManager.AdHolder) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        val ad = adHolder.ad
        ad.page = ad.page + 2
    }
}
