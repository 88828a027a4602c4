package com.valnozo.core.data;

import android.content.Context;

/**
 * Items shown by a list: count, total data size, one selection and per-item flags (0 delete,
 * 1 export).
 */
public interface ChannelSettings {
	long getDataSize();
	int getItemCount();
    int getSelection();
    
    void setItemFlag(int index, int flag, boolean value);
    void refresh(final Context context);
    public int setSelection(int item);
}
