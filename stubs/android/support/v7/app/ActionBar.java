// Stand-in for the appcompat ActionBar (not served by Maven Central): hands on to the framework ActionBar of the
// activity's window; tab callbacks get a support-v4 FragmentTransaction, committed after the callback as appcompat does.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class ActionBar {
	public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;
	public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

	public interface TabListener {
		void onTabSelected(Tab tab, FragmentTransaction ft);
		void onTabUnselected(Tab tab, FragmentTransaction ft);
		void onTabReselected(Tab tab, FragmentTransaction ft);
	}

	public class Tab implements android.app.ActionBar.TabListener {
		final android.app.ActionBar.Tab tab;
		private TabListener listener;

		Tab(android.app.ActionBar.Tab tab) {
			this.tab = tab;
			tab.setTabListener(this);
		}

		public Tab setText(CharSequence text) {
			tab.setText(text);
			return this;
		}

		public Tab setIcon(android.graphics.drawable.Drawable icon) {
			tab.setIcon(icon);
			return this;
		}

		public Tab setTabListener(TabListener l) {
			listener = l;
			return this;
		}

		public int getPosition() {
			return tab.getPosition();
		}

		@Override
		public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction unused) {
			FragmentTransaction ft = begin();
			if (listener != null) listener.onTabSelected(this, ft);
			commit(ft);
		}

		@Override
		public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction unused) {
			FragmentTransaction ft = begin();
			if (listener != null) listener.onTabUnselected(this, ft);
			commit(ft);
		}

		@Override
		public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction unused) {
			FragmentTransaction ft = begin();
			if (listener != null) listener.onTabReselected(this, ft);
			commit(ft);
		}
	}

	private final FragmentActivity activity;
	private final android.app.ActionBar bar;

	ActionBar(FragmentActivity activity, android.app.ActionBar bar) {
		this.activity = activity;
		this.bar = bar;
	}

	private FragmentTransaction begin() {
		return activity.getSupportFragmentManager().beginTransaction().disallowAddToBackStack();
	}

	private static void commit(FragmentTransaction ft) {
		if (!ft.isEmpty()) ft.commit();
	}

	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void setNavigationMode(int mode) {
		bar.setNavigationMode(mode);
	}

	public void setSelectedNavigationItem(int position) {
		bar.setSelectedNavigationItem(position);
	}

	public Tab newTab() {
		return new Tab(bar.newTab());
	}

	public void addTab(Tab tab) {
		bar.addTab(tab.tab);
	}
}
