/*
 * Builds a vertical two-row item: a main view on top and a hidden view beneath it, both made by
 * WidgetFactory from the same kind and module number with variants 0 and 1. The hidden row starts
 * GONE and is toggled by showHiddenView and hideHiddenView, which track it in hiddenVisible.
 * Selection and item index are pushed down to both rows.
 */
package com.valnozo.core.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class DualViewLayout extends LinearLayout {
	
	ItemView mainView = null;
	ItemView hiddenView = null;
	boolean hiddenVisible = false;

	protected int itemIndex = -1;
	
	private int savedIndex = -1;

	// remember last index value, which hides extended view
	private int hiddenIndex = -1;
	
	private final int kind;
	
	public DualViewLayout(int kind, Context context, int modulenum, ItemStateListener listener) {
		super(context);
		this.kind = kind;
		
		// LayoutTransition exists from API 11, so on older platforms rows appear and vanish
		// without animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayoutTransition(new LayoutTransition());
		}
		
		setOrientation(LinearLayout.VERTICAL);
		
		// 0 - main view
		ItemView main = WidgetFactory.create(kind, context, modulenum, 0);
		
		if (main != null) {
			main.setItemIndex(modulenum);
			setMainView(main);
		}
		

		// 1 - hidden view
		ItemView hidden = WidgetFactory.create(kind, context, modulenum, 1);
		
		// Within the constructor, only the hidden row is made focusable and given the state
		// listener.
		if (hidden != null) {
			hidden.setItemIndex(modulenum);
			hidden.getView().setFocusable(true);
			hidden.addListener(listener);
			setHiddenView(hidden);
		}
		
	}
	
	
	public void setMainView(ItemView view) {
		if (mainView != null) this.removeView(mainView.getView());
		mainView = view;
		if (mainView != null) {
			this.addView(mainView.getView(), 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	/**
	 * Inserting at index 1 keeps the hidden row below the main row at index 0; a new hidden row is
	 * made GONE on insert regardless of hiddenVisible.
	 */
	public void setHiddenView(ItemView view) {
		if (hiddenView != null) this.removeView(hiddenView.getView());
		hiddenView = view;
		if (hiddenView != null) {
			this.addView(hiddenView.getView(), 1, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			hiddenView.getView().setVisibility(View.GONE);
		}
	}
	
	
	
	public View getMainView() {
		return mainView.getView();
	}
	
	public View getHiddenView() {
		return hiddenView.getView();
	}
	
	/**
	 * The layout's own itemIndex stays -1 from construction until this is called; the constructor
	 * sets the index only on the rows.
	 */
	public void setItemIndex(int module) {
		this.itemIndex = module;
		if (mainView  != null) mainView.setItemIndex(module);
		if (hiddenView  != null) hiddenView.setItemIndex(module);
	}
	
	public int getItemIndex() {
		return itemIndex;
	}
	
	public void showHiddenView() {
		if (!hiddenVisible && hiddenView != null) {
			hiddenView.getView().setVisibility(View.VISIBLE);
			hiddenVisible = true;
		}
	}

	/**
	 * Runs when the row is showing, or once after itemIndex differs from the value stored at the
	 * last hide, so the row is forced GONE even if hiddenVisible is already false; e.g. hidden at
	 * index 3, then setItemIndex(5), a call hides again and records 5.
	 */
	public void hideHiddenView() {
		if (hiddenVisible || hiddenIndex != itemIndex) {
			hiddenView.getView().setVisibility(View.GONE);
			hiddenVisible = false;
			hiddenIndex = itemIndex;
			invalidate();
		}
	}
	
	
	@Override
	public void setSelected(boolean selected) {
		if (mainView != null) mainView.getView().setSelected(selected);
		if (hiddenView != null) hiddenView.getView().setSelected(selected);
		super.setSelected(selected);
	}

}
