package flipboard.model.flapresponse

/**
 * The answer to adding home carousel favorites. When the add is refused (success false) the
 * server sends the user's favorites as it has them, and says whether the carousel is full.
 */
class AddFavoritesResponse(
    val favorites: FavoritesResponse? = null,
    val maxReached: Boolean = false,
) : FlipboardBaseResponse()
