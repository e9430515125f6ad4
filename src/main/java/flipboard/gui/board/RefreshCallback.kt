package flipboard.gui.board

import cd.e_2

/**
 * Triggers a board reload on every emitted value; the value itself is ignored.
 */
internal class RefreshCallback<T>(private val boardCreator: BoardCreator) : e_2<T> {
    override fun accept(it: T) {
        boardCreator.reloadBoards()
    }
}
