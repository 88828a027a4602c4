/*
 * Wraps a framework PreferenceActivity in an AppCompatDelegate so AppCompat views and menus work
 * inside it. Content-view, menu-inflater, title and lifecycle calls are routed to one lazily
 * created delegate. The preference manager is pointed at the data store of the current profile's
 * preferences.
 */
package com.valnozo.core.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * This adds the AppCompat delegate to a PreferenceActivity, passing content, menu and lifecycle
 * calls on to it. Its preferences are kept in the current profile.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

    /**
     * Created on first use by getDelegate and kept for the activity's life, so each forwarded call
     * reaches the same delegate.
     */
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The view factory must be installed before super.onCreate inflates any views, otherwise
    	// AppCompat widgets are not substituted.
    	getDelegate().installViewFactory();
    	getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Assumes the current profile's preferences object is an AppPreferences; preferences shown
        // here then read and write through its data store instead of the default shared
        // preferences.
        getPreferenceManager().setPreferenceDataStore(((AppPreferences) ProfileManager.getCurrentPrefs(this)).getDataStore());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
    	getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
    	getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
    	getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
    	getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the AppCompat action bar title in step with the framework title.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Lazy creation lets the forwarded calls work whichever of them runs first.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
        	delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
