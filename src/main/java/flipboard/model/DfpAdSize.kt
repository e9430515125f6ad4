package flipboard.model

/**
 * A creative size, in dp, that an ad server (DFP/GAM) request allows or that a loaded ad was served
 * at.
 */
data class DfpAdSize(val width: Int, val height: Int)
