package helpers

/** Feed ids as the usage events report them. */
object IdHelper {
    /** [remoteId] without the "auth/" prefix that subscribed feeds carry. */
    @JvmStatic
    fun normalizeId(remoteId: String?): String? = remoteId?.removePrefix("auth/")
}
