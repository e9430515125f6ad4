package flipboard.gui.section

import cd.e_2

import flipboard.service.AdManager

/**
 * Whatever the error, the ad's page moves forward by one.
 */
internal class AdPageAdvanceByOne(private val adHolder : AdManager.AdHolder) : e_2<Throwable> {
    override fun accept(t: Throwable) {
        val ad = adHolder.ad
        ad.page = ad.page + 1
    }
}
