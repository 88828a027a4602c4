/*
 * Process-wide setup: builds the shared singletons in onCreate, installs the default event bus
 * once, sets the dark theme and chains a handler that logs any uncaught exception. It also holds
 * an EntryRegistry and a counter that other code can read and change.
 */
package com.valnozo.core;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.valnozo.core.cache.EntryRegistry;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.sensors.UnitsFormatter;
import com.valnozo.core.track.db.TrackListManager;
import com.valnozo.toolcore.poi.PoiService;
import com.valnozo.toolcore.theme.ThemeManager;
import com.valnozo.toolcore.util.Fonts.FontLoader;
import com.valnozo.toolcore.weather.WeatherFetcher;

public class SpeedometerApplication extends MultiDexApplication {

    /**
     * Changed only through changeCount and reset to zero in onCreate.
     */
    private long counter = 0;
    
    public final EntryRegistry dataStore = new EntryRegistry();
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        counter = 0;
        Context appContext = this.getApplicationContext();
        
        // Theme manager is built first, before the other singletons.
        ThemeManager.getInstance(appContext);
        
        // fetch all global singletons
        // The bus can be installed only once per process; a host that makes a new application object
        // in the same process (Robolectric does, once per test) keeps the first one.
        try {
            EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).installDefaultEventBus();
        } catch (EventBusException e) {
        }
        // The profile and track managers take the application itself; the units, weather and font
        // helpers take the application context.
        ProfileManager.init(this, false);
        TrackListManager.init(this, false);
        PoiService.getInstance(this);
        UnitsFormatter.getInstance(appContext);
        WeatherFetcher.init(appContext);
        FontLoader.load(appContext);
           // The dark theme is applied only above API level 11.
           if( Build.VERSION.SDK_INT > 11 )
               setTheme(R.style.DarkTheme);
        
           // log uncaught exceptions
           final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
           Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
               @Override
               public void uncaughtException(Thread thread, Throwable ex) {
                   // Log exception occurred
                   String tag = "SpeedometerApp Error " + Thread.currentThread().getStackTrace()[2];
                   // Logs the error, then passes it on to the previous default handler.
                   Log.e(tag, String.valueOf(ex.getLocalizedMessage()), ex);
                   if (previousHandler != null)
                       previousHandler.uncaughtException(thread, ex);
               }
           });
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate, before any of the singletons above
        // load their classes.
        MultiDex.install(this);
    }

    public long getCounter() {
        return counter;
    }
    
    /**
     * No lower bound: decreasing from 0 gives -1; three increases and one decrease give 2.
     */
    public void changeCount(boolean increase) {
        if (increase)
            counter++;
        else
            counter--;
    }
}
