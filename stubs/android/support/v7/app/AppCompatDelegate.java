// Stand-in for the appcompat AppCompatDelegate (not served by Maven Central): content and menu calls go straight to the
// activity's window, whose framework action bar needs no extra lifecycle work.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class AppCompatDelegate {
	private final Activity activity;

	private AppCompatDelegate(Activity activity) {
		this.activity = activity;
	}

	public static AppCompatDelegate create(Activity activity, AppCompatCallback callback) {
		return new AppCompatDelegate(activity);
	}

	public void installViewFactory() {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onPostCreate(Bundle savedInstanceState) {
	}

	public MenuInflater getMenuInflater() {
		return new MenuInflater(activity);
	}

	public void setContentView(int layoutResID) {
		activity.getWindow().setContentView(layoutResID);
	}

	public void setContentView(View view) {
		activity.getWindow().setContentView(view);
	}

	public void setContentView(View view, ViewGroup.LayoutParams params) {
		activity.getWindow().setContentView(view, params);
	}

	public void addContentView(View view, ViewGroup.LayoutParams params) {
		activity.getWindow().addContentView(view, params);
	}

	public void onPostResume() {
	}

	public void setTitle(CharSequence title) {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void invalidateOptionsMenu() {
		activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
	}
}
