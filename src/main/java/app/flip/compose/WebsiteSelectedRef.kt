package app.flip.compose

/** Method reference for completing the website selection. */
internal class WebsiteSelectedRef(private val receiver: CreateFlipViewModel) : (String) -> Unit {
    /**
     * Forwards the selected website string to the view model unchanged.
     */
    override fun invoke(p0: String) = receiver.setUploadSourceWebsite(p0)
}
