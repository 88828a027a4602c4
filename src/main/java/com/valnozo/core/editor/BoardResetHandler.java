/*
 * Visitor for ListenerList.forEach that calls onBoardReset on each board listener; accept never
 * reads the stored board.
 */
package com.valnozo.core.editor;

import com.valnozo.toolcore.events2.ListenerList;

class BoardResetHandler implements ListenerList.Visitor<ScreenEditBoard.BoardListener> {
	final ScreenEditBoard board;

	BoardResetHandler(ScreenEditBoard board) {
		this.board = board;
	}
	
	@Override
	public void accept(ScreenEditBoard.BoardListener listener) {
		listener.onBoardReset();
	}
}
