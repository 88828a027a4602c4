/*
 * Hosts two pages in a looping horizontal scroller: the supplied address view as tool 0 and a
 * media control view as tool 1. The selected page is saved to PREF_SHOW_ADDRESS in onToolSelected
 * and restored by snapToSavedTool. Pause, activity, night mode and location go to the address
 * view, and music package calls go to the media view, so addContentViews must run before those
 * calls.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.util.ToolScroller;
import com.valnozo.util.ToolView;

public class AddressViewEx extends ToolScroller implements ToolScroller.ToolChangeListener {

	private static String	LOG_TAG			= "AddressViewEx";

	private ToolView		addressView		= null;
	private ToolView		musicView		= null;

	public final int		addressTool		= 0;
	public final int		musicTool		= 1;

	private int addressMode = 0;

	private boolean			nightMode		= false;

	private Context context;

	public AddressViewEx(Context context) {
		super(context);

		this.context = context;

		dragThreshold = ViewConfiguration.get(context).getScaledScrollBarSize() * 4;
		loopEnabled = true;

		this.setOrientation(LinearLayout.HORIZONTAL);

		this.setOnToolChangeListener(this);

		// No pages exist yet at construction, so this only reads the saved page index.
		reloadPreferences();
	}

	/**
	 * The address view must be an AddressView for the cast in setLocation to succeed; the media
	 * view is created here with the given id and reset at once.
	 */
	public void addContentViews(ToolView addr,  int musId) {

		addressView = addr;
		this.addView(addressView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		musicView = new MediaControlView(context);
		musicView.setId(musId);

        this.addView(musicView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		musicView.reset();
	}

	public void snapToSavedTool() {
		scrollToTool(addressMode);
	}

	@Override
	public void removeAllTools() {
	}

	public void setActive(boolean active) {
		if (addressView != null)
			addressView.setActive(active);
	}

	public void setPause(boolean pause) {
		if (addressView != null)
			addressView.setPause(pause);
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		// No null check here, so calling this before addContentViews throws NullPointerException.
		addressView.setNightMode(nightMode);
	}

	public void reloadMusicPreferences() {
		if (musicView != null)
			musicView.reset();
	}

	public void reloadPreferences() {
		if (addressView != null)
			addressView.reset();
		if (musicView != null)
			musicView.reset();

		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
		if (prefs != null) {
			addressMode = prefs.getInt("PREF_SHOW_ADDRESS", 0);
		}
	}

	public void setLocation(Location location) {
		if (addressView != null)
			((AddressView) addressView).setLocation(location);
	}

	/**
	 * Like setNightMode, this needs musicView to exist.
	 */
	public void setMusicPlayer(String current_package) {
		((MediaControlView) musicView).setCurrentMusicPackage(current_package);
	}

	public boolean isMusicPackageAvailable(String musicPackage) {
		return ((MediaControlView) musicView).isMusicPackage(musicPackage);
	}

	@Override
	public void onToolSelected(ToolScroller scroller, int tool) {
		addressMode = tool;
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putInt("PREF_SHOW_ADDRESS", tool);

				// commit writes synchronously on the calling thread.
				e.commit();
			}
		}
	}

	@Override
	public void onToolDeselected(ToolScroller scroller, int tool) {
	}

}
