// Stand-in for the Google Mobile Ads AdSize (not served by Maven Central): the banner sizes in dp; -1 means the
// full width of the screen.
package com.google.android.gms.ads;

public final class AdSize {
	public static final int FULL_WIDTH = -1;

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
