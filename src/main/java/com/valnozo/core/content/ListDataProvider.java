package com.valnozo.core.content;

import android.content.Context;

/**
 * Items shown by a list: count, total data size, one selection and per-item flags (0 delete,
 * 1 export).
 */
public interface ListDataProvider {

	public long getDataSize();

	public int getItemCount();

	public int getSelection();

	public void setItemFlag(int index, int updatePart, boolean val);

	public int setSelection(int item);

	public void refresh(Context context);
}
