/*
 * Callback telling listeners an item was marked for DELETE or EXPORT.
 */
package com.valnozo.core.tracks;

public interface IItemMarkListener {
	static final int DELETE = 0;
	static final int EXPORT = 1;
	void trackMarked(int what, boolean state, long id);
}
