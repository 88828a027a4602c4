package com.valnozo.core.overlay2;

/**
 * One overlay window as placed on the setup panel: a shape centred at x, y.
 * Shape 0 is a circle, 2 a rounded rectangle, any other value a rectangle.
 */
public class Indicator {
	public int id;
	public int type;
	public String label;
	public float x;
	public float y;
	public float width;
	public float height;
	public float cornerRadiusX = 0;
	public float cornerRadiusY = 0;
	public int shape;
	public int alpha = 255;

	private float radius;

	public Indicator(int type, String label, int x, int y, int width, int height, int shape) {
		this.id = type;
		this.type = type;
		this.label = label;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.shape = shape;
		radius = Math.min(width, height) / 2;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public boolean contains(float px, float py) {
		return Math.abs(px - x) <= width / 2 && Math.abs(py - y) <= height / 2;
	}

	public void copyFrom(Indicator other) {
		x = other.x;
		y = other.y;
		width = other.width;
		height = other.height;
		cornerRadiusX = other.cornerRadiusX;
		cornerRadiusY = other.cornerRadiusY;
		shape = other.shape;
		label = other.label;
		alpha = other.alpha;
		radius = other.radius;
	}
}
