/*
 * Builds a dashboard inside one ViewGroup (speedometer, round gauges, two scrolling panels, a
 * toolbar, a bottom address panel and full-screen menu overlays) and routes touches and menu
 * commands from them. measureViews creates most children lazily through tool objects on the
 * hosting activity and sizes them from the screen's shorter side and orientation. onLayout then
 * places them with layoutPortrait or layoutLandscape, which read those measured sizes, and
 * layoutChildren restores a fixed z-order. The portrait flag, viewMode and the preference flags
 * from loadPreferences are shared by the measuring, layout and visibility code. Speedometer taps,
 * tool menus and menu items end in preference changes, shortcut launches or activity calls.
 */
package com.valnozo.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Toast;

import com.valnozo.core.applauncher.AppCacheStore;
import com.valnozo.core.applauncher.AppLauncherDialogs;
import com.valnozo.core.applist.Cell;
import com.valnozo.core.applist.ShortcutCell;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.AddressViewEx;
import com.valnozo.core.views.DateClockView;
import com.valnozo.core.views.PoiButtonView;
import com.valnozo.core.views.SpeedometerView;
import com.valnozo.core.views.TouchButtonManager;
import com.valnozo.core.views.TripStatView;
import com.valnozo.core.weather.WeatherView;
import com.valnozo.core.widget.HexMenuView;
import com.valnozo.core.widget.MainMenu;
import com.valnozo.core.widget.MultiTouchControl;
import com.valnozo.core.widget.hexmenu.HexMenu;
import com.valnozo.core.widget.hexmenu.MenuPanel;
import com.valnozo.core.widget.hexmenu.SpeedLimitWidget;
import com.valnozo.util.AppGlobals;
import com.valnozo.util.AppUtils;
import com.valnozo.util.IdLabel;
import com.valnozo.util.SizeListener;
import com.valnozo.util.ToolScroller;
import com.valnozo.util.ToolView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Speedometer complex View.
 */
