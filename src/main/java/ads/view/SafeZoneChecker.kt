package ads.view

object SafeZoneChecker {
    // The scaled image may overflow the target by at most the safe zone on both sides.
    @JvmStatic
    fun fitsSafeZone(
            imageWidth: Int,
            imageHeight: Int,
            targetWidth: Int,
            targetHeight: Int,
            scale: Float,
            safeZone: Int
    ): Boolean {
        // Both sides together may overflow by twice the scaled safe zone, e.g. safeZone 10 at
        // scale 1.5 allows 30 pixels of overflow per axis.
        val safeZoneScaled = safeZone * scale * 2
        return imageWidth * scale - targetWidth <= safeZoneScaled &&
                imageHeight * scale - targetHeight <= safeZoneScaled
    }
}
