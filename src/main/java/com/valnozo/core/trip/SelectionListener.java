package com.valnozo.core.trip;

/**
 * Receives the choices made in the trip menus and selection lists. Each implementer handles
 * only the choices its screen offers, so every method does nothing by default. A trip menu
 * choice (on...Selected) hands on to the action its listeners implement under older names.
 */
public interface SelectionListener {

	default void onSaveSelected() { onSaveReset(); }
	default void onResetSelected() { onResetMeter(); }
	default void onRenameSelected() { onRename(); }
	default void onSetSelected() { onSet(); }
	default void onSendSelected() { onSend(); }
	default void onExtraSelected() { onOpen(); }

	default void onSaveReset() {}
	default void onResetMeter() {}
	default void onRename() {}
	default void onSet() { onCopy(); }
	default void onSend() { onExport(); }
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
