package com.valnozo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.valnozo.util.compat.CompatApi;

/**
 * App-wide entry to the platform adapter chosen by util.compat.ActivityTransitions and to the
 * platform settings derived from it.
 */
public class AppGlobals {

	private static AppGlobals instance;
	private final Settings settings = new Settings();

	public static synchronized AppGlobals getInstance() {
		if (instance == null) instance = new AppGlobals();
		return instance;
	}

	public Settings getSettings() {
		return settings;
	}

	public static class Settings {
		public boolean isGeocoderEnabled() {
			return adapter().isGeocoderPresent();
		}
	}

	static CompatApi adapter() {
		return com.valnozo.util.compat.ActivityTransitions.getInstance().getAdapter();
	}

	/**
	 * One helper over the adapter.
	 */
	public static class ActivityTransitions {

		private static ActivityTransitions instance;
		private final Helper helper = new Helper();

		public static synchronized ActivityTransitions getInstance() {
			if (instance == null) instance = new ActivityTransitions();
			return instance;
		}

		public Helper getDelegate() { return helper; }
	}

	public static class Helper {

		// activity transitions
		public void applyTransition(Activity activity, int enterAnim, int exitAnim) {
			adapter().overridePendingTransition(activity, enterAnim, exitAnim);
		}

		public void overrideTransition(Activity activity, int enterAnim, int exitAnim) {
			adapter().overridePendingTransition(activity, enterAnim, exitAnim);
		}

		public void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
			adapter().overridePendingTransition(activity, enterAnim, exitAnim);
		}

		// car mode
		public void register(Context context) {
			adapter().enableCarMode(context);
		}

		public void unregister(Context context) {
			adapter().disableCarMode(context);
		}

		public boolean isRegistered(Context context) {
			return adapter().isInCarMode(context);
		}

		// display
		public void setFullscreen(Activity activity, boolean fullscreen) {
			adapter().setButtonBrightness(activity, fullscreen);
		}

		public int getOrientation(Context context) {
			return adapter().getDisplayRotation(context);
		}

		// views and hardware acceleration
		public void register(View view, int layerType) {
			adapter().setLayerType(view, layerType);
		}

		public boolean isRegistered(View view) {
			return adapter().isViewHardwareAccelerated(view);
		}

		public boolean supports(View view) {
			return adapter().isViewHardwareAccelerated(view);
		}

		public boolean isGlowDisabled(View view) {
			return adapter().isViewHardwareAccelerated(view);
		}

		public boolean isViewAccelerated(View view) {
			return adapter().isViewHardwareAccelerated(view);
		}

		public boolean isHardwareAccelerated(Canvas canvas) {
			return adapter().isCanvasHardwareAccelerated(canvas);
		}

		public boolean isCanvasAccelerated(Canvas canvas) {
			return adapter().isCanvasHardwareAccelerated(canvas);
		}
	}
}
