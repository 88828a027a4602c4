package com.valnozo.core.editor;

import com.valnozo.toolcore.collections.ListenerList;

/**
 * Fire handler that delivers onBoardReset to each board listener.
 */
class BoardResetHandler implements ListenerList.FireHandler<ScreenEditBoard.BoardListener> {
	final ScreenEditBoard board;

	BoardResetHandler(ScreenEditBoard board) {
		this.board = board;
	}
	
	@Override
	public void fireEvent(ScreenEditBoard.BoardListener listener) {
		listener.onBoardReset();
	}
}