public class WorkspaceBase extends ViewGroup implements View.OnClickListener, Animation.AnimationListener, SizeListener,
        ToolView.DataChangedListener, ToolView.TouchEventListener, ToolView.ToolMenuListener, ToolView.TouchActionListener,
        AppLauncherDialogs.ContextActionListener, HexMenu.OnActionListener, HexMenuView.OnActionListener,
        MultiTouchControl.TouchActionListener {
    protected static String TAG = "WorkspaceBase";
    /**
     * Parsed from the string form of the API level; refreshPanels uses it to leave the panels
     * alone on API 13 and below unless the transitions delegate supports this view.
     */
    static final int SDK_INT = Integer.parseInt(Build.VERSION.SDK);
    /**
     * These pixel defaults hold only until init, which replaces smallWidth, smallHeight, bigWidth,
     * bigHeight, topOffset and padding from dimension resources; smallWidth and smallHeight are
     * then passed unchanged to every tool createView call below.
     */
    protected int smallWidth = 80;
    protected int smallHeight = 90;
    protected int bigWidth = 135;
    protected int bigHeight = 135;
    protected int topOffset = 5;
    /**
     * barHeight and itemSize are unscaled units that layout and measure code multiply by density,
     * so at density 2 the bottom bar reserves 106 px and the bottom panel is 128 px tall.
     */
    protected int barHeight = 53;
    protected int itemSize = 64;
    protected int padding = 7;
    /**
     * Set in init from the one_pixel_real dimension; padding and the bar and panel heights scale
     * by it.
     */
    protected float density = 1f;
    /**
     * Long side over short side, so it is at least 1 however the screen is held; init and
     * onMeasure both recompute it, and init enlarges the big compass sizes when it exceeds 1.6.
     */
    protected float aspectRatio = 1f;
    protected int animDuration = 500;
    
    /**
     * Obtained by casting the construction context, so this view can only be built from a
     * SpeedometerBaseActivity; that activity supplies the tool objects that create most child
     * views and receives the app-level actions.
     */
    protected SpeedometerBaseActivity activity;
    
    /**
     * Every child view starts null and is filled in by an add method, most of them called from
     * measureViews, so code that can run before the first measure must check for null.
     */
    protected ToolView speedometer = null;
    protected ToolView fuelGauge = null;
    protected ToolScroller leftPanel = null;
    protected ToolView tempGauge = null;
    protected ToolView weatherView = null;
    /**
     * Built by addToolbarLeft; its creation, measuring, layout and animation-end hiding all run
     * under layoutLock.
     */
    protected AddressViewEx musicPanel = null;
    protected ToolView clockView = null;
    protected ToolScroller rightPanel = null;
    protected ToolView compassView = null;
    protected ToolView compassBig = null;
    protected DateClockView toolbar = null;
    protected ToolView voltageGauge = null;
    protected ToolView batteryView = null;
    protected ToolView parkView = null;
    /**
     * In the code below showBattery decides the voltage gauge's visibility, showPark that of
     * batteryView and showAux that of parkView; loadPreferences reads the first two from
     * preferences.
     */
    protected boolean showBattery = true;
    protected boolean showPark = true;
    protected boolean showAux = false;
    protected HexMenuView menuOverlay = null;
    protected View dialogView = null;
    protected MultiTouchControl touchOverlay = null;
    
    /**
     * Shared by measureClock, both bottom-panel layout methods and onAnimationEnd, so the bottom
     * panel is never created, measured, moved or hidden by two of these paths at once.
     */
    protected Object layoutLock = new Object();

    // GUI states
    public boolean hapticEnabled = false;
    /**
     * init fills these from the display metrics; onMeasure overwrites them with the measure-spec
     * sizes, and measureViews bases every gauge size on them.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /** scaled touch slop for touch events processing */
    private long touchSlopSquared = 25;
    // portrait orientation
    public boolean portrait = false;
    /**
     * onLayout stores here the bounds it was last given.
     */
    private int lastLeft = -1;
    private int lastTop = -1;
    private int lastRight = -1;
    private int lastBottom = -1;
    // measured bounds of speedometer
    protected Rect speedRect = new Rect();
    /**
     * Recomputed by each layout pass as the fuel gauge height divided by 1.8; it sizes the hex
     * menu and sets the horizontal offset onToolMenu adds when it places that menu beside a panel.
     */
    protected float menuScale = 1f;
    /**
     * Last size set by onMeasure, with any zero side replaced by the screen size.
     */
    protected Rect viewRect = new Rect();
    
    // convenience settings fields
    private boolean hapticFeedback = true;
    /**
     * When true, the weather view is child 0 of rightPanel; both layouts then give it the first
     * page dot and start the TripStatView loop at index 1, and refreshWeather adds or removes that
     * child to keep this rule.
     */
    private boolean showWeather = true;

    // animation flag
    protected boolean animating = true;
    protected boolean unused = false;
    
    // View mode indicators
    protected int viewMode = 0;   //  0 - normal, 1 - speedometer only
    
    protected HexMenu hexMenu = null;
    protected MenuPanel compassMenu = null;
    protected SpeedLimitWidget menuSpeed = null;
    protected MainMenu menuBikers = null;
    /**
     * Each flag is set by the matching show method and cleared by the matching hide method; the
     * command-menu onAction clears menuOpen only in view mode 0.
     */
    public boolean menuOpen = false;
    public boolean compassOpen = false;
    public boolean speedOpen = false;
    public boolean bikersOpen = false;
    public boolean navOpen = false;
    /**
     * Atomic so the DOWN handler can test and set it in one step: getAndSet(true) lets only the
     * first DOWN of a gesture build the overlay, and onTouchAction clears it when the overlay
     * reports UP or CANCEL.
     */
    protected AtomicBoolean touchActive = new AtomicBoolean(false);
    /**
     * Start point of the current speedometer gesture; touchMoved turns true once the gesture
     * passes the touch slop and stays true until the next DOWN.
     */
    protected int touchStartX = 0;
    protected int touchStartY = 0;
    protected boolean touchMoved = false;
    
    // gesture control mode of the speedometer
    protected boolean menuMode = false;
    
    // label for launcher setup menu
    protected IdLabel app1 = new IdLabel(0, "App 1");
    protected IdLabel app2 = new IdLabel(1, "App 2");
    protected IdLabel app3 = new IdLabel(2, "App 3");
    
    /**
     * Caps leftApps in init and addLeftApp; onToolMenu shows that many slots and puts the
     * empty-slot hint on the first free one.
     */
    protected int leftAppCount = 3;
    /**
     * Shortcut cells for the fuel gauge's hex menu; a cell's list index is the item code, 0 to
     * leftAppCount - 1, that comes back to onSizeChanged.
     */
    protected LinkedList<Cell> leftApps = new LinkedList<Cell>();
    
    protected int rightAppCount = 3;
    /**
     * Media shortcut cells for the bottom panel's menu; their item codes are the list index plus
     * 70, and addRightApp and onSizeChanged leave at most one of them marked selected as the
     * current player.
     */
    protected LinkedList<Cell> rightApps = new LinkedList<Cell>();
    
    
    // application launch dialogs object
    AppLauncherDialogs appDialog = null;
    
    /** String for empty app shortcut hint*/
    private String emptyAppHint = "Tap to add\na new item";
    
    // CONSTRUCTOR
    public WorkspaceBase(Context context) {
        super(context);
        // The cast comes before init because init reads the launcher stores from the activity.
        activity = (SpeedometerBaseActivity)context;
        init(context);
    }
    
    /**
     * Runs once from the constructor: reads screen size and dimension resources, derives padding
     * and compass sizes, loads preferences through refreshLayout, then restores both shortcut
     * lists from the activity's launcher stores. Child views are not created here; measureViews
     * does that later.
     */
    protected void init(Context context) {
        setBackgroundColor(Color.BLACK);

        // Tablets get hapticEnabled, which in landscape lifts the lower bar from 0.6 of the bar
        // height to the full bar height plus padding.
        hapticEnabled = AppUtils.isTablet();
        
        // The platform slop is widened by half and stored squared, so onTouchIntercept can compare
        // it with dX*dX + dY*dY without a square root: a slop of 8 px gives 12 px and a stored
        // 144.
        float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 1.5f;
        touchSlopSquared = (long)(touchSlop * touchSlop);
        
        
        // Initial screen size from the default display; onMeasure replaces it with the size the
        // parent actually offers.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        
        // Example: 1280 x 720 in either orientation gives 1280 / 720 = 1.78.
        if ((float)screenHeight > screenWidth)
            aspectRatio = (float)screenHeight / (float)screenWidth;
        else
            aspectRatio = (float)screenWidth / (float)screenHeight;
        

        Resources res = getResources();
        // The hint text comes from the new_speedcall resource; onToolMenu puts it on the first
        // empty shortcut slot.
        emptyAppHint = res.getString(R.string.new_speedcall);

        float scale = metrics.widthPixels / 320;
        smallWidth = res.getDimensionPixelSize(R.dimen.compass_small_width);
        smallHeight = res.getDimensionPixelSize(R.dimen.compass_small_height);
        // The big compass sizes use half of their dimension resources.
        bigWidth = res.getDimensionPixelSize(R.dimen.compass_big_width)/2;
        bigHeight = res.getDimensionPixelSize(R.dimen.compass_big_height)/2;
  
        topOffset = res.getDimensionPixelSize(R.dimen.compass_top_offset);
        density = AppUtils.identity( res.getDimension(R.dimen.one_pixel_real)); 
        // Padding scales 7 by density: density 2 gives 14 px, and density 1.5 gives 10 because
        // 10.5 is truncated.
        padding = (int)(7f * density);
        
        // Screens whose longer side is 400 px or less override that with a fixed 2 px padding.
        if (Math.max(screenWidth, screenHeight) <= 400) {
            padding = 2;
         }
        
        // correct big compass size for 16:9 screens
        if (aspectRatio > 1.6) {
            // The compound assignment multiplies in floating point and truncates back to int: 67
            // becomes 73 and 100 becomes 110.
            bigWidth *= 1.1;
            bigHeight *= 1.1;
        }
        
        
        // On this first call the menu fields are still null, so refreshLayout only loads
        // preferences, resets the activity's tools and refreshes the touch button manager.
        refreshLayout();
        
        // Up to leftAppCount cells are restored from the primary launcher store after it loads;
        // null entries are skipped but still use up an index, so a store of [a, null, b, c] with a
        // count of 3 yields only a and b.
        if (leftApps != null) {
            // reload Speed Call items
            AppCacheStore acs = activity.primaryLauncher;
            if (acs != null) {
                acs.load();
                List<Cell> cells = acs.getItems();
                if (cells != null && cells.size() > 0) {
                    for(int i=0; i<leftAppCount && i < cells.size(); ++i) {
                        Cell cell = cells.get(i);
                        if (cell != null)
                            leftApps.add(cell);
                    }
                }
            }
        }
        
        // The media launcher store is loaded and restored into rightApps in the same way.
        if (rightApps != null) {
            // reload Speed Call items
            AppCacheStore acs = activity.mediaLauncher;
            if (acs != null) {
                acs.load();
                List<Cell> cells = acs.getItems();
                if (cells != null && cells.size() > 0) {
                    for(int i=0; i<leftAppCount && i < cells.size(); ++i) {
                        Cell cell = cells.get(i);
                        if (cell != null)
                            rightApps.add(cell);
                    }
                }
            }
        }
    }
    
    // METHODS --------------------------------------------------------------------------------------------------------------------------------------------
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // remember panels selections
        int lpos = -1;
        int rpos = -1;
        // Panel positions are read before layoutChildren and re-applied after it, so a re-layout
        // keeps each scroller on the tool it was showing; -1 marks a missing panel and is not
        // re-applied.
        if (leftPanel != null)
            lpos = leftPanel.getCurrentTool();
        if (rightPanel != null)
            rpos = rightPanel.getCurrentTool();
        
        layoutChildren();
        
        // restore panels states
        if (leftPanel != null && lpos != -1)
            leftPanel.setCurrentTool(lpos);
        if (rightPanel != null && rpos != -1)
            rightPanel.setCurrentTool(rpos);
        
        // The bottom panel likewise returns to its saved tool after being moved.
        if (musicPanel != null)
            musicPanel.snapToSavedTool();
        
        // The parent's bounds are only recorded; the layout methods work from getMeasuredWidth and
        // getMeasuredHeight.
        lastLeft = left;
        lastTop = top;
        lastRight = right;
        lastBottom = bottom;
    }
    
    
    /**
     * Lays out the child views for the current orientation and restores their z-order.
     */
    protected void layoutChildren()
    {
        // The orientation was fixed by the last onMeasure.
        if (portrait) {
            layoutPortrait();
        } else {
            layoutLandscape();
        }
        // Each bringChildToFront moves its view to the end of the drawing order, so the last call
        // ends on top: panels and gauges first, then the hex and slide menus, the dialog view and
        // finally the touch overlay above everything.
        bringChildToFront(compassView);
        if (weatherView != null)
            bringChildToFront(weatherView);
        if (leftPanel != null)
            bringChildToFront(leftPanel);
        if (rightPanel != null)
            bringChildToFront(rightPanel);
        bringChildToFront(speedometer);
        bringChildToFront(clockView);
        if (batteryView != null)
            bringChildToFront(batteryView);
        if (parkView != null)
            bringChildToFront(parkView);
        bringChildToFront(tempGauge);
        bringChildToFront(fuelGauge);
        bringChildToFront(voltageGauge);
        bringChildToFront(hexMenu);
        bringChildToFront(menuOverlay);
        bringChildToFront(compassMenu);
        bringChildToFront(menuSpeed);
        bringChildToFront(menuBikers);
        bringChildToFront(dialogView);
        bringChildToFront(touchOverlay);
    }
    
    protected void layoutLandscape()
    {
        // Works from the measured size rather than the layout bounds, so it depends on a prior
        // onMeasure or setViewMode having measured this view and its children.
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        int centerX = width/2;

        // Example: height 720, barHeight 53 and density 2 give 720 - 63.6 = 656.4; with
        // hapticEnabled and padding 14 it becomes 720 - 106 - 14 = 600.
        float lowerBar = height - barHeight * density * 0.6f;
        if (hapticEnabled) {
            lowerBar = height - barHeight * density - padding;
        }
        
        Rect rect = null;
        int offsetY = padding;
        
        // Speedometer-only mode uses the full height and drops the top offset.
        if (viewMode == 1) {
            lowerBar = height; 
            offsetY = 0;
        }
        
        
        int halflower = (int)((float)lowerBar/2);
        
        // layout speedometer
        rect = new Rect(centerX - (int)((float)speedometer.getMeasuredWidth()/2), offsetY, centerX + (int)((float)speedometer.getMeasuredWidth()/2), padding + speedometer.getMeasuredHeight());
        // The speedometer is centred horizontally: width 1280 and a 600 px speedometer give left
        // 340 and right 940. In mode 1 it is stretched to the full width.
        if (viewMode == 1) {
            rect.left = 0;
            rect.right = width;
        }
        speedometer.layout(rect.left, rect.top, rect.right, rect.bottom);
        
        // layout clock
        Rect clockRect = new Rect();
        // Screens under 400 px on the long side keep the clock at the left padding with its full
        // height above lowerBar; larger screens put it flush left and let 5 percent hang below
        // lowerBar. Example: a 300 px clock and lowerBar 656.4 give top 371.
        clockRect.left = padding;
        if (Math.max(screenWidth, screenHeight) < 400) {
            clockRect.top = (int)(lowerBar - clockView.getMeasuredHeight());    // makes a space for toolbar menu
         }
        else {
            clockRect.top = (int)(lowerBar - (clockView.getMeasuredHeight() * 0.95f));    // makes a space for toolbar menu
            clockRect.left = 0;
        }
        clockRect.right = clockRect.left + clockView.getMeasuredWidth();
        clockRect.bottom = clockRect.top + clockView.getMeasuredHeight();
        
        // In mode 1 the clock, fuel gauge, temperature gauge and toolbar are shifted one full
        // width to the right, off screen, rather than removed.
        if (viewMode == 1) {
            clockRect.offset(width, 0);
        }
        clockView.layout(clockRect.left, clockRect.top, clockRect.right, clockRect.bottom);
        
        // clockRect.width()/2 is integer division before the 0.85 factor: a 301 px clock gives 150
        // and a scale of 127.5 for the overlay menus.
        float ovrlScale = 0.85f * (clockRect.width()/2);
        
        // menuOverlay
        if (menuOverlay != null)
            menuOverlay.layout(ovrlScale, rect.centerX(), height/2);
        // Like the menuOverlay call above, these take a scale and a centre rather than bounds: the
        // slide menus are centred on the speedometer's horizontal centre and the vertical middle
        // of the view, and their full-screen bounds are set near the end.
        if (compassMenu != null)
            compassMenu.setMenuSize(ovrlScale, rect.centerX(), height/2);
        if (menuSpeed != null)
            menuSpeed.setMenuSize(ovrlScale, rect.centerX(), height/2);
        if (menuBikers != null)
            menuBikers.setMenuSize(ovrlScale, rect.centerX(), height/2);
        
        // layout battery
        Rect battRect = new Rect();
        // The fuel gauge's right edge lines up with the speedometer's, and its bottom sits a full
        // bar height plus padding above the bottom whatever hapticEnabled says: height 720,
        // density 2 and padding 14 give bottom 600.
        battRect.right = rect.right;
        battRect.left = battRect.right - fuelGauge.getMeasuredWidth();
        battRect.bottom = (int)(height - barHeight * density - padding);
        battRect.top = battRect.bottom - fuelGauge.getMeasuredHeight();
        
        if (viewMode == 1) {
            battRect.offset(width, 0);
        }
        fuelGauge.layout(battRect.left, battRect.top, battRect.right, battRect.bottom);
        
        // navigation menu scale
        if (hexMenu != null) {
            // The hex menu size follows the fuel gauge: a 252 px gauge gives menuScale 140, and
            // the menu keeps its current origin.
            menuScale = (float)(battRect.height())/1.8f;
            hexMenu.setMenuSize(menuScale, hexMenu.getOriginX(), hexMenu.getOriginY());
        }
        
        // layout temperature
        Rect tempRect = new Rect();
        // The temperature gauge goes to the right edge (one padding in on screens under 400 px)
        // with its top level with the clock's; both are moved again once the panels are placed.
        tempRect.right = width - padding;
        if (Math.max(screenWidth, screenHeight) >= 400) {
            tempRect.right = width;
         }
        tempRect.left = tempRect.right - tempGauge.getMeasuredWidth();
        tempRect.top = clockRect.top;
        tempRect.bottom = tempRect.top + tempGauge.getMeasuredHeight();
        
        if (viewMode == 1) {
            tempRect.offset(width, 0);
        }
        tempGauge.layout(tempRect.left, tempRect.top, tempRect.right, tempRect.bottom);
        
        // layout toolbars
        Rect paddingRect = new Rect();
        // The toolbar is re-measured to the full width less padding on both sides while keeping
        // the height measureViews gave it; paddingRect becomes the content area between the
        // toolbar and the top of the temperature gauge.
        if (toolbar != null) {
            int hc = toolbar.getMeasuredHeight();
            toolbar.measure(MeasureSpec.makeMeasureSpec(width - padding * 2 , MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hc, MeasureSpec.EXACTLY));
            if (viewMode == 1) {
                toolbar.layout(width + padding, padding / 2, width - padding + width, padding + toolbar.getMeasuredHeight());
            } else {
                toolbar.layout(padding, padding / 2, width - padding, padding + toolbar.getMeasuredHeight());
            }
            paddingRect.top = padding + toolbar.getMeasuredHeight();
        } else {
            paddingRect.top = padding;
        }
        paddingRect.left = padding;
        paddingRect.right = width - padding;
        paddingRect.bottom = tempRect.top;
        
        // In mode 1 the content area moves one full height down, off screen.
        if (viewMode == 1) {
            paddingRect.offset(0, height);
            }
        
        // measure panels
        int panelWidth = ((centerX - (rect.width() / 3) - padding));
        // panelWidth runs from the left padding to one third of the speedometer width left of
        // centre: 640 - 200 - 14 = 426 for a 600 px speedometer on a 1280 px screen. freeSpace is
        // the gap left of the speedometer, 340 - 14 = 326.
        int freeSpace = ((rect.left - padding));
        
        // With no gap left of the speedometer, the panels and weather view are neither re-measured
        // nor placed here.
        if (freeSpace > 0) {   // good screen
            if (weatherView != null) {
                weatherView.measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(paddingRect.height() - padding, MeasureSpec.EXACTLY));
                // The weather view is one padding shorter than the panel area.
                weatherView.layout(padding, paddingRect.top, padding + panelWidth, paddingRect.bottom - padding);
                ((WeatherView)weatherView).setVisibleWidth(freeSpace);
            }
            if (leftPanel != null) {
                leftPanel.measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(paddingRect.height(), MeasureSpec.EXACTLY));
                leftPanel.layout(padding, paddingRect.top, padding + panelWidth, paddingRect.bottom);
                // Every left panel child is cast to TripStatView, so the panel must hold only that
                // type; each is left-aligned and told how much width is visible beside the
                // speedometer.
                int cnCount = leftPanel.getChildCount();
                for (int i=0; i<cnCount; ++i) {
                    TripStatView child = (TripStatView)leftPanel.getChildAt(i);
                    if (child != null) {
                        child.setAlign(Paint.Align.LEFT);
                        child.setVisibleWidth(freeSpace);
                    }
                }
            }
            if (rightPanel != null) {
                rightPanel.measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(paddingRect.height(), MeasureSpec.EXACTLY));
                // The right panel starts one third of the speedometer width right of centre and
                // ends at the right padding: 840 to 1266 in the example, 426 px, the same as
                // panelWidth when the view width is even.
                rightPanel.layout(rect.width() / 3 + centerX, paddingRect.top, paddingRect.right, paddingRect.bottom);
                int cnCount = rightPanel.getChildCount();
                int firstIndex = 0;
                int cell = 0;
                // With showWeather, child 0 is expected to be the weather view and takes the first
                // page dot (cell 0); the TripStatView items follow from cell 1, and setDotState
                // and setPageInfo both receive the full child count, weather included.
                if (showWeather) {
                    // the first child is reserved for the weather view
                    firstIndex = 1;
                    View child = rightPanel.getChildAt(0);
                    if (child instanceof WeatherView) {
                        WeatherView weather = (WeatherView)child;
                        if (weather != null) {
                            weather.setAlign(Paint.Align.RIGHT);
                            weather.setVisibleWidth(freeSpace);
                            weather.setDotState(cnCount, cell);
                            // take the label text size from the next panel item
                            TripStatView firstLeft = (TripStatView)rightPanel.getChildAt(1);
                            // getChildAt returns null when the weather view is the only child, and
                            // this check then skips the dot size.
                            if (firstLeft != null) {
                                weather.dotDiameter = firstLeft.labelTextSize;
                            }
                            ++cell;
                        }
                    }
                }
                // Example: weather plus three stats gives a count of 4 and cells 1, 2 and 3 for
                // the stats.
                for (int i=firstIndex; i<cnCount; ++i) {
                    TripStatView child = (TripStatView)rightPanel.getChildAt(i);
                    if (child != null) {
                        child.setAlign(Paint.Align.RIGHT);
                        child.setVisibleWidth(freeSpace);
                            child.setPageInfo(cnCount, cell);
                        ++cell;
                    }
                }
            }
        }
        
        // Once the panels are placed, the temperature gauge and clock are moved so their tops sit
        // one padding above the right panel's bottom, replacing the tops computed earlier;
        // rightPanel.getBottom reflects whatever layout that panel last received.
        Rect tRect = new Rect();
        // temperature gauge
        tRect.set(tempGauge.getLeft(), tempGauge.getTop(), tempGauge.getRight(), tempGauge.getBottom());
        tRect.offsetTo(tRect.left, rightPanel.getBottom() - padding);
        tempGauge.layout(tRect.left, tRect.top, tRect.right, tRect.bottom);
        
        // clock
        tRect.set(clockView.getLeft(), clockView.getTop(), clockView.getRight(), clockView.getBottom());
        tRect.offsetTo(tRect.left, rightPanel.getBottom() - padding);
        clockView.layout(tRect.left, tRect.top, tRect.right, tRect.bottom);

        // park view
        if (parkView != null) {
            // The park button sits on the clock's bottom line, its left edge 1.8 border widths
            // left of the clock's right edge so it overlaps the clock rim; tRect holds the clock's
            // final bounds at this point.
            Rect parkRect = new Rect(0, 0, parkView.getMeasuredWidth(), parkView.getMeasuredHeight());
            parkRect.offsetTo((int)((float)tRect.right - ((PoiButtonView)parkView).getBorderWidth() * 1.8f), tRect.bottom - parkRect.height());
            parkView.layout(parkRect.left, parkRect.top, parkRect.right, parkRect.bottom);
        }
        
        // Places the bottom panel and the voltage gauge.
        layoutSpeedGauge(height, width, centerX);
        
        if (menuOverlay != null) {
            menuOverlay.layout(0, 0, width, height);
        }
        
        if (compassMenu != null) {
            compassMenu.layout(0, 0, width, height);
            // false tells each slide menu it is in landscape; layoutPortrait passes true.
            compassMenu.setOrientation(false);
        }
        if (menuSpeed != null) {
            menuSpeed.layout(0, 0, width, height);
            menuSpeed.setOrientation(false);
        }
        if (menuBikers != null) {
            menuBikers.layout(0, 0, width, height);
            menuBikers.setOrientation(false);
        }
        if (hexMenu != null) {
            hexMenu.layout(0, 0, width, height);
        }
        if (dialogView != null) {
            dialogView.layout(0, 0, width, height);
        }
        if (touchOverlay != null) {
            touchOverlay.layout(0, 0, width, height);
        }
    }
    
    /**
     * Layout for bottom element - address view
     * @param height
     * @param width
     * @param centerX
     */
    protected void layoutSpeedGauge(int height, int width, int centerX) {
        // layout bottom address panel
        synchronized(layoutLock) {
            // In speedometer-only mode the bottom panel is moved one screen width right and
            // hidden; the voltage gauge is not laid out here and keeps its last bounds, its
            // visibility being handled by setViewMode.
            if (viewMode == 1) {
                if (musicPanel != null) {
                    musicPanel.layout(centerX + width, height - musicPanel.getMeasuredHeight(), centerX + width + musicPanel.getMeasuredWidth(), height);
                    musicPanel.setVisibility(View.INVISIBLE);
                }       
            } else {
                // Normal mode centres the bottom panel on the bottom edge and shows it again; the
                // voltage gauge then takes the bottom-right corner with only four fifths of its
                // measured height, so a 200 px gauge occupies the bottom 160 px.
                if (musicPanel != null) {
                    musicPanel.layout(centerX - musicPanel.getMeasuredWidth()/2, height - musicPanel.getMeasuredHeight(), 
                            musicPanel.getMeasuredWidth()/2 + centerX, height);
                    musicPanel.setVisibility(View.VISIBLE);
                }
                
                // voltage gauge in the lower right corner
                voltageGauge.layout(width - voltageGauge.getMeasuredWidth(), height - ((voltageGauge.getMeasuredHeight() * 4) / 5), width, height);
            }
        }
    }

    /**
     * Creates the bottom panel on first use and measures it exactly to the given length by
     * itemSize * density, 128 px tall with itemSize 64 and density 2; measureViews passes the full
     * view width as the length.
     */
    protected void measureClock(int height) {
        // measure address panel
        if (portrait) {
            synchronized (layoutLock) {
                if (musicPanel == null)
                    addToolbarLeft(height, (int)(itemSize * density));
                musicPanel.measure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(itemSize * density), MeasureSpec.EXACTLY));
            }
        } else {
            synchronized (layoutLock) {
                if (musicPanel == null)
                    addToolbarLeft(height, (int)(itemSize * density));
                musicPanel.measure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(itemSize * density), MeasureSpec.EXACTLY));
            }
        }
    }
    
    /**
     * Touches only the bottom panel; setViewMode uses it to hide or show that panel along with the
     * gauges.
     */
    protected void setSpeedGaugeVisibility(int visibility) {
        if (musicPanel != null)
            musicPanel.setVisibility(visibility);
    }
    
    /**
     * Portrait puts the speedometer at the top, the clock, fuel and temperature gauges on the
     * right above the bottom bar, the panels in the column to their left and the bottom panel
     * under everything; like landscape it uses only measured sizes.
     */
    protected void layoutPortrait() {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        int centerX = width/2;
        
        // Example: height 1280, barHeight 53, density 2 and padding 14 give 1280 - 106 - 14 =
        // 1160.
        float lowerBar = height - barHeight * density - padding;
        Rect rect = null;
        
        // speedometer
        rect = new Rect(centerX - speedometer.getMeasuredWidth()/2, padding*2, centerX + speedometer.getMeasuredWidth()/2, padding*2 + speedometer.getMeasuredHeight());
        // measureViews reset speedRect to the origin; offsetting it here moves it over the
        // speedometer so its centre can anchor the slide menus below.
        speedRect.offset(centerX - speedRect.width()/2, 2*padding);
        // The speedometer is centred at the top with a margin of two paddings; in mode 1 it fills
        // the whole view.
        if (viewMode == 1) {
            rect.set(0, 0, width, height);
        }
        speedometer.layout(rect.left, rect.top, rect.right, rect.bottom);
        
        // clock
        Rect clockRect = new Rect();
        // Clock and fuel gauge are both right-aligned one padding from the right edge; their
        // vertical positions are derived from the temperature gauge below.
        clockRect.left = width - padding - clockView.getMeasuredWidth();
        clockRect.right = clockRect.left + clockView.getMeasuredWidth();
        
            // battery
        Rect battRect = new Rect();
        battRect.left = width - padding - fuelGauge.getMeasuredWidth();
        battRect.right = battRect.left + fuelGauge.getMeasuredWidth();
        
            // temperature
        Rect tempRect = new Rect();
        // The temperature gauge's right edge sits at the fuel gauge's horizontal centre, and its
        // bounds reach one measured height above and below lowerBar, twice its measured height:
        // 200 px measured and lowerBar 1160 give 960 to 1360.
        tempRect.right = battRect.left + fuelGauge.getMeasuredWidth()/2;
        tempRect.left = tempRect.right - tempGauge.getMeasuredWidth();
        tempRect.top = (int)((float)lowerBar - tempGauge.getMeasuredHeight());
        tempRect.bottom = (int)((float)lowerBar + tempGauge.getMeasuredHeight());
        
        // The fuel gauge bottom sits 1.2 times its half height below the temperature top, the half
        // height truncated first: a 240 px gauge with temperature top 960 gives bottom 1104 and
        // top 864.
        battRect.bottom = (int)(tempRect.top + (fuelGauge.getMeasuredHeight()/2) * 1.2f);
        battRect.top = battRect.bottom - fuelGauge.getMeasuredHeight(); 

        // The clock bottom sits at the fuel gauge's vertical centre: 864 + 120 = 984 in the
        // example.
        clockRect.bottom = battRect.top + fuelGauge.getMeasuredHeight()/2;
        clockRect.top = clockRect.bottom - clockView.getMeasuredHeight();
        
        float ovrlScale = 0.85f * (clockRect.width()/2);
        
        // menuOverlay
        if (menuOverlay != null)
            menuOverlay.layout(ovrlScale, speedRect.centerX(), speedRect.centerY());
        if (compassMenu != null)
            compassMenu.setMenuSize(ovrlScale, speedRect.centerX(), speedRect.centerY());
        if (menuSpeed != null)
            menuSpeed.setMenuSize(ovrlScale, speedRect.centerX(), speedRect.centerY());
        if (menuBikers != null)
            menuBikers.setMenuSize(ovrlScale, speedRect.centerX(), speedRect.centerY());
        
        // Screens under 400 px on the long side push the clock down by half and the fuel gauge by
        // 0.7 of the fuel gauge height, and move the temperature gauge left by 0.3 of the fuel
        // gauge width.
        if (Math.max(screenWidth, screenHeight) < 400) {
            int delta = (int)(battRect.height() * 0.5);
            clockRect.offset(0, delta);
            int d2 = (int)(battRect.height() * 0.7);
            battRect.offset(0, d2);
            tempRect.offset((int)(-battRect.width() * 0.3), 0);
        }
        
        fuelGauge.layout(battRect.left, battRect.top, battRect.right, battRect.bottom);
        
        // navigation menu scale
        if (hexMenu != null) {
            menuScale = (float)(battRect.height())/1.8f;
            hexMenu.setMenuSize(menuScale, hexMenu.getOriginX(), hexMenu.getOriginY());
        }
        
        // clock layout
        clockView.layout(clockRect.left, clockRect.top, clockRect.right, clockRect.bottom);
        
        // layout temp gauge
        tempGauge.layout(tempRect.left, tempRect.top, tempRect.right, tempRect.bottom);
        
        // The content area starts just under the speedometer, at 98 percent of its measured height
        // or 95 percent on screens whose long side is 480 px or less.
        float menuK = 0.98f;
        if (Math.max(screenWidth, screenHeight) <= 480)
            menuK = 0.95f;
        
        // Content area: from half a padding on the left to the clock's horizontal centre and down
        // to lowerBar; screens under 400 px stop it at the screen centre.
        Rect paddingRect = new Rect();
        paddingRect.left = padding/2;
        paddingRect.top = (int)(menuK * speedometer.getMeasuredHeight());
        paddingRect.right = padding/2 + clockRect.left + clockRect.width()/2;
        paddingRect.bottom = (int)lowerBar;

        int panelWidth = tempRect.left + (tempRect.right - tempRect.left)/2 - paddingRect.left;
        
        if (Math.max(screenWidth, screenHeight) < 400)
            paddingRect.right = centerX;
        
        // Width left of the temperature gauge, passed to the weather view and each panel item as
        // its visible width.
        int freeSpace = tempRect.left - paddingRect.left;
        
        // The weather view keeps the height measureViews gave it, takes the content width and sits
        // at the top of the content area.
        if (weatherView != null) {
            weatherView.measure(MeasureSpec.makeMeasureSpec(paddingRect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(weatherView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            weatherView.layout(paddingRect.left, paddingRect.top, paddingRect.left + paddingRect.width(),
                    paddingRect.top + weatherView.getMeasuredHeight());
            ((WeatherView)weatherView).setVisibleWidth(freeSpace);
        }
        // The left panel also keeps its measured height and sits at the top of the content area,
        // while the right panel is aligned to the content area's bottom.
        if (leftPanel != null) {
            leftPanel.measure(MeasureSpec.makeMeasureSpec(paddingRect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(leftPanel.getMeasuredHeight(), MeasureSpec.EXACTLY));
            leftPanel.layout(paddingRect.left, paddingRect.top, paddingRect.left + paddingRect.width(),
                    paddingRect.top + leftPanel.getMeasuredHeight());
            int cnCount = leftPanel.getChildCount();
            for (int i=0; i<cnCount; ++i) {
                TripStatView child = (TripStatView)leftPanel.getChildAt(i);
                if (child != null) {
                    child.setAlign(Paint.Align.LEFT);
                    child.setVisibleWidth(freeSpace);
                }
            }
        }
        if (rightPanel != null) {
            int panelWidth2 = paddingRect.width();
            // Above 400 px the right panel ends at the temperature gauge's horizontal centre
            // instead: temperature left 500, width 200 and content left 7 give 600 - 7 = 593 px.
            if (Math.max(screenWidth, screenHeight) > 400) {
                panelWidth2 = tempRect.left + (tempRect.right - tempRect.left)/2 - paddingRect.left;
            }
            rightPanel.measure(MeasureSpec.makeMeasureSpec(panelWidth2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rightPanel.getMeasuredHeight(), MeasureSpec.EXACTLY));
            rightPanel.layout(paddingRect.left, paddingRect.bottom - rightPanel.getMeasuredHeight(),
                    panelWidth2 + paddingRect.left, paddingRect.bottom);
            int cnCount = rightPanel.getChildCount();
            int firstIndex = 0;
            int cell = 0;
            // Same weather-first numbering as in landscape, but left-aligned.
            if (showWeather) {
                // the first child is reserved for the weather view
                firstIndex = 1;
                View first = rightPanel.getChildAt(0);
                WeatherView weather = (first instanceof WeatherView) ? (WeatherView)first : null;
                if (weather != null) {
                    weather.setAlign(Paint.Align.LEFT);
                    weather.setVisibleWidth(freeSpace);
                    weather.setDotState(cnCount, cell);
                    // take the label text size from the next panel item
                    TripStatView firstLeft = (TripStatView)rightPanel.getChildAt(1);
                    if (firstLeft != null) {
                        weather.dotDiameter = firstLeft.labelTextSize;
                    }
                    ++cell;
                }
            }
            for (int i=firstIndex; i<cnCount; ++i) {
                TripStatView child = (TripStatView)rightPanel.getChildAt(i);
                if (child != null) {
                    child.setAlign(Paint.Align.LEFT);
                    child.setVisibleWidth(freeSpace);
                        child.setPageInfo(cnCount, cell);
                    ++cell;
                }
            }
        }
                
            // layout toolbar
        if (toolbar != null) {
            // The toolbar spans from the content left to half a padding from the right edge,
            // keeping its measured height.
            int hc = toolbar.getMeasuredHeight();
            toolbar.measure(MeasureSpec.makeMeasureSpec(width - padding/2 - paddingRect.left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hc, MeasureSpec.EXACTLY));
            toolbar.layout(paddingRect.left, padding/2, width - padding/2, padding + toolbar.getMeasuredHeight());
        }
        if (compassView != null) {
            compassView.layout(paddingRect.left  , padding, paddingRect.left + compassView.getMeasuredWidth(), padding + compassView.getMeasuredHeight());
        }
        if (compassBig != null) {
            compassBig.layout(width - padding/2 - compassBig.getMeasuredWidth(), padding, width - padding/2, padding + compassView.getMeasuredHeight());
        }
        // Portrait places the bottom panel through layoutSpeedGaugeLandscape, which centres it at
        // the bottom and stacks the voltage gauge just above it.
        layoutSpeedGaugeLandscape(height, width, centerX);
        if (menuOverlay != null) {
            menuOverlay.layout(0, 0, width, height);
        }
        if (compassMenu != null) {
            compassMenu.layout(0, 0, width, height);
            // true marks portrait for the slide menus; layoutLandscape passes false.
            compassMenu.setOrientation(true);
        }
        if (menuSpeed != null) {
            menuSpeed.layout(0, 0, width, height);
            menuSpeed.setOrientation(true);
        }
        if (menuBikers != null) {
            menuBikers.layout(0, 0, width, height);
            menuBikers.setOrientation(true);
        }
        if (hexMenu != null) {
            hexMenu.layout(0, 0, width, height);
        }
        if (dialogView != null) {
            dialogView.layout(0, 0, width, height);
        }
        if (touchOverlay != null) {
            touchOverlay.layout(0, 0, width, height);
        }
    }
        
    /**
     * The voltage gauge is laid out only when the bottom panel exists, on top of that panel at the
     * right edge with four fifths of its measured height: a 128 px panel and 200 px gauge on a
     * 1280 px height give 992 to 1152.
     */
    protected void layoutSpeedGaugeLandscape(int height, int width, int centerX) {
        // layout bottom address panel
        synchronized(layoutLock) {
            if (musicPanel != null) {
                musicPanel.layout(centerX - musicPanel.getMeasuredWidth()/2, height - musicPanel.getMeasuredHeight(), 
                        musicPanel.getMeasuredWidth()/2 + centerX, height);
            
                // voltage gauge above the address panel
                voltageGauge.layout(width - voltageGauge.getMeasuredWidth(), height - ((voltageGauge.getMeasuredHeight() * 4) / 5) - musicPanel.getMeasuredHeight(), 
                        width, height - musicPanel.getMeasuredHeight());
            }
        }
    }
    
    /**
     * Takes the offered sizes as the screen size, decides the orientation and sets the measured
     * size before measuring children; children are measured only when both sides exceed 50 px, so
     * a tiny first pass leaves them uncreated.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay();

        screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        screenHeight = MeasureSpec.getSize(heightMeasureSpec);

        if ((float)screenHeight > screenWidth)
            aspectRatio = (float)screenHeight / (float)screenWidth;
        else
            aspectRatio = (float)screenWidth / (float)screenHeight;
        
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (width == 0) width = screenWidth;
        if (height == 0) height = screenHeight;
        viewRect.set(0, 0, width, height);

        // A square view counts as landscape. After this block screenWidth is the shorter side in
        // portrait and the longer one in landscape.
        if (height > width) { // need portrait case
            portrait = true;
            if (screenWidth > screenHeight) { // we have wrong orientation value
                int t = screenWidth;
               screenWidth = screenHeight;
               screenHeight = t;
            }
        } else { // need landscape case
            portrait = false;
            if (screenWidth < screenHeight) { // we have wrong orientation value
                 int t = screenWidth;
                screenWidth = screenHeight;
                screenHeight = t;
            }
        }
        // The measured size is set first so later getMeasuredWidth calls, in setViewMode and the
        // layout methods, see it.
        setMeasuredDimension(width, height);
        if (screenWidth > 50 && screenHeight > 50) {
           measureViews(width, height);
        }
    }
    
    /**
     * Runs from onMeasure and from setViewMode under this view's monitor. It creates any missing
     * child and then measures each from the screen's shorter side, so its first full run also
     * builds the view tree.
     */
    private synchronized void measureViews(int width, int height) {
        // A side no larger than two paddings leaves nothing to size; this is also where
        // setViewMode stops before the first measure, when both sizes are 0.
        if (width <= padding * 2 || height <= padding * 2) return;
        
        // Border width is 2 percent of the shorter side: 14.4 px on a 1280 x 720 view.
        float frameHiliteBkgWidth = Math.min(width, height) * 0.02f;

        // kW2 and kH2 below take the smaller and larger of these ratios; most gauges are created
        // with the larger and measured with the smaller.
        float kW = (float)width / (float)screenWidth; // horizontal scale
        float kH = (float)height / (float)screenHeight; // vertical scale
        // big tool scale
        float portraitScale = (float)Math.max(screenWidth, screenHeight) / (float)Math.min(screenWidth, screenHeight);
        
        int speedoDim = Math.min(screenWidth, screenHeight);
        // Screens with a long-to-short ratio under 1.6 shrink speedoDim proportionally: 1024 x 768
        // gives 1.333 and 768 * 0.833 = 640, while 1280 x 720 (1.78) keeps 720.
        if (portraitScale < 1.6) { // if it is a standard screen
            speedoDim = (int)(speedoDim * (portraitScale / 1.6));
        }
        
        // diffDim is how much shorter the view is than the screen height; with diffDim 0 the
        // speedometer scale starts equal to speedoDim.
        int diffDim = screenHeight - height;
        int spdScale = speedoDim - diffDim;
        
        float lowerBar = barHeight * density;
        
        // Landscape also gives up the bottom bar: 720 - 53 * 2 = 614 at density 2.
        if (!portrait) {
            spdScale = (int)(spdScale - lowerBar);
    }
        
        // The gauge factor depends on orientation and on whether diffDim is zero: landscape with
        // diffDim 0 uses 0.52, so spdScale 614 gives a tachoScale of 319.3.
        float tachoScale = spdScale * (portrait ? (diffDim == 0 ? 0.45f : 0.5f) : (diffDim == 0 ? 0.52f : 0.62f));
        // pipeScale and lowerPipeScale size tool views at creation and feed the too-small check;
        // the measured sizes come from tachoScale and lowerScale, which is 614 * 0.33 = 202.6 in
        // the example.
        float pipeScale = speedoDim * 0.62f;
        float lowerScale = spdScale * (portrait ? (diffDim == 0 ? 0.3f : 0.32f) : 0.33f);
        float lowerPipeScale = speedoDim * 0.33f;
        
        // Screens under 400 px use larger factors; in landscape with a non-zero diffDim they also
        // enlarge speedoDim and spdScale by 20 percent after the gauge scales were taken, so only
        // the speedometer, the content width and the toolbar grow.
        if (Math.max(screenWidth, screenHeight) < 400) {
            tachoScale = spdScale * (portrait ? (diffDim == 0 ? 0.53f : 0.58f) : (diffDim == 0 ? 0.63f : 0.75f));
            pipeScale = speedoDim * 0.75f;
            lowerScale = spdScale * (portrait ? (diffDim == 0 ? 0.35f : 0.37f) : (diffDim == 0 ? 0.37f : 0.42f));
            lowerPipeScale = speedoDim * 0.42f;
            
            if (!portrait && diffDim != 0) {
                speedoDim *= 1.2f;
                spdScale *= 1.2f;
            }
        }
        else
        if (Math.max(screenWidth, screenHeight) <= 480) {
            // From 400 to 480 px only the lower gauge factors change.
            lowerScale = spdScale * (portrait ? (diffDim == 0 ? 0.3f : 0.32f) : (diffDim == 0 ? 0.33f : 0.39f));
            lowerPipeScale = speedoDim * 0.39f;
        }
        
        if (portrait) {
            kW = (float)width / (float)screenWidth; // horizontal scale
            kH = (float)height / (float)screenHeight; // vertical scale
        }
        
        float kW2 = Math.min(kW, kH);
        float kH2 = Math.max(kW, kH);

        // Bottom of the content area; speedometer-only mode lets it reach the bottom edge.
        float lowerY = height - lowerBar - padding;
        if (viewMode == 1) {    // speedometer only
            lowerY = height; // shift lower icons down
        }
        
        // too small to create the speedometer
        if (speedometer == null && (
                    ((speedoDim - padding*2) < 10) || ((lowerPipeScale * kH2) < 10))
                    )
            return;

        // Reaching here needs either an existing speedometer or a screen big enough for one, with
        // both the speedometer side and the lower pipe scale at least 10 px. Each missing layer is
        // then created on demand, so a dialog view dropped by removeDialogView is rebuilt on the
        // next pass.
        if (dialogView == null) {
            addWeatherView(width, height);
        }
        if (menuOverlay == null) {
            addMenuOverlay(width, height);
        }
        if (compassMenu == null) {
            addCompassMenu(width, height);
        }
        if (menuSpeed == null) {
            addSpeedMenu(width, height);
        }
        if (menuBikers == null) {
            addBikersMenu(width, height);
        }
        if (touchOverlay == null) {
            addTouchOverlay(width, height);
        }
        if (hexMenu == null) {
            addNavMenu(width, height);
        }
        
        // Created square at (speedoDim - 2 * padding) * kH2; addSpeedometer caps that at the
        // screen's shorter side.
        if (speedometer == null)
            addSpeedometer((int)((speedoDim - padding*2) * kH2), (int)((speedoDim - padding*2) * kH2));
        
        // Width handed to the toolbar: speedoDim in portrait, spdScale in landscape.
        float spdWidth = speedoDim;
        
        speedometer.setBorderWidth(frameHiliteBkgWidth);
        // Portrait normal mode is a square of (speedoDim - 2 * padding) * kW2: 720 - 28 = 692 on a
        // 720 px-wide screen with padding 14, and speedRect gets the same square at the origin for
        // layoutPortrait to move.
        if (portrait) { // portrait mode
            if (viewMode == 1) {    // speedometer only
            speedometer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                
            }
            else {  // normal mode
                speedometer.measure(MeasureSpec.makeMeasureSpec((int)((speedoDim - padding*2) * kW2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((speedoDim - padding*2) * kW2), MeasureSpec.EXACTLY));
            }
            speedRect.set(0, 0, (int)((speedoDim - padding*2) * kW2), (int)((speedoDim - padding*2) * kW2));    // start of the speedometer rectangle
        }
        else {  // landscape (cockpit) mode
            // Landscape mode 1 fills the width and the height down to lowerY; normal mode is a
            // square of spdScale - padding, 614 - 14 = 600 in the example.
            if (viewMode == 1) {    // speedometer only
            speedometer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)lowerY, MeasureSpec.EXACTLY));
        }
            else { // normal mode            
                speedometer.measure(MeasureSpec.makeMeasureSpec((spdScale - padding)*1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((spdScale - padding)*1, MeasureSpec.EXACTLY));
            }
            spdWidth = spdScale;
        }
                
        // The clock is created at pipeScale and measured at 98 percent of tachoScale, 90 percent
        // on small portrait screens: 319.3 * 0.98 gives 312 px in the example.
        if (clockView == null)
            addClockView((int)(pipeScale * kH2), (int)(pipeScale * kH2));
        clockView.setBorderWidth(frameHiliteBkgWidth);
        
        if (Math.max(screenWidth, screenHeight) < 400 && portrait) {
            clockView.measure(MeasureSpec.makeMeasureSpec((int)(tachoScale * kW2 * 0.9), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(tachoScale * kW2 * 0.9), MeasureSpec.EXACTLY));
        }
        else {
            clockView.measure(MeasureSpec.makeMeasureSpec((int)(tachoScale * kW2 * 0.98), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(tachoScale * kW2 * 0.98), MeasureSpec.EXACTLY));
        }
        
        
        // The temperature gauge uses the full tachoScale, except in portrait on screens of 400 px
        // and more, where it takes 92 percent.
        if (tempGauge == null)
            addTempGauge((int)(pipeScale * kH2), (int)(pipeScale * kH2));
        tempGauge.setBorderWidth(frameHiliteBkgWidth);
        if (portrait) {
            if (Math.max(screenWidth, screenHeight) < 400)
                tempGauge.measure(MeasureSpec.makeMeasureSpec((int)(tachoScale * kW2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(tachoScale * kW2), MeasureSpec.EXACTLY));
            else
            tempGauge.measure(MeasureSpec.makeMeasureSpec((int)(tachoScale * kW2 * 0.92), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(tachoScale * kW2 * 0.92), MeasureSpec.EXACTLY));
        }
        else  tempGauge.measure(MeasureSpec.makeMeasureSpec((int)(tachoScale * kW2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(tachoScale * kW2), MeasureSpec.EXACTLY));
        
        
        // Fuel and voltage gauges share the lower scale, 202 px squares in the example.
        if (fuelGauge == null)
            addBatteryGauge((int)(lowerPipeScale * kH2), (int)(lowerPipeScale * kH2));
        fuelGauge.setBorderWidth(frameHiliteBkgWidth);
        fuelGauge.measure(MeasureSpec.makeMeasureSpec((int)(lowerScale * kW2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(lowerScale * kW2), MeasureSpec.EXACTLY));
        
        
        if (voltageGauge == null)
            addVoltageGauge((int)(lowerPipeScale * kH2), (int)(lowerPipeScale * kH2));
        voltageGauge.setBorderWidth(frameHiliteBkgWidth);
        voltageGauge.measure(MeasureSpec.makeMeasureSpec((int)(lowerScale * kW2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(lowerScale * kW2), MeasureSpec.EXACTLY));
        
        
        // Content area below the speedometer down to lowerY, as wide as the speedometer scale less
        // the lower gauge. It sets the size the panels are created with and the heights they keep
        // in portrait, while layoutLandscape re-measures them when there is room beside the
        // speedometer.
        float freeSpaceK = 0.98f;
        if (Math.max(screenWidth, screenHeight) <= 480)
            freeSpaceK = 0.95f;
        
        Rect paddingRect = new Rect();
        paddingRect.left = padding;
        paddingRect.top = (int)(freeSpaceK * speedometer.getMeasuredHeight());
        paddingRect.right = padding + (int)((spdScale - padding - lowerScale) * kW2);
        paddingRect.bottom = (int)lowerY;

        // Gap taken from each panel's half of the height: padding 14 gives 3, or 1 (14 / 8) on
        // screens of 480 px or less.
        int border = padding/4;
        
        if (Math.max(screenWidth, screenHeight) <= 480) {
            border = padding / 8;
        }
        
        
        // Both panels are created together and only once; the weather layer follows because with
        // showWeather it is inserted into rightPanel, and the trip computer restores its tool
        // selection after that insertion.
        if (leftPanel == null && rightPanel == null) {
            addPanels(paddingRect.width(), paddingRect.height()/2);
        }
        
        if (leftPanel != null)
            leftPanel.measure(MeasureSpec.makeMeasureSpec(paddingRect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(paddingRect.height()/2 - border, MeasureSpec.EXACTLY));
        if (rightPanel != null)
            rightPanel.measure(MeasureSpec.makeMeasureSpec(paddingRect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(paddingRect.height()/2 - border, MeasureSpec.EXACTLY));
        if (weatherView == null) {
            addWeatherLayer(paddingRect.width(), paddingRect.height()/2);
            activity.tripComputer.restoreToolSelection();      
        }
        if (weatherView != null) {
            weatherView.measure(
                    MeasureSpec.makeMeasureSpec(paddingRect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(paddingRect.height() / 2 - border, MeasureSpec.EXACTLY)
                    );
        }
        // Toolbar height is three quarters of the lower scale in portrait and half in landscape;
        // both layouts later re-measure its width and keep this height.
        if (toolbar != null) {
            if (portrait) {
                toolbar.measure(MeasureSpec.makeMeasureSpec((int)spdWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(lowerScale * 0.75f), MeasureSpec.EXACTLY));
            } else {
                toolbar.measure(MeasureSpec.makeMeasureSpec((int)spdWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(lowerScale * 0.5f), MeasureSpec.EXACTLY));
            }
        }
        if (compassBig != null) {
            compassBig.measure(MeasureSpec.makeMeasureSpec((int)(lowerScale), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(0.75f * lowerScale), MeasureSpec.EXACTLY));
        }
        if (compassView != null) {
            compassView.measure(MeasureSpec.makeMeasureSpec((int)(lowerScale), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(0.75f * lowerScale), MeasureSpec.EXACTLY));
        }
        
        // The bottom panel spans the full view width.
        measureClock(width);
        
        // measure overlay
        menuOverlay.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Like the command menu above, each full-screen layer is measured to the whole view on
        // every pass.
        compassMenu.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        menuSpeed.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        menuBikers.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        dialogView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        touchOverlay.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        hexMenu.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /** add voltage gauge */
    protected void addVoltageGauge(int width, int height) {
        // Created only when the activity has a racingTool; its visibility follows showBattery, and
        // System.gc only asks the runtime for a collection after the allocation.
        if (activity.racingTool != null) {
            
            voltageGauge = (ToolView)activity.racingTool.createView(activity, width, height, smallWidth, smallHeight);
            voltageGauge.setId(41);
            voltageGauge.setOnClickListener(this);
            voltageGauge.setOnTouchActionListener(this);
            addView(voltageGauge, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            voltageGauge.setViewMode(this.viewMode);
            voltageGauge.reset();
            if (showBattery)
                voltageGauge.setVisibility(View.VISIBLE);
            else
                voltageGauge.setVisibility(View.INVISIBLE);
            System.gc();
        }
    }
    
    /** add speedometer view */
    protected void addSpeedometer(int width, int height) {
        // Created only when the activity has a limitsPanel; both sides are capped at the shorter
        // screen side, so a requested 900 px on a 720 px-wide screen becomes 720.
        if (activity.limitsPanel != null) {
            
            int smallestSide = Math.min(screenWidth, screenHeight);
            int w = width;
            int h = height;
            
            if (w > smallestSide)
                w = smallestSide;
            if (h > smallestSide)
                h = smallestSide;
            
            speedometer = (ToolView)activity.limitsPanel.createView(activity, w, h, smallWidth, smallHeight);
            // onTouchIntercept accepts only this id, and registering the touch event listener is
            // what routes the speedometer's motion events to that method.
            speedometer.setId(23);
            speedometer.setOnClickListener(this);
            speedometer.setOnTouchActionListener(this);
            speedometer.setOnTouchEventListener(this);
          addView(speedometer, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            speedometer.setViewMode(this.viewMode);
            System.gc();
        }
    }
    
    /** add command menu */
    protected void addMenuOverlay(int width, int height) {
        // Hidden until showMenuOverlay; its item choices arrive in the HexMenuView onAction below.
        menuOverlay = new HexMenuView(activity);        
        if (menuOverlay != null) {
            menuOverlay.setId(30);
            addView(menuOverlay, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            menuOverlay.setVisibility(View.INVISIBLE);
            menuOverlay.loadPreferences();
            menuOverlay.setOnActionListener(this);
        }
        System.gc();
    }
    
    /** add compass menu view */
    protected void addCompassMenu(int width, int height) {
        // Hidden until the command menu's item 15 opens it at that item's position.
        compassMenu = new MenuPanel(activity);  
        if (compassMenu != null) {
            compassMenu.setId(34);
            addView(compassMenu, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            compassMenu.setVisibility(View.INVISIBLE);
            compassMenu.loadPreferences();
            compassMenu.setOnActionListener(this);
        }
        System.gc();
    }

    /** add speed menu view */
    protected void addSpeedMenu(int width, int height) {
        // Opened from command item 18; showSpeedMenu reloads its preferences each time.
        menuSpeed = new SpeedLimitWidget(activity); 
        if (menuSpeed != null) {
            menuSpeed.setId(35);
            addView(menuSpeed, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            menuSpeed.setVisibility(View.INVISIBLE);
            menuSpeed.loadPreferences();
            menuSpeed.setOnActionListener(this);
        }
        System.gc();
    }
    
    /** add Bikers menu view */
    protected void addBikersMenu(int width, int height) {
        // Opened from command item 19 or showBikersMenu when the bikers-menu preference is on.
        menuBikers = new MainMenu(activity);    
        if (menuBikers != null) {
            menuBikers.setId(36);
            addView(menuBikers, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            menuBikers.setVisibility(View.INVISIBLE);
            menuBikers.loadPreferences();
            menuBikers.setOnActionListener(this);
        }
        System.gc();
    }
    
    /** add navigation menu */
    protected void addNavMenu(int width, int height) {
        // Menu for tool menu requests; onToolMenu fills and positions it, and its commands come
        // back through the HexMenu onAction.
        hexMenu = new HexMenu(activity);
        if (hexMenu != null) {
            hexMenu.setId(33);
            addView(hexMenu, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            hexMenu.setVisibility(View.INVISIBLE);
            hexMenu.loadPreferences();
            hexMenu.setOnActionListener(this);
        }
        System.gc();
    }

    /** add the dialog view of the touch button manager */
    protected void addWeatherView(int width, int height) {
        // The dialog view comes from the TouchButtonManager singleton, built with the application
        // context; when createView gives null the field stays null and measureViews asks again on
        // the next pass.
        dialogView = TouchButtonManager.getInstance().createView(activity.getApplicationContext());
        if (dialogView != null) {
            dialogView.setId(31);
            addView(dialogView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            TouchButtonManager.getInstance().refresh();
        }
        System.gc();
    }

    /** add touch overlay */
    protected void addTouchOverlay(int width, int height) {
        // Stays hidden until a DOWN on the speedometer in menu mode; its UP or CANCEL reports
        // reach onTouchAction through this listener.
        touchOverlay = new MultiTouchControl(activity);
        if (touchOverlay != null) {
            touchOverlay.setId(32);
            touchOverlay.setOnTouchActionListener(this);
            addView(touchOverlay, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            touchOverlay.setVisibility(View.INVISIBLE);
        }
    }

    public void onResumeRefresh() {
        
    }
    
    protected void addToolbarLeft(int width, int height) {
        // Needs the activity's addressFinder; that tool's view becomes the panel's content under
        // id 37, the id onToolMenu uses to open the media shortcut ring.
        if (activity.addressFinder != null) {
            musicPanel = new AddressViewEx(activity);
            musicPanel.setId(26);
            ToolView shared = (ToolView)activity.addressFinder.createView(activity, width, height, smallWidth, smallHeight);
            musicPanel.addContentViews(shared, 37);

            musicPanel.setOnToolMenuListener(this);
            addView(musicPanel, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }
    
    /** add clock view */
    protected void addClockView(int width, int height) {
        // Created only with a gpsTool, capped at half the shorter screen side, 360 px on a 720 px
        // side.
        if (activity.gpsTool != null) {
            int smallestSide = Math.min(screenWidth, screenHeight) / 2;
            int w = width;
            int h = height;
            
            if (w > smallestSide)
                w = smallestSide;
            if (h > smallestSide)
                h = smallestSide;
    
            clockView = (ToolView)activity.gpsTool.createView(activity, w, h, smallWidth, smallHeight);
            clockView.setId(22);
            clockView.setOnClickListener(this);
            clockView.setOnTouchActionListener(this);
            addView(clockView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            clockView.setViewMode(this.viewMode);
            System.gc();
        }
    }
    
    /** add battery gauge view */
    protected void addBatteryGauge(int width, int height) {
        // Created only with a batteryMonitor and capped at half the shorter side; its tool menu
        // listener sends its menu to onToolMenu, where id 21 selects the left shortcut ring.
        if (activity.batteryMonitor != null) {
            int smallestSide = Math.min(screenWidth, screenHeight)/2;
            int w = width;
            int h = height;
            
            if (w > smallestSide)
                w = smallestSide;
            if (h > smallestSide)
                h = smallestSide;
            
            fuelGauge = (ToolView)activity.batteryMonitor.createView(activity, w, h, smallWidth, smallHeight);
            fuelGauge.setId(21);
            fuelGauge.setOnClickListener(this);
          fuelGauge.setOnTouchActionListener(this);
          fuelGauge.setOnToolMenuListener(this);
            addView(fuelGauge, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            fuelGauge.setViewMode(this.viewMode);
            System.gc();
        }
    }

    /** add temperature gauge view */
    protected void addTempGauge(int width, int height) {
        // Created from compassTool when present, capped at half the shorter side like the clock.
        if (activity.compassTool != null) {
            int smallestSide = Math.min(screenWidth, screenHeight)/2;
            int w = width;
            int h = height;
            
            if (w > smallestSide)
                w = smallestSide;
            if (h > smallestSide)
                h = smallestSide;
            
            tempGauge = (ToolView)activity.compassTool.createView(activity, w, h, smallWidth, smallHeight);
            tempGauge.setId(27);
            tempGauge.setOnClickListener(this);
            tempGauge.setOnTouchActionListener(this);
            addView(tempGauge, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tempGauge.setViewMode(this.viewMode);
            System.gc();
        }
    }
    
    /**
     * The placement size is the content width and half its height; the view joins rightPanel at
     * index 0 only when showWeather is on, and otherwise has no parent until refreshWeather
     * inserts it.
     */
    protected void addWeatherLayer(int width, int height) {
        if (weatherView == null) {
            WeatherView weather = new WeatherView(activity);
            if (weather != null) {
                weather.setPlacementWidth(width);
                weather.setPlacementHeight(height);
                weatherView = weather;
                weatherView.setId(39);
                weatherView.setViewMode(this.viewMode);
                weatherView.reset();
                weatherView.setVisibility(View.VISIBLE);
                
                if (showWeather) {
                    rightPanel.addView(weatherView, 0);
                }
            }
        }
    }

    /** add right and left content panels */
    protected void addPanels(int width, int height) {
        // Left and right scrollers and the toolbar all come from the trip computer, and both
        // scrollers send their tool menus to onToolMenu.
        if (activity.tripComputer != null) {
            leftPanel = (ToolScroller)activity.tripComputer.createView(activity, width, height, smallWidth, smallHeight);
            if (leftPanel != null) {
                leftPanel.setId(24);
                leftPanel.setOnToolMenuListener(this);
                addView(leftPanel, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            rightPanel = (ToolScroller)activity.tripComputer.createSecondaryView(activity, width, height, smallWidth, smallHeight);
            rightPanel.setId(25);
            rightPanel.setOnToolMenuListener(this);
            addView(rightPanel, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            rightPanel.setVisibility(View.VISIBLE);
    
            toolbar = (DateClockView)activity.tripComputer.createClockView(activity, width, height, smallWidth, smallHeight);
            toolbar.setId(29);
            toolbar.setOnClickListener(this);
            toolbar.setOnTouchActionListener(this);
            addView(toolbar, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            toolbar.setVisibility(View.VISIBLE);
            System.gc();
        }
    }
    
    @Override
    public void onClick(View v) {
    }
    
    /** reload changeble preferences and update Views */
    public void refreshLayout() {
        // This view's preferences load first, then each existing menu reloads its own, then the
        // touch button manager refreshes.
        loadPreferences();
        if (menuOverlay != null)
            menuOverlay.loadPreferences();
        if (compassMenu != null)
            compassMenu.loadPreferences();
        if (menuSpeed != null)
            menuSpeed.loadPreferences();
        if (menuBikers != null)
            menuBikers.loadPreferences();
        TouchButtonManager.getInstance().refresh();
    }
    
    protected void loadPreferences() {
        // Flags come from the current profile and default to true when unset; without profile
        // preferences they keep their values.
        SharedPreferences prefs = ProfileManager.getCurrentPrefs(activity);
        if (prefs != null) {
            // Gates the vibration in onConfirmTouch and on shortcut context actions.
            hapticFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
            showBattery = prefs.getBoolean("PREF_SHOW_BATTERY", true);
            showPark = prefs.getBoolean("PREF_SHOW_PARK", true);
            showWeather = prefs.getBoolean("PREF_SHOW_WEATHER", true);
        }
        // Each tool present on the activity is reset after the flags are read.
        if (activity.gpsTool != null)
            activity.gpsTool.onReset();
        if (activity.tripTimerPanel != null) 
            activity.tripTimerPanel.onReset();
        if (activity.batteryMonitor != null)
            activity.batteryMonitor.onReset();
        if (activity.tripComputer != null)
            activity.tripComputer.onReset();
        if (activity.addressFinder != null)
            activity.addressFinder.onReset();
        if (activity.compassTool != null)
            activity.compassTool.onReset();
        if (activity.limitsPanel != null)
            activity.limitsPanel.onReset();
        if (activity.racingTool != null) {
            activity.racingTool.onReset();
            // Visibility flags apply only in normal mode, so speedometer-only mode keeps these
            // views as setViewMode left them.
            if (viewMode != 1 && voltageGauge != null) {
                if (showBattery)
                    voltageGauge.setVisibility(View.VISIBLE);
                else
                    voltageGauge.setVisibility(View.INVISIBLE);
            }
        }
        // batteryView follows showPark and parkView follows showAux.
        if (batteryView != null) {
            batteryView.reset();
            if (viewMode != 1) {
                if (showPark)
                    batteryView.setVisibility(View.VISIBLE);
                else
                    batteryView.setVisibility(View.INVISIBLE);
            }
        }
        if (parkView != null) {
            parkView.reset();
            if (viewMode != 1) {
                if (showAux)
                    parkView.setVisibility(View.VISIBLE);
                else
                    parkView.setVisibility(View.INVISIBLE);
            }
        }
        
        if (weatherView != null) {
            weatherView.reset();
        }
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Once this is null, the next measureViews creates a fresh dialog view through addWeatherView.
     */
    public void removeDialogView() {
        if (dialogView != null) {
            removeView(dialogView);
            dialogView = null;
        }
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        // When an animation this view listens to ends with animating false, the bottom panel is
        // hidden under layoutLock.
        if (!animating) {
            synchronized(layoutLock) {
                if (musicPanel != null)
                    musicPanel.setVisibility(View.INVISIBLE);
            }
        }       
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
        
    }

    @Override
    public void onAnimationStart(Animation arg0) {
        
    }

    /** Set HUD mode of the Workspace View.
     */
    public void setViewMode(int mode) {
        // The mode is stored before re-measuring because measuring and layout read viewMode;
        // measuring uses the current measured size, so before the first onMeasure both sides are 0
        // and measureViews returns at once.
        viewMode = mode;
        
        measureViews(getMeasuredWidth(), getMeasuredHeight());
        
            // Normal mode keeps the panels on their current tools across the re-layout, as
            // onLayout does.
            if (viewMode == 0) {
            // remember panels selections
            int lpos = -1;
            int rpos = -1;
            if (leftPanel != null)
                lpos = leftPanel.getCurrentTool();
            if (rightPanel != null)
                rpos = rightPanel.getCurrentTool();
                
                layoutChildren();
                
                // restore panels states
            if (leftPanel != null && lpos != -1)
                leftPanel.setCurrentTool(lpos);
            if (rightPanel != null && rpos != -1)
                rightPanel.setCurrentTool(rpos);
            
            if (musicPanel != null)
                musicPanel.snapToSavedTool();
        } else {
            layoutChildren();
        }
        // align all Views
        
            int visible = View.VISIBLE;
            
            // Gauges, panels, toolbar, compass views and the bottom panel are hidden in mode 1 and
            // shown otherwise; the speedometer only gets the new mode, and voltageGauge,
            // batteryView and parkView change visibility only when their flag is set.
            if (viewMode == 1) //show only speedometer
        {
                    visible =View.INVISIBLE;
            }
            
        if (speedometer != null) {
            speedometer.setViewMode(mode);
            }
        if (fuelGauge != null) {
            fuelGauge.setViewMode(mode);
            fuelGauge.setVisibility(visible);
        }
        if (clockView != null) {
            clockView.setViewMode(mode);
            clockView.setVisibility(visible);
        }
        if (tempGauge != null) {
            tempGauge.setViewMode(mode);
            tempGauge.setVisibility(visible);
        }
        if (voltageGauge != null) {
            voltageGauge.setViewMode(mode);
            if (showBattery)
                voltageGauge.setVisibility(visible);
        }
        if (batteryView != null) {
            batteryView.setViewMode(mode);
            if (showPark)
                batteryView.setVisibility(visible);
        }
        if (parkView != null) {
            parkView.setViewMode(mode);
            if (showAux)
                parkView.setVisibility(visible);
        }
        if (leftPanel != null) {
            leftPanel.setVisibility(visible);
        }
        if (rightPanel != null) {
            rightPanel.setVisibility(visible);
        }
        setSpeedGaugeVisibility(visible);
        if (toolbar != null) {
            toolbar.setViewMode(mode);
                toolbar.setVisibility(visible);
        }
        if (compassView != null) {
            compassView.setViewMode(mode);
            compassView.setVisibility(visible);
        }
        if (compassBig != null) {
            compassBig.setViewMode(mode);
                compassBig.setVisibility(visible);
        }
    }

    /** Get current HUD mode of the Workspace View.
     */
    public int getViewMode() {
        return viewMode;
    }

    /*
     * called when user choose one of the items from the command menu
     */
    @Override
    public boolean onAction(HexMenuView menu, int itemCode, int viewMode, int index) {
        // Handles command-menu choices by item code; whatever the code, all tools are deactivated
        // at the end and, in normal mode, the menu counts as closed. Returns false in every case.
        SharedPreferences prefs = null;
        switch (itemCode) {
        // Flips the limit-sound flag (unset counts as on), commits it synchronously, then asks the
        // activity to apply service settings.
        case 3: {
            prefs = ProfileManager.getCurrentPrefs(activity);
            if (prefs != null) {
                boolean soundEnabled = prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PREF_ALLOW_LIMITS_SOUND", !soundEnabled);
                editor.commit();
                activity.applyServiceSettings();
            }
            break;
        }
        case 4:
            // The speedometer must be a SpeedometerView for this cast.
            if (speedometer != null)
                ((SpeedometerView)speedometer).resetMaxSpeed();
            break;
        case 5:
            // Toggles HUD mode according to the activity's current state.
            if (activity.hudMode)
                activity.disableHud();
            else
                activity.enableHud();
            break;
        // Reloads this view's preferences and resets the speedometer and clock before applying
        // service settings.
        case 6:
            loadPreferences();
            if (speedometer != null)
                speedometer.reset();
            if (clockView != null)
                clockView.reset();
            activity.applyServiceSettings();
            break;
        // Same toggle pattern for PREF_USE_SPEED_LIMITS.
        case 7: {
            prefs = ProfileManager.getCurrentPrefs(activity);
            if (prefs != null) {
                boolean limitsEnabled = prefs.getBoolean("PREF_USE_SPEED_LIMITS", true);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PREF_USE_SPEED_LIMITS", !limitsEnabled);
                editor.commit();
                activity.applyServiceSettings();
            }
            break;
        }
        // Items 8 to 10 pass their own code on to the app launcher.
        case 8:
        case 9:
        case 10:
            activity.launchAppLauncher(itemCode);
            break;
        case 11: {
            Resources res = getResources();
            AlertDialog.Builder speedProfileBuilder = new AlertDialog.Builder(activity);
            speedProfileBuilder.setTitle(R.string.select_profile_title);
            // Entry 0 is always shown under the default-name resource, and later names count only
            // when non-empty. Example: names [x, A, "", B] give three choices [default, A, B], and
            // if B is current it is pre-checked at index 2.
            String[] profList = ProfileManager.getProfileNames(activity);
            int count = 1;
            for(int i=1; i<profList.length; ++i) {
                if (profList[i] != null && profList[i].length() > 0)
                    ++count;
            } 
            final String[] profiles = new String[count];
            String profName = ProfileManager.getCurrentProfileName();
            int checked = 0;
            profiles[0] = res.getString(R.string.profile_default_name);
            int prCount = 1;
            for(int i=1; i<profList.length; ++i) {
                if (profList[i] != null && profList[i].length() > 0) {
                    if (profName.contentEquals(profList[i])) {
                        profiles[prCount] = profList[i];
                        checked = prCount;
                    } else
                        profiles[prCount] = profList[i];
                    ++prCount;
                }
            }
            // Picking a profile leaves HUD mode, switches the profile, reloads on resume and
            // reapplies service settings before the dialog is dismissed.
            speedProfileBuilder.setSingleChoiceItems(profiles, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {
                    if (pos < profiles.length) {
                        activity.onHudExit();
                        ProfileManager.setCurrentProfile(profiles[pos], activity);
                        activity.reloadOnResume();
                        activity.applyServiceSettings();
                    }
                    
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alert = speedProfileBuilder.create();
            alert.show();
            break;
        }
        case 13:
            activity.exitApp(true);
            break;
        case 14:
            activity.openWebView();
            break;
        // Opens the compass menu from the position of item 15.
        case 15:
            if (compassMenu != null) {
                Point pt = menu.getItemPosition(15);
                compassMenu.setOrigin(pt.x, pt.y);
                showCompassMenu();
            }
            break;
        // Night mode lives in the active profile preferences rather than the current ones, and
        // loadPreferences runs after the commit so this view reads the new value.
        case 16: {
            SharedPreferences currPrefs = ProfileManager.getActivePrefs(activity);
            if (currPrefs != null) {
                boolean isNightModeEnabled = currPrefs.getBoolean("PREF_NIGHT_MODE", false);
                SharedPreferences.Editor editor = currPrefs.edit();
                editor.putBoolean("PREF_NIGHT_MODE", !isNightModeEnabled);
                editor.commit();
                activity.applyServiceSettings();
                loadPreferences();
            }
            break;
        }
        case 18:
            if (menuSpeed != null) {
                Point pt = menu.getItemPosition(18);
                menuSpeed.setOrigin(pt.x, pt.y);
                showSpeedMenu();
            }
            break;
        // With PREF_BIKERS_MENU off, the activity suspends the main view; with it on, the bikers
        // panel opens from item 19 in portrait or item 0 in landscape.
        case 19: {
            SharedPreferences currPrefs = ProfileManager.getCurrentPrefs(activity);
            boolean slideMenu = false;
            if (currPrefs != null)
                slideMenu = currPrefs.getBoolean("PREF_BIKERS_MENU", false);
            
            if (!slideMenu) {
                activity.suspendMainView();
            } else {
                if (menuBikers != null) {
                    Point pt;
                    if (portrait) 
                        pt = menu.getItemPosition(19);
                    else
                        pt = menu.getItemPosition(0);
                    menuBikers.setOrigin(pt.x, pt.y);
                    menuBikers.setOrientation(portrait);
                    showBikersPanel();
                }
            }
            break;
        }
        default:
            break;
        }
        setAllDisabled();
        if (viewMode == 0)
            menuOpen = false;
        return false;
    }
    
    /**
     * Each hide method deactivates the tools, clears its flag and hides its menu when it exists.
     */
    public void hideMenuOverlay() {
        setAllDisabled();
        menuOpen = false;
        if (menuOverlay != null) {
            menuOverlay.hide();
        }
    }
    
    public void hideCompassMenu() {
        setAllDisabled();
        compassOpen = false;
        if (compassMenu != null) {
            compassMenu.hide();
        }
    }
    
    public void hideSpeedMenu() {
        setAllDisabled();
        speedOpen = false;
        if (menuSpeed != null) {
            menuSpeed.hide();
        }
    }
    
    public void hideBikersMenu() {
        setAllDisabled();
        bikersOpen = false;
        if (menuBikers != null) {
            menuBikers.hide();
        }
    }
    
    
    @Override
    public boolean onDataChanged(ToolView view) {
        return false;
    }
    
    /**
     * Blocked when the speedometer is in mode 1 and mirrored; otherwise the current speed is
     * marked announced and the tools are activated while the menu is up.
     */
    private void showMenuOverlay() {
        if (speedometer != null) {
            if (((SpeedometerView)speedometer).getViewMode() == 1 &&
                    ((SpeedometerView)speedometer).isMirrored())
                return;
            ((SpeedometerView)speedometer).setSpeedAnnounced();
        }
        setAllEnabled();
        menuOverlay.setVisibility(View.VISIBLE);
        menuOverlay.show();
        menuOpen = true;
    }
    
    /**
     * Unlike the other hide methods, this leaves the tools' active state unchanged.
     */
    public void hideNavMenu() {
        navOpen = false;
        if (hexMenu != null)
            hexMenu.hide();
    }
    
    private void showNavMenu() {
        hexMenu.setVisibility(View.VISIBLE);
        hexMenu.show();
        navOpen = true;
    }
    
    private void showCompassMenu() {
        compassMenu.setVisibility(View.VISIBLE);
        compassMenu.show();
        compassOpen = true;
    }
    
    private void showSpeedMenu() {
        menuSpeed.loadPreferences();
        menuSpeed.setVisibility(View.VISIBLE);
        menuSpeed.show();
        speedOpen = true;
    }
    
    /**
     * Anchors the bikers panel on the command menu's item 19 in portrait or item 0 in landscape
     * before showing it.
     */
    public void showBikersMenu() {
        Point pt;
        if (portrait) 
            pt = menuOverlay.getItemPosition(19);
        else
            pt = menuOverlay.getItemPosition(0);
        menuBikers.setOrigin(pt.x, pt.y);
        menuBikers.setOrientation(portrait);
        
        showBikersPanel();
    }
    
    /**
     * After the bikers panel is raised, the dialog view and touch overlay are raised again so they
     * stay above it, matching the order layoutChildren sets.
     */
    private void showBikersPanel() {
        menuBikers.loadPreferences();
        menuBikers.setVisibility(View.VISIBLE);
        menuBikers.show();
        bikersOpen = true;
        bringChildToFront(menuBikers);
        bringChildToFront(dialogView);
        bringChildToFront(touchOverlay);
    }

    /**
     * showMenuOverlay calls this; the setActive(true) call in the middle reaches the bottom panel.
     */
    protected void setAllEnabled() {
        speedometer.setActive(true);
        fuelGauge.setActive(true);
        if (weatherView != null)
            weatherView.setActive(true);
        tempGauge.setActive(true);
        setActive(true);
        clockView.setActive(true);
        toolbar.setActive(true);

        voltageGauge.setActive(true);
        if (batteryView != null)
            batteryView.setActive(true);
        if (parkView != null)
            parkView.setActive(true);
    }

    /**
     * Affects only the bottom panel; both setAllEnabled and setAllDisabled use it.
     */
    protected void setActive(boolean active) {
        if (musicPanel != null)
            musicPanel.setActive(active);
    }

    /**
     * Null-checked counterpart of setAllEnabled, called after every command-menu choice and by the
     * hide methods.
     */
    protected void setAllDisabled() {
        if (speedometer != null)
        speedometer.setActive(false);
        if (fuelGauge != null)
        fuelGauge.setActive(false);
        if (weatherView != null)
            weatherView.setActive(false);
        if (tempGauge != null)
        tempGauge.setActive(false);
        setActive(false);
        if (clockView != null)
        clockView.setActive(false);
        if (toolbar != null)
        toolbar.setActive(false);
        if (voltageGauge != null)
        voltageGauge.setActive(false);
        if (batteryView != null)
            batteryView.setActive(false);
        if (parkView != null)
            parkView.setActive(false);
    }

    /** refresh all internal layout elements
     */    
    public void refreshAll() {
        // Gauges redraw through refresh, while the scrolling panels only invalidate the tool they
        // currently show.
        if (speedometer != null)
        speedometer.refresh();
        if (fuelGauge != null)
        fuelGauge.refresh();
        if (clockView != null)
        clockView.refresh();
        if (tempGauge != null)
        tempGauge.refresh();
        if (voltageGauge != null)
            voltageGauge.refresh();
        if (batteryView != null)
            batteryView.refresh();
        if (parkView != null)
            parkView.refresh();
        if (weatherView != null)
            weatherView.refresh();
        if (leftPanel != null)
            leftPanel.invalidateCurrentTool();
        if (rightPanel != null)
            rightPanel.invalidateCurrentTool();
        refreshSpeedGauge();
        if (toolbar != null)
            toolbar.refresh();
        if (compassView != null)
            compassView.refresh();
        if (compassBig != null)
            compassBig.refresh();
    }

    protected void refreshSpeedGauge() {
        if (musicPanel != null)
            musicPanel.invalidateCurrentTool();
    }

    public void refreshPanels() {
        // On API 13 and below the panels are left alone unless the transitions delegate reports
        // support for this view.
        if ((SDK_INT <= 13) 
                && !AppGlobals.ActivityTransitions.getInstance().getDelegate().supports(this)) {
            return;
        }
        if (leftPanel != null)
            leftPanel.invalidateCurrentTool();
        if (rightPanel != null)
            rightPanel.invalidateCurrentTool();
    }
    
    /**
     * Tests against the circle inscribed in the speedometer: a 600 x 600 view gives centre (300,
     * 300) and radius 300, so a touch at (50, 50) is 353.6 away and falls outside, and corner
     * touches are ignored.
     */
    private boolean isTouchInsideSpeedo(int x, int y) {
        
        boolean result = false;
        
        int cx = speedometer.getMeasuredWidth() / 2;
        int cy = speedometer.getMeasuredHeight() / 2;
        
        float dX = cx - x;
        float dY = cy - y;
        
        float dist = (float)Math.sqrt(dX*dX + dY*dY);
        
        int rad = Math.min(cx, cy);
        
        if (dist < rad)
            result = true;
        
        return result;
    }
    
    // TouchActionListener interface: a tap on a tool runs the tool's own action
    @Override
    public boolean onConfirmTouch(ToolView view) {
        // Confirms each tool tap with a virtual-key vibration when haptic feedback is on.
        if (hapticFeedback)
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        return true;
    }
    
    // TouchEventListener interface
    @Override
    public boolean onTouchIntercept(ToolView view, MotionEvent event) {
        // Only the view with id 23, the speedometer, is handled; any other view is reported as not
        // handled.
        if (!(view.getId() == 23))
            return false;
        
        boolean eventHandled = true;
        int dX = 0;
        int dY = 0;
        
        int xPos = (int)event.getX();
        int yPos = (int)event.getY();
        
        
        // Touches outside the inscribed circle are left unhandled.
        if (!isTouchInsideSpeedo(xPos, yPos)) {
            eventHandled = false;
        }
        
        if (eventHandled) {
            final int actionCode = event.getAction();
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    // In menu mode a DOWN records the start point and resets touchMoved; the
                    // overlay is set up only when no gesture is active yet.
                    if (menuMode) {
                        touchStartX = xPos;
                        touchStartY = yPos;
                        touchMoved = false;
                        if (!touchActive.getAndSet(true)) {
                            if (speedometer != null) {
                                // A mirrored speedometer in mode 1 makes the DOWN return false
                                // without showing the overlay.
                                if (((SpeedometerView)speedometer).getViewMode() == 1 &&
                                        ((SpeedometerView)speedometer).isMirrored())
                                    return false;
                                ((SpeedometerView)speedometer).setSpeedAnnounced();
                            }
                            
                            // The overlay is shown, receives an emulated DOWN at the same point
                            // and gets three gesture hints before being drawn.
                            touchOverlay.setVisibility(View.VISIBLE);
                            touchOverlay.dispatchEmulatedEvent(MotionEvent.ACTION_DOWN, xPos, yPos, 50);
                            touchOverlay.addTouchAction(MultiTouchControl.Gesture.TAP, "tap - SWITCHBOARD");
                            touchOverlay.addTouchAction(MultiTouchControl.Gesture.LEFTRIGHT, "left/right - VOLUME");
                            touchOverlay.addTouchAction(MultiTouchControl.Gesture.UPDOWN, "up/down - BRIGHTNESS");
                            touchOverlay.invalidate();
                            touchOverlay.show();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // In menu mode the UP goes to the overlay while a gesture is active, and a
                    // gesture that never passed the slop still opens the command menu.
                    if (menuMode) {
                        if (touchActive.get())
                            touchOverlay.dispatchEmulatedEvent(actionCode, xPos, yPos, 50);
                        if (!touchMoved) { // if no move occured
                            showMenuOverlay();
                        }
                    } else {
                        // Outside menu mode a tap inside the max-speed rectangle toggles the
                        // max-speed shot and reapplies settings; any other tap opens the command
                        // menu.
                        if (view instanceof SpeedometerView) {
                            SpeedometerView meter = ((SpeedometerView)view);
                            if (meter.getMaxSpeedRect().contains(xPos, yPos)) {
                                meter.toggleMaxSpeedShot();
                                activity.applyServiceSettings();
                            } else {
                                showMenuOverlay();
                            }
                        } else {
                            showMenuOverlay();
                }
            }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (menuMode) {
                        // Example: with touchSlopSquared 144, a move of (10, 8) gives 164 and
                        // marks the gesture moved; moves reach the overlay only from then on.
                        dX = xPos - touchStartX;
                        dY = yPos - touchStartY;
                    
                        if (touchSlopSquared < dX * dX + dY * dY) {
                            touchMoved = true;
                        }
                    
                        if (touchOverlay != null) {
                            if (touchActive.get()) {
                                if (touchMoved) {
                                    touchOverlay.dispatchEmulatedEvent(actionCode, xPos, yPos, 50);
                                    touchOverlay.invalidate();
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
            // Apart from the mirrored case above, any action inside the circle is reported as
            // handled, including ones this switch ignores.
            return true;
        }
        return false;
    }
    
    // TouchActionListener interface implementation
    @Override
    public boolean onTouchAction(View view, int actionCode, int xPos, int yPos) {
        // Id 32 is the touch overlay; its UP or CANCEL ends the gesture so the next DOWN can set
        // the overlay up again, and the overlay hides.
        if ((view.getId() == 32) && (actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL)) {
            touchActive.set(false);
            if (touchOverlay != null) {
                touchOverlay.hide();
            }
        }
         
        return false;
    }
    
    public void addLeftApp(ShortcutCell cell) {
        // Ignored once leftAppCount cells exist; the launcher store is not updated here.
        if (leftApps.size() < leftAppCount) {
            leftApps.add(cell);
        }
    }
    
    public void addRightApp(ShortcutCell cell) {
        // Ignored when the list is full or the cell is null; the new cell becomes the panel's
        // music player and the only selected cell.
        if (rightApps.size() < rightAppCount) {
            if (cell != null) {
                rightApps.add(cell);
                musicPanel.setMusicPlayer(cell.packageName);
                Iterator<Cell> iter = rightApps.iterator();
                while(iter.hasNext()) {
                    Cell c = iter.next();
                    c.selected = false;
                }
                cell.selected = true;
            }
        }
    }

    @Override
    public boolean onToolMenu(ToolView view, float xPos, float yPos) {
        // Fills the hex menu for a tool menu request: the tool's own commands first, then a
        // shortcut ring for the fuel gauge (id 21) or the bottom panel content (id 37), then
        // places the menu beside its source and shows it.
        hexMenu.resetItems();
        
        // reset current layout
        int id = view.getId();
        
        // take tool commands and put them on the first ring
        int cnt = view.getMenuNumber();
        int dir = 0;
        // Each command goes in at position i with direction 0, using the tool's label and code.
        for(int i=0; i<cnt; ++i) {
            IdLabel command = view.getMenuItem(i);
            hexMenu.setItem(i, dir, command.label, null, command.code, Color.BLUE, 0);
        }
        
        // add application shortcuts to second ring depending on menu origin
        if (id == 21) { // fuel gauge - left apps are on second ring
            int cells = 0;
            int dirCode = 0;
            // Slots count down from dirCode, 5 in landscape and 4 in portrait: two left apps in
            // landscape fill slots 5 and 4 with codes 0 and 1, and the hint takes slot 3 with code
            // 2.
            if (portrait)
                dirCode = 4;
            else
                dirCode = 5;
            for (Cell cell : leftApps) {
                hexMenu.setItemWithIcon(dirCode - cells, dir, null, cell.name, cells, Color.BLUE, 0, cell.thumbnail);
                ++cells;
            }
            if (cells < leftAppCount) {
                hexMenu.setItem(dirCode - cells, dir, null, emptyAppHint, cells, Color.BLUE, 0);
            }
            // cnt becomes the slot count, so the empty check below passes for the shortcut rings
            // while that count is above zero.
            cnt = leftAppCount;
        } else 
        if (id == 37) { // music player - right apps are on second ring
            int cells = 0;
            int dirCode = 5;
            for (Cell cell : rightApps) {
                int color = Color.BLUE;
                // The selected media app gets colour value 4 instead of blue, and media codes
                // start at 70 so onSizeChanged can tell them from left-app codes.
                if (cell.selected) {
                    color = 4;
                }
                hexMenu.setItemWithIcon(dirCode - cells, dir, null, cell.name, cells + 70, color, 0, cell.thumbnail);
                ++cells;
            }
            if (cells < rightAppCount) {
                hexMenu.setItem(dirCode - cells, dir, null, emptyAppHint, cells + 70, Color.BLUE, 0);
            }
            cnt = rightAppCount;
        } 
        
        if (cnt == 0) return true;  // if second ring has no items do nothing
        
        // place the menu next to the view that called it
        float menuX = xPos;
        float menuY = yPos;
        
        // Ids 100 to 199 anchor the menu at the left panel and 200 to 299 at the right panel,
        // offset by twice menuScale and centred vertically, and those views receive the commands
        // themselves. Example: a left panel at x 14 with menuScale 140 gives menuX 294.
        if (id >= 100 && id < 300) { // two panels
            if (id >= 100 && id < 200) { // left panel
                menuX = leftPanel.getLeft() + menuScale * 2f;
                menuY = leftPanel.getTop() + leftPanel.getHeight()/2;
            } else 
            if (id >= 200 && id < 300) { // right panel
                menuX = rightPanel.getLeft() + menuScale * 2f;
                menuY = rightPanel.getTop() + rightPanel.getHeight()/2;
            }
            hexMenu.setCommandSink(view);
        } else // single ComboView
        if (id == 37) {
            // For the bottom panel the touch x is taken relative to the panel's left edge and the
            // menu is shifted by half menuScale; this view receives the commands.
            menuX = musicPanel.getLeft() + menuX - menuScale/2f;
            menuY = musicPanel.getTop() + musicPanel.getHeight()/2 - menuScale/2f;
            hexMenu.setCommandSink(this);
        } else { // get position of menu call by default
            menuX = view.getLeft() + view.getWidth()/2;
            menuY = view.getTop() + view.getHeight()/2;
            hexMenu.setCommandSink(this);
        }
        
        hexMenu.setOrigin((int)menuX, (int)menuY);
        showNavMenu();
        return true;
    }
    
    
    /******************* Menu Actions processing ***********************************/
    @Override
    public boolean onAction(HexMenu menu, int cmdCode, int type, int index) {
        // Codes 51 to 61 map to activity menu actions and return their result; 57 has no case and
        // falls through to the handling below.
        if (cmdCode >= 51 && cmdCode <= 61) {
            switch(cmdCode) {
            case 51:
                return activity.handleMenuAction(R.id.settings);
            case 52:
                return activity.handleMenuAction(R.id.meters);
            case 53:
                return activity.handleMenuAction(R.id.orient);
            case 54:
                if (speedometer != null)
                    ((SpeedometerView)speedometer).resetMaxSpeed();
                return true;
            case 55:
                return activity.handleMenuAction(R.id.help);
            case 56:
                return activity.handleMenuAction(R.id.contact);
            case 58:
                return activity.handleMenuAction(R.id.tracks);
            case 59:
                return activity.handleMenuAction(R.id.purchase);
            case 60:
                return activity.handleMenuAction(R.id.exit);
            case 61:
                return activity.handleMenuAction(R.id.shots);
            default:
                break;
            }
        }
            
        // Apart from the mapped codes that returned above, every code except -2 is handled here
        // and then clears the command sink; -2 leaves the sink in place.
        if (cmdCode != -2) {
            SizeListener target = menu.getCommandSink();
            if (target != null) {
                // Code 1 first requests storage write permission with request code 101 and still
                // goes on to the sink.
                if (cmdCode == 1) {
                    android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101);
                }
                // A sink receives the code through onSizeChanged; when the sink is this view, that
                // is the shortcut handling below.
                target.onSizeChanged(cmdCode, type);
            } else {
                // process app built-in commands
                SharedPreferences prefs = ProfileManager.getCurrentPrefs(activity);
                if (prefs != null) {
                    // Without a sink, codes 10, 11 and 12 store speed units "0", "1" or "2" as a
                    // string, reload and reset the speedometer and clock, then close the command
                    // menu.
                    if (cmdCode >= 10 && cmdCode <= 12) {
                        int newCode = cmdCode == 10 ? 0 :
                                        cmdCode == 11 ? 1 :
                                        cmdCode == 12 ? 2 : 0;
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("PREF_SPEED_UNITS", String.valueOf(newCode));
                        ed.commit();
                        loadPreferences();
                        if (speedometer != null)
                            speedometer.reset();
                        if (clockView != null)
                            clockView.reset();
                        activity.applyServiceSettings();
                        hideMenuOverlay();
                        
                    } else if (cmdCode >= 13 && cmdCode <= 14) {
                        // 13 flips the limit sound and 14 the speed limits, each defaulting to on,
                        // as command items 3 and 7 do.
                        if (cmdCode == 13) {
                            boolean alarmSound = prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putBoolean("PREF_ALLOW_LIMITS_SOUND", !alarmSound);
                            ed.commit();
                            activity.applyServiceSettings();
                        } else if (cmdCode == 14) {
                            boolean alarmLimit = prefs.getBoolean("PREF_USE_SPEED_LIMITS", true);
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putBoolean("PREF_USE_SPEED_LIMITS", !alarmLimit);
                            ed.commit();
                            activity.applyServiceSettings();
                        }
                        hideMenuOverlay();
                    }
                }
            }
            menu.setCommandSink(null);
        }
        
        // Returns false except where a mapped activity action returns its own result or code 54
        // returns true.
        return false;
    }
    
    /******************* Shortcut command processing ***********************************/
    @Override
    public void onSizeChanged(int itemCode, int type) {
        // Codes below 70 index leftApps; codes from 70 index rightApps after subtracting 70. Type
        // 0 activates the slot and any other type opens its context dialog. A slot past the list
        // end or holding null counts as empty and opens a picker: code 71 with one media app calls
        // pickMediaPlayer.
        boolean emptySlot = true;
        
        if (itemCode < 70) {
            if (leftApps.size() > itemCode) {
                Cell cell = leftApps.get(itemCode);
                if (cell != null) {
                    emptySlot = false;
                    if (type == 0) {
                        // Type 0 on a left app activates its cell.
                        cell.onActivate(activity, null);
                    } else {
                        // Any other type vibrates with the long-press pattern when allowed and
                        // opens the context dialog with this view as listener, whose onItemChosen
                        // removes the chosen cell.
                        if (hapticFeedback)
                            this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        // The dialog helper is created on first use and reused after that.
                        if (appDialog == null)
                            appDialog = new AppLauncherDialogs(activity);
                        appDialog.getContextDialogWithListener(cell, this).show();
                    }
                }
            }
            if (emptySlot) {
                activity.pickApplication();
            }
        } else {
            if (rightApps.size() > (itemCode - 70)) {
                Cell cell = rightApps.get(itemCode - 70);
                if (cell != null) {
                    emptySlot = false;
                    if (type == 0) {
                        String name = ((ShortcutCell)cell).packageName;
                        // A package that is already a music provider for the panel is launched
                        // through its launcher intent; a null intent is treated like a missing
                        // package and shows a toast.
                        if (musicPanel.isMusicPackageAvailable(name)) { // if it is already provider, then activate it
                            PackageManager pm = activity.getPackageManager();
                            try {
                                Intent i = pm.getLaunchIntentForPackage(name);
                                if (i == null)
                                    throw new PackageManager.NameNotFoundException();
                                i.addCategory(Intent.CATEGORY_LAUNCHER);
                                activity.startActivity(i);
                            } catch (PackageManager.NameNotFoundException e) {
                                Toast.makeText(activity, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
                            }    
                        } else { // set new music player here
                            // Otherwise the app becomes the panel's player and the only selected
                            // cell, and the media launcher store is saved.
                            musicPanel.setMusicPlayer(name);
                            Iterator<Cell> iter = rightApps.iterator();
                            while(iter.hasNext()) {
                                Cell c = iter.next();
                                c.selected = false;
                            }
                            cell.selected = true;
                            AppCacheStore acs = activity.mediaLauncher;
                            if (acs != null)
                                acs.save();
                        }
                    } else {
                        if (hapticFeedback)
                            this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        if (appDialog == null)
                            appDialog = new AppLauncherDialogs(activity);
                        appDialog.getContextDialogWithListener(cell, this).show();
                    }
                }
            }
            if (emptySlot) {
                activity.pickMediaPlayer();
            }
        }
    }
    
    /******************* Speedcall Actions processing ***********************************/
    @Override
    public void onItemChosen(Cell item) {
        // find an application among left apps and remove it
        boolean deleted = false;
        
        // Cells are matched by identity, not equality. Leaving the loop right after the removal
        // keeps the iterator from advancing over the changed list. The store entry is removed by
        // uniqueId and saved; deleted stays false when the store is missing, so the right list is
        // searched too.
        Iterator<Cell> iter = leftApps.iterator();
        while (iter.hasNext()) {
            Cell cell = iter.next();
            if (cell == item) {
                leftApps.remove(item);
                // send change flow
                AppCacheStore acs = activity.primaryLauncher;
                if (acs != null) {
                    acs.removeItem(item.uniqueId);
                    acs.save();
                    deleted = true;
                }
                break;
            }
        }
        
        // if button is not deleted - check among right apps also
        if (!deleted) {
            // find an application among right apps and remove it
            iter = rightApps.iterator();
            while (iter.hasNext()) {
                Cell cell = iter.next();
                if (cell == item) {
                    rightApps.remove(item);
                    // send change flow
                    AppCacheStore acs = activity.mediaLauncher;
                    if (acs != null) {
                        acs.removeItem(item.uniqueId);
                        acs.save();
                        deleted = true;
                    }
                    break;
                }
            }
        }
    }

    public synchronized void resetTouch() {
    }
    
    public void refreshWeather() {
        // Preferences reload first so showWeather is current; rightPanel then gains or loses the
        // weather view at index 0 to match, and an empty panel is left unchanged.
        loadPreferences();
        if (rightPanel != null) {
            View firstPanel = rightPanel.getChildAt(0);
            if (firstPanel != null) {
                if (showWeather) {
                    if (!(firstPanel instanceof WeatherView)) {
                        rightPanel.addView(weatherView, 0);
                    }
                } else {
                    if (firstPanel instanceof WeatherView) {
                        rightPanel.removeViewAt(0);
                    }
                }
            }
        }
    }
}
