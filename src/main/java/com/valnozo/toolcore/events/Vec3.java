/*
 * Immutable holder for three float components x, y and z.
 */
package com.valnozo.toolcore.events;

public class Vec3 {
	public final float x, y, z;
	
	public Vec3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
