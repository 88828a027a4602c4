/*
 * Callback that receives the visible map bounds after a pan or zoom.
 */
package com.valnozo.core.map;

import com.valnozo.toolcore.geometry.NGeoBounds;

public interface IMapEvents {
	public void onCameraChange(NGeoBounds bounds);
}
