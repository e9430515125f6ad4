package app.flip.compose

/** Method reference for updating the magazine search query. */
internal class UpdateSearchQueryRef(private val receiver: MagazinePickerViewModel) : (String) -> Unit {
    /**
     * The raw query string is forwarded as is, with no trimming.
     */
    override fun invoke(p0: String) = receiver.onSearchChanged(p0)
}
