package flipboard.model.ads

/** The size of an ad creative as the ad server gives it, in dp. */
data class AdSize(val width: Int = 0, val height: Int = 0)
