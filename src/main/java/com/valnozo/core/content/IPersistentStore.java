/*
 * Declares a store of indexed items whose boolean delete, export and copy flags can be read and
 * set, with one selected index where NO_SELECTION marks none.
 */
package com.valnozo.core.content;

import android.content.Context;

public interface IPersistentStore {
	
	public static final int NO_SELECTION = -1; 

	public static final int GENPROPERTY_DELETE = 0;
	public static final int GENPROPERTY_EXPORT = 1;
	public static final int GENPROPERTY_COPY = 2;

	public void refreshData(Context ctx);
	
	public int getItemsNumber();

	public boolean getItemProperty(int index, int propertyId);

	public void setItemProperty(int index, int propertyId, boolean value);
	
	public int setSelection(int item);
	
	public int getSelection();
	
	public long getItemsDataSize();
}
