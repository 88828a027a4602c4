package com.valnozo.core;

import android.support.v7.app.d;

abstract public class BaseRefreshActivity extends d {
	/**
	 * Subclasses reload whatever they display when asked.
	 */
	public abstract void refreshContent();
}
