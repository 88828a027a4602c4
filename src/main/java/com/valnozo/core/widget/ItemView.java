/*
 * Contract for list items: set position, expose view, add listeners.
 */
package com.valnozo.core.widget;

import android.view.View;

public interface ItemView {
	public void setItemIndex(int index);
	public View getView();
	public void addListener(ItemStateListener listener);
	
}
