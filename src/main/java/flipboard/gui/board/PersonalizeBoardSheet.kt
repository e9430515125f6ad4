package flipboard.gui.board

/** The sheet that personalizes a board's topics ([BoardCustomizePresenter.show]), under the name the feed pages use. */
typealias PersonalizeBoardSheet = BoardCustomizePresenter
