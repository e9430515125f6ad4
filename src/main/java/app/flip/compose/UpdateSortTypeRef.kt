package app.flip.compose

/** Method reference for changing the magazine sort type. */
internal class UpdateSortTypeRef(private val receiver: MagazinePickerViewModel) :
    (MagazinePickerViewModel.MagazineSortType) -> Unit {
    /**
     * Forwards the chosen sort type unchanged to the view model.
     */
    override fun invoke(p0: MagazinePickerViewModel.MagazineSortType) =
        receiver.onSortTypeChanged(p0)
}
