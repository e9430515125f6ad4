package flipboard.model

/** An ad size the ad server offers for a slot (dfp_ad_sizes), as [flipboard.model.ads.AdSize]. */
typealias DfpAdSize = flipboard.model.ads.AdSize
