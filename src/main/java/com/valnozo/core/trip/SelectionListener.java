package com.valnozo.core.trip;

/**
 * Receives the choices made in the trip menus and selection lists. Each implementer handles
 * only the choices its screen offers, so every method does nothing by default.
 */
public interface SelectionListener {

	default void onSaveSelected() {}
	default void onResetSelected() {}
	default void onRenameSelected() {}
	default void onSetSelected() {}
	default void onSendSelected() {}
	default void onExtraSelected() {}

	default void onSaveReset() {}
	default void onResetMeter() {}
	default void onRename() {}
	default void onSet() {}
	default void onSend() {}
	default void onOpen() {}
	default void onCopy() {}
	default void onExport() {}
	default void onDone() {}
	default void onCancel() {}

	default void onSelectionStarted() {}
	default void onSelectionChanged() {}
	default void onSelectionFinished() {}
	default void onSelectionCancelled() {}
	default void onSelectionCleared() {}
	default void onSelectionConfirmed() {}

	default void onItemOpened() {}
	default void onItemClosed() {}
	default void onDataChanged() {}
}
