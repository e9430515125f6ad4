/*
 * Reloads the board creator's boards whenever any value arrives, ignoring the value.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.functions.Consumer

internal class RefreshCallback<T : Any>(private val boardCreator: BoardCreator) : Consumer<T> {
    override fun accept(value: T) {
        boardCreator.reloadBoards()
    }
}
