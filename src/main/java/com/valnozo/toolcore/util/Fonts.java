package com.valnozo.toolcore.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces loaded once from the app's assets: the icon font drawn on buttons and menus, and the
 * weather icon font.
 */
public class Fonts {

	static Typeface loadAsset(Context context, String path) {
		try {
			return Typeface.createFromAsset(context.getAssets(), path);
		} catch (RuntimeException e) {
			// A missing asset leaves the caller's paint with its default typeface.
			return null;
		}
	}

	public static class FontLoader {
		private static Typeface typeface;

		public static synchronized Typeface load(Context context) {
			if (typeface == null) {
				typeface = loadAsset(context, "fonts/fontawesome-webfont.ttf");
			}
			return typeface;
		}

		public static Typeface getTypeface(Context context) {
			return load(context);
		}
	}

	public static class IconFont {
		public static Typeface getTypeface(Context context) {
			return FontLoader.load(context);
		}
	}

	public static class IconFontLoader {
		private static Typeface typeface;

		public static synchronized Typeface getTypeface(Context context) {
			if (typeface == null) {
				typeface = loadAsset(context, "fonts/weathericons.ttf");
			}
			return typeface;
		}
	}
}
