/*
 * Builds and arranges the speedometer dashboard as one ViewGroup. onMeasure decides the
 * orientation and fixes the screen size, then updateMeasures creates each tool view the first time
 * it is needed, from the tool objects held by the hosting activity, and sizes it. onLayout then
 * places every view from those measured sizes, using either the portrait or the landscape layout;
 * HUD mode shifts or hides the secondary views. The same class owns full-screen touch overlays (a
 * main hex menu, speed units, alarm and app menus, a hex context menu and a multi-touch control).
 * It turns their actions into profile preference edits, activity calls or command-sink dispatches.
 * Two short shortcut lists, for applications and for music packages, are loaded from the
 * activity's stores at start-up and edited through menu commands and removal dialogs.
 */
package com.valnozo.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.valnozo.core.applauncher.AppDialogManager;
import com.valnozo.core.applauncher.AppStore;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.ShortcutNode;
import com.valnozo.core.network.EvacRequestor;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tools.TimeTool;
import com.valnozo.core.views.AddressViewEx;
import com.valnozo.core.views.SpeedometerView;
import com.valnozo.core.views.TouchButton;
import com.valnozo.core.views.TripStatView;
import com.valnozo.core.widget.AlarmMenu;
import com.valnozo.core.widget.HexMenu;
import com.valnozo.core.widget.MainHexMenu;
import com.valnozo.core.widget.MainMenu;
import com.valnozo.core.widget.SpeedUnitsMenu;
import com.valnozo.core.widget.TouchMulticontrol;
import com.valnozo.lib.ICommandSink;
import com.valnozo.lib.ToolScroller;
import com.valnozo.lib.UlysseMenuItem;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base workspace view.
 * It creates, measures and lays out the speedometer tool views and the touch menus.
 */
public class SpeedometerWorkspaceBase extends ViewGroup implements View.OnClickListener,
UlysseToolView.OnTouchActionListener, Animation.AnimationListener,
MainHexMenu.OnActionListener,
UlysseToolView.OnTouchEventListener, TouchMulticontrol.OnTouchActionListener,
UlysseToolView.OnToolMenuListener, HexMenu.OnActionListener,
ICommandSink, AppDialogManager.IRemoveCommandSink {
    protected static String TAG = "WorkspaceBase";
    /**
     * Build.VERSION.SDK is the API level as a string. doOneSecUpdate compares the parsed value
     * with 13 to decide whether trip computer updates need the hardware-acceleration check.
     */
    static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

    protected Animation animAd;

    /**
     * Values of viewMode. In HUD mode the landscape layout pushes the secondary views a full width
     * (or height) off screen, and setViewMode also makes them INVISIBLE.
     */
    public static final int HUD_MODE      = 1;
    public static final int NORMAL_MODE   = 0;

    /**
     * Ids given to child views by the create methods and tested in onTouchEvent, onToolMenu and
     * onTouchAction. The speedometer and the battery view are both given ID_VIEW_SPEED.
     */
    public static final int ID_VIEW_TIME  = 20;
    public static final int ID_VIEW_GPS   = 21;
    public static final int ID_VIEW_COMPASS = 22;
    public static final int ID_VIEW_SPEED   = 23;
    public static final int ID_VIEW_ODOMETER1 = 24;
    public static final int ID_VIEW_ODOMETER2 = 25;
    public static final int ID_VIEW_ADDRESS = 26;
    public static final int ID_VIEW_LEVEL = 27;
    public static final int ID_VIEW_CLOCK = 28;
    public static final int ID_VIEW_DATE = 29;
    public static final int ID_TOUCH_MENU = 30;
    public static final int ID_TOUCH_BUTTON = 31;
    public static final int ID_TOUCH_CONTROL = 32;
    public static final int ID_HEX_MENU = 33;
    public static final int ID_SPEED_UNITS_MENU = 34;
    public static final int ID_ALARM_MENU = 35;
    public static final int ID_APP_MENU = 36;
    public static final int ID_VIEW_MEDIA_CONTROL = 37;


    protected static final int longAdInterval = 6000;
    public static final int shortAdInterval = 90;

    // tools aspect ratio
    protected static final float TOOLS_RATIO = (float)1.57;
    /**
     * Default sizes, overwritten from dimension resources in initWorkspace.
     * smallViewWidth/smallViewHeight are passed to every tool's createView, and the big sizes are
     * half the resource value, raised by 10% on elongated screens.
     */
    protected int smallViewWidth = 80;
    protected int smallViewHeight = 90;
    protected int bigViewWidth = 135;
    protected int bigViewHeight = 135;
    protected int topOffset = 5;
    /**
     * Height of the bottom strip in density-independent units. It is always multiplied by onePix
     * before use, both to lower the landscape bottom reference line and to shrink baseWidth in
     * updateMeasures.
     */
    protected int adHeight  = 53;
    /**
     * Address view height in density-independent units; multiplied by onePix when the view is
     * created and measured, e.g. 64 * 1.5 = 96 px.
     */
    protected int adressHeight = 64;
    /**
     * Recomputed in initWorkspace as 7 * onePix, or forced to 2 px when the longer screen side is
     * at most 400 px. Almost every layout gap and the speedometer inset derive from it.
     */
    protected int padding = 7;
    /**
     * Pixel size of one design unit, obtained through Utils.getOnePixel from the one_pixel_real
     * dimension.
     */
    protected float onePix = 1.0f;
    /**
     * Longer screen side divided by the shorter one, so it is always at least 1; e.g. 1920x1080
     * gives about 1.78.
     */
    protected float screenRatio = 1;
    protected int defAuxAnimationDuration = 500;


    /**
     * The constructor context cast to the activity type, so constructing this view with any other
     * context throws ClassCastException. It supplies every tool factory, the app stores and the
     * menu actions.
     */
    protected SpeedometerBaseActivity mContext;

    // speedometer View take the great part of the screen
    protected UlysseToolView    mSpeedometerView = null;
    // GPS ellipse view is small and on the bottom edge of the screen
    protected UlysseToolView    mGpsView = null;
    // first Trip Computer view
    protected ToolScroller      mTripComputerView1 = null;

    // MultiTool View is small and on the bottom edge of the screen
    protected UlysseToolView    mMultiView = null;

    // Address View is for the address and media control display
    protected AddressViewEx     mAddressView = null;

    // Compass View
    protected UlysseToolView    mCompassView = null;

    // second Trip Computer View
    protected ToolScroller      mTripComputerView2 = null;

    // Clock view
    protected UlysseToolView    mClockView = null;

    // Date view
    protected UlysseToolView    mDateView = null;

    // Clock-Date view is on the top of the workspace, it is long one colored view
    protected UlysseToolView    mDateClockView = null;


    // Battery View is on the right side
    protected UlysseToolView    mBatteryView = null;

    /**
     * Mirrors PREF_SHOW_BATTERY. It decides battery visibility at creation, on preference reload
     * and on mode changes.
     */
    protected boolean showBattery = true;


    // Touch menu view
    protected MainHexMenu           mTouchMenu = null;

    // direct access button view
    protected View                  mTouchButtonView = null;
    /**
     * Full-screen overlay that shows swipe hints while a finger is on the speedometer; only used
     * when useMulticontrol is true.
     */
    protected TouchMulticontrol     mTouchControl = null;

    // Hex menu view
    protected HexMenu               mHexMenu = null;


    /**
     * Label for the empty "add" cell in the hex menu. It is replaced by the localized
     * R.string.new_speedcall in initWorkspace.
     */
    private String strNewSpeedcall = "Tap to add\na new item";

    // lock for access to the address view
    protected Object adViewAccess = new Object();

    /**
     * Display size, re-read in every onMeasure and then swapped so that screenWidth is the long
     * side in landscape and the short side in portrait.
     */
    private int     screenWidth = 0;
    private int     screenHeight = 0;

    /**
     * Squared movement threshold compared against squared finger travel, which avoids a square
     * root. It is set in initWorkspace to (1.5 * scaled touch slop)^2, e.g. slop 8 gives 12 and
     * then 144.
     */
    private long    mCheckTouchSlop = 25L;

    /**
     * When true, the landscape layout reserves the whole bottom strip plus padding instead of 60%
     * of it.
     */
    public boolean isTablet = false;

    /**
     * Last bounds passed to onLayout. The layout itself works from the measured size, not from
     * these values.
     */
    private int oldL = -1;
    private int oldT = -1;
    private int oldR= -1;
    private int oldB = -1;

    /**
     * Set by onMeasure when the measured height exceeds the width; it selects
     * processVerticalLayout over processHorizontalLayout.
     */
    public boolean layoutVertical = false;

    /**
     * Square the size of the portrait speedometer. updateMeasures resets it to the origin, and
     * processVerticalLayout shifts it into place so its centre can serve as the menu origin even
     * when HUD mode stretches the speedometer itself.
     */
    protected Rect rcSpeed4Touch = new Rect();

    /**
     * Hex menu cell radius, derived from the GPS view height in both layouts (height / 1.8).
     * onToolMenu also uses it to offset the menu origin.
     */
    protected float hexCellRadius = 1;

    /**
     * Bounds of the last measured size, anchored at 0,0.
     */
    protected Rect rcMainView  = new Rect();

    /**
     * Mirrors PREF_HAPTIC_FEEDBACK. It gates the haptic pulse given before a shortcut removal
     * dialog.
     */
    private boolean isTouchFeedback = true;

    /**
     * Cleared by hideAd and set by showAd. onAnimationEnd reads it to decide whether to hide the
     * address view.
     */
    protected boolean adVisible = true;

    /**
     * Cleared by both hideAd and showAd; not read in this class.
     */
    protected boolean need2Hide = false;

    /**
     * Current NORMAL_MODE or HUD_MODE. It changes measuring, layout and visibility, and is pushed
     * to each tool view when created and in setViewMode.
     */
    protected int viewMode = NORMAL_MODE;

    protected SpeedUnitsMenu     mSpeedMenu = null; // speed units menu

    protected AlarmMenu     mAlarmMenu = null; // alarm settings menu

    protected MainMenu      mAppMenu = null; // application menu

    /**
     * Visibility flags kept by the show and hide methods. touchMenuVisible is also cleared by
     * onAction when the main menu reports state 0.
     */
    public boolean touchMenuVisible = false;
    public boolean speedMenuVisible = false;
    public boolean alarmMenuVisible = false;
    public boolean appMenuVisible   = false;
    public boolean hexMenuVisible = false;

    private Paint backPaint = new Paint();

    /**
     * Atomic so that getAndSet on ACTION_DOWN sets up the overlay once per gesture. onTouchAction
     * clears it when the control reports ACTION_UP or ACTION_CANCEL.
     */
    protected AtomicBoolean touchControlVisible = new AtomicBoolean(false);
    /**
     * Down position of the current speedometer gesture; the move check measures travel from here.
     */
    protected int     touchX = 0;
    protected int     touchY = 0;
    /**
     * Reset on each ACTION_DOWN and kept true for the rest of the gesture once travel passes the
     * slop. A lift without movement opens the main menu.
     */
    protected boolean moveDetected = false;

    /**
     * When false, lifting a finger from the speedometer opens the main menu directly and the
     * multicontrol overlay is never shown.
     */
    protected boolean useMulticontrol = false;

    protected UlysseMenuItem gpsAppItem0 = new UlysseMenuItem(0, "App 1");
    protected UlysseMenuItem gpsAppItem1 = new UlysseMenuItem(1, "App 2");
    protected UlysseMenuItem gpsAppItem2 = new UlysseMenuItem(2, "App 3");

    /**
     * Cap on application shortcuts, enforced at load time and in addApplicationToMenu. The music
     * loading loop in initWorkspace is bounded by this value too.
     */
    protected int maxGpsItems = 3;

    /**
     * Application shortcuts shown in the GPS hex menu. A node's list index is the command id that
     * menu sends to onMenuCommand.
     */
    protected LinkedList<CellNode> mItemData = new LinkedList<CellNode>();

    protected int maxMusicPacks = 3;

    /**
     * Music package shortcuts for the address view menu, addressed by command ids of 70 plus their
     * list index. At most one node has selected set after a selection.
     */
    protected LinkedList<CellNode> mMusicData = new LinkedList<CellNode>();

    /**
     * Created lazily the first time a shortcut is asked to show its removal dialog, then reused.
     */
    AppDialogManager mDlgManager = null;

    /**
     * Each constructor only casts the context and runs initWorkspace. No child views exist until
     * the first measure pass creates them.
     */
    public SpeedometerWorkspaceBase(Context context) {
        super(context);
        mContext = (SpeedometerBaseActivity) context;
        initWorkspace(context);
    }

    public SpeedometerWorkspaceBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = (SpeedometerBaseActivity) context;
        initWorkspace(context);
    }

    public SpeedometerWorkspaceBase (Context context, AttributeSet ats,
            int defaultStyle) {
        super(context, ats, defaultStyle);
        mContext = (SpeedometerBaseActivity) context;
        initWorkspace(context);
    }

    /**
     * Reads the screen metrics and resources into the sizing fields, loads preferences, and copies
     * up to three shortcut nodes from each activity store. It must run before any measure, because
     * updateMeasures relies on padding, onePix and the screen fields set here.
     */
    protected void initWorkspace(Context context) {

        Log.d(TAG, "init WORKSPACE");

        backPaint.setColor(Color.BLACK);
        backPaint.setStyle(Paint.Style.FILL);

        // check for big screen device
        isTablet = Utils.isTabletDevice();

        // The slop is widened by 1.5 and then squared, because onTouchEvent compares it with dX*dX
        // + dY*dY.
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        final float touchSlop = 1.5f * configuration.getScaledTouchSlop();
        mCheckTouchSlop = (long)(touchSlop*touchSlop);

        // get screen size
        DisplayMetrics metrics = new DisplayMetrics();
        // Provisional screen size. onMeasure re-reads the display and overwrites it before any
        // child is sized.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Ratio of the long side to the short side, whatever the orientation; e.g. 1080x1920 gives
        // 1920/1080 ≈ 1.78.
        screenRatio = screenHeight > screenWidth ? (float)screenHeight/(float)screenWidth :
            (float)screenWidth / (float)screenHeight;


        Resources r = getResources();
        // Localized text for the empty hex cell, replacing the built-in English default.
        strNewSpeedcall = r.getString(R.string.new_speedcall);

        float f = (metrics.widthPixels / 320);
        smallViewWidth = r.getDimensionPixelSize(R.dimen.compass_small_width);
        smallViewHeight = r.getDimensionPixelSize(R.dimen.compass_small_height);
        // The big sizes take half the resource value, e.g. a 270 px dimension gives 135.
        bigViewWidth = r.getDimensionPixelSize(R.dimen.compass_big_width) / 2;
        bigViewHeight = r.getDimensionPixelSize(R.dimen.compass_big_height) / 2;
        topOffset = r.getDimensionPixelSize(R.dimen.compass_top_offset);

        // Sizes that follow are scaled by onePix, so padding is 7 design units, e.g. 14 px when
        // onePix is 2.
        onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
        padding = (int)(7.0f * onePix);
        // Small screens get a fixed 2 px padding regardless of density.
        if (Math.max(screenWidth, screenHeight) <= 400) padding = 2;

        // The compound assignment multiplies as a double and then truncates back to int, e.g. 135
        // becomes 148.
        if (screenRatio > 1.6) {
            bigViewWidth *= 1.1;
            bigViewHeight *= 1.1;
        }

        // No child views exist yet, so this mainly refreshes the preference flags and the
        // activity's tool objects; the menu calls are skipped by their null checks.
        updateVisualStyle();

        // load Apps
        if (mItemData != null) {
            // Copies the first entries of the application store, skipping null ones. Nulls still
            // use up an index, so for [a, null, b, c] with a cap of 3 only a and b are kept.
            AppStore as = mContext.mModel;
            if (as != null) {
                as.loadData();
                List<CellNode> ls = as.getData();
                if (ls != null && ls.size() > 0) {
                    for(int i=0; i < maxGpsItems && i < ls.size(); i++) {
                        CellNode node = ls.get(i);
                        if (node != null)
                            mItemData.add(node);
                    }
                }
            }
        }

        // load music packages
        if (mMusicData != null) {
            // Same copy for the music package store; nodes arrive with whatever selected flag the
            // store holds.
            AppStore as = mContext.mMusicPacks;
            if (as != null) {
                as.loadData();
                List<CellNode> ls = as.getData();
                if (ls != null && ls.size() > 0) {
                    for(int i=0; i < maxGpsItems && i < ls.size(); i++) {
                        CellNode node = ls.get(i);
                        if (node != null)
                            mMusicData.add(node);
                    }
                }
            }
        }
    }

    /**
     * Remembers which sub-tool each trip computer scroller shows, rebuilds the layout from the
     * measured sizes, then restores those indexes so a relayout does not change the visible tool.
     * -1 means there is nothing to restore.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int nTool1 = -1;
        int nTool2 = -1;
        if (mTripComputerView1 != null) nTool1 = mTripComputerView1.getCurrentTool();
        if (mTripComputerView2 != null) nTool2 = mTripComputerView2.getCurrentTool();

        // Ignores l, t, r and b; both layouts read getMeasuredWidth/Height instead.
        updateLayout();

        if (mTripComputerView1 != null && nTool1 != -1)
            mTripComputerView1.setCurrentTool(nTool1);
        if (mTripComputerView2 != null && nTool2 != -1)
            mTripComputerView2.setCurrentTool(nTool2);

        // Stores the bounds only after layout is complete.
        oldL = l;
        oldT = t;
        oldR= r;
        oldB = b;
    }

    /**
     * Runs the layout for the current orientation and then fixes the drawing order. Each
     * bringChildToFront puts that child above all the others, so the last one raised is on top.
     */
    protected void updateLayout() {

        if (layoutVertical) {
            // layout tools in vertical mode
            processVerticalLayout();
        } else {
            // layout tools in horizontal mode
            processHorizontalLayout();
        }

        // move everything to front that can live in overlap to speedometer
        bringChildToFront(mClockView);
        // Trip computers are raised before the speedometer, so the speedometer is drawn over the
        // parts of them that overlap it.
        if (mTripComputerView1 != null) bringChildToFront(mTripComputerView1);
        if (mTripComputerView2 != null) bringChildToFront(mTripComputerView2);
        bringChildToFront(mSpeedometerView);
        bringChildToFront(mCompassView);
        bringChildToFront(mMultiView);
        bringChildToFront(mGpsView);
        bringChildToFront(mBatteryView);

        // Overlays are raised after all tool views, so they draw above the dashboard and receive
        // touches first; the multicontrol ends up topmost.
        bringChildToFront(mHexMenu);
        bringChildToFront(mTouchMenu);
        bringChildToFront(mSpeedMenu);
        bringChildToFront(mAlarmMenu);
        bringChildToFront(mAppMenu);
        bringChildToFront(mTouchButtonView);
        bringChildToFront(mTouchControl);
    }

    /**
     * Inverts the Y-coordinate to simulate rear-mirror view
     * @param view target View to mirror
     * @param w view parent workspace width
     * @param h view parent workspace height
     * @param r Rect to recycle in place operations
     */
    private void mirrorView(View view, int w, int h, Rect r) {

        // Reflects the view's vertical span about the workspace height. For example h 800 and a
        // span of 100..300 give 700..500, and the swap below restores top < bottom as 500..700.
        view.getHitRect(r);
        r.top = h - r.top;
        r.bottom = h - r.bottom;
        if (r.top > r.bottom) {
            int t = r.top;
            r.top = r.bottom;
            r.bottom = t;
        }
        view.layout(r.left, r.top, r.right, r.bottom);
    }

    /**
     * Lays out the views in the workspace for the horizontal layout
     */
    protected void processHorizontalLayout() {

        // Landscape layout: the speedometer sits centred at the top, the compass and multi view go
        // to the lower left and right, the GPS view sits under the speedometer's right edge and
        // the trip computers flank the speedometer. HUD mode widens the speedometer and shifts the
        // rest out of the visible area.
        int h = getMeasuredHeight();
        int w = getMeasuredWidth();

        int parentWidthCenter = w / 2;
        // Reference line above the bottom strip. A phone keeps 60% of the strip, e.g. 720 -
        // 53*2*0.6 = 656.4. A tablet reserves all of it plus padding, and HUD uses the full
        // height.
        float parentHeightCenter = h - adHeight * onePix * (float)0.6;
        if (isTablet)
            parentHeightCenter = h - adHeight * onePix - padding;

        // top edge of the speedometer
        int topEdge = padding;

        if (viewMode == HUD_MODE) {
            parentHeightCenter = h;
            topEdge = 0;
        }

        int topVertical = (int)(parentHeightCenter / 2);

        // speedometer view at the center of top half space and near top edge
        Rect rcSpeed = new Rect(parentWidthCenter - mSpeedometerView.getMeasuredWidth() / 2,
                topEdge,
                mSpeedometerView.getMeasuredWidth() / 2 + parentWidthCenter,
                padding + mSpeedometerView.getMeasuredHeight());

        // In HUD mode the speedometer spans the full width; its height is the one updateMeasures
        // chose for HUD.
        if (viewMode == HUD_MODE) {
            rcSpeed.left = 0;
            rcSpeed.right = w;
        }

        mSpeedometerView.layout(rcSpeed.left, rcSpeed.top, rcSpeed.right, rcSpeed.bottom);

        Rect rc = new Rect();

        // compass at the left bottom corner of the bottom half space
        rc.left = padding;
        // On small screens the compass bottom rests on the reference line. Larger screens raise it
        // by only 95% of its height, so a sliver hangs below, and push it flush to the left edge.
        if (Math.max(screenWidth, screenHeight) < 400) {
            rc.top = (int)(parentHeightCenter - mCompassView.getMeasuredHeight());
        } else {
            rc.top = (int)(parentHeightCenter - mCompassView.getMeasuredHeight() * (float)0.95);
            rc.left = 0;
        }
        rc.right = rc.left + mCompassView.getMeasuredWidth();
        rc.bottom = rc.top + mCompassView.getMeasuredHeight();

        if (viewMode == HUD_MODE) {
            // Shifting by the full width lays the view out entirely right of the visible area
            // without removing it.
            rc.offset(w, 0);
        }
        mCompassView.layout(rc.left, rc.top, rc.right, rc.bottom);

        // init menus
        float menuRadius = rc.width() / 2 * (float)0.85;
        // Menu radius is 85% of half the compass width, and the integer half is taken first (301
        // becomes 150, giving 127.5). Every menu is centred on the speedometer horizontally and at
        // mid-height.
        if (mTouchMenu != null) mTouchMenu.init(menuRadius, rcSpeed.centerX(), h / 2);
        if (mSpeedMenu != null) mSpeedMenu.init(menuRadius, rcSpeed.centerX(), h / 2);
        if (mAlarmMenu != null) mAlarmMenu.init(menuRadius, rcSpeed.centerX(), h / 2);
        if (mAppMenu != null) mAppMenu.init(menuRadius, rcSpeed.centerX(), h / 2);

        // GPS view at the bottom, aligned to the right edge of the speedometer
        Rect rcGps = new Rect();
        // The GPS view's right edge lines up with the speedometer's right edge, and it sits just
        // above the bottom strip.
        rcGps.right = rcSpeed.right;
        rcGps.left = rcGps.right -  mGpsView.getMeasuredWidth();
        rcGps.bottom = (int)(h - adHeight * onePix - padding);
        rcGps.top = rcGps.bottom - mGpsView.getMeasuredHeight();


        if (viewMode == HUD_MODE) {
            rcGps.offset(w, 0);
        }

        mGpsView.layout(rcGps.left, rcGps.top, rcGps.right, rcGps.bottom);

        // init hex menu
        if (mHexMenu != null) {
            // Cell radius follows the GPS height, e.g. 180 px gives 100. The menu is
            // re-initialised at its current origin, so only its size changes here.
            hexCellRadius = (float)rcGps.height() / (float)1.8;
            mHexMenu.init(hexCellRadius, mHexMenu.getOriginX(), mHexMenu.getOriginY());
        }

        Rect rcLevel = new Rect();

        // On screens with a long side of at least 400 px the multi view sits flush with the right
        // edge instead of inside the padding.
        rcLevel.right = w - padding;
        if (Math.max(screenWidth, screenHeight) >= 400)
            rcLevel.right = w;

        rcLevel.left = rcLevel.right - mMultiView.getMeasuredWidth();
        // Provisional top, shared with the compass; it is moved further down after the trip
        // computers are placed.
        rcLevel.top = rc.top;
        rcLevel.bottom = rcLevel.top + mMultiView.getMeasuredHeight();

        if (viewMode == HUD_MODE) {
            rcLevel.offset(w, 0);
        }

        mMultiView.layout(rcLevel.left, rcLevel.top, rcLevel.right, rcLevel.bottom);

        Rect rcPane = new Rect();

        // The date-clock strip is re-measured to the full width minus padding, keeping the height
        // updateMeasures gave it. The trip pane then starts below it.
        if (mDateClockView != null) {
            int measuredHeight = mDateClockView.getMeasuredHeight();
            mDateClockView.measure(MeasureSpec.makeMeasureSpec(w - padding * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            if (viewMode == HUD_MODE) {
                // In HUD mode the strip is laid out one full width to the right, outside the
                // visible area.
                mDateClockView.layout(padding + w, padding/2, w - padding + w,
                        padding + mDateClockView.getMeasuredHeight());
            } else {
                mDateClockView.layout(padding, padding/2, w - padding,
                        padding + mDateClockView.getMeasuredHeight());

            }
            rcPane.top = padding + mDateClockView.getMeasuredHeight();
        } else {
            rcPane.top = padding;
        }

        rcPane.left = padding;
        rcPane.right = w - padding;
        // The trip pane ends where the multi view begins.
        rcPane.bottom = rcLevel.top;

        // In HUD mode the pane moves down by the full height, so trip computers placed in it are
        // off screen.
        if (viewMode == HUD_MODE) {
            rcPane.offset(0, h);
        }

        // Each trip computer reaches from the edge to one third of the speedometer width from the
        // centre. For example w 1280 and a 600 px speedometer give 640 - 200 - 14 = 426.
        int tripCompDisplayWidth = parentWidthCenter - rcSpeed.width() / 3 - padding;

        if (mTripComputerView1 != null) {
            // trip computer view 1 on the left of the speedometer

            mTripComputerView1.measure(MeasureSpec.makeMeasureSpec(tripCompDisplayWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rcPane.height(), MeasureSpec.EXACTLY));
            // The left computer is re-measured to the pane and placed at the left padding; its
            // right edge passes under the speedometer.
            mTripComputerView1.layout(padding,
                    rcPane.top,
                    padding + tripCompDisplayWidth,
                    rcPane.bottom);
            // Every child of the scroller is cast to TripStatView, so any other child type would
            // throw ClassCastException. Left alignment keeps the text away from the speedometer.
            int n = mTripComputerView1.getChildCount();
            int k = 0;
            while (k < n) {
                TripStatView tsw = (TripStatView) mTripComputerView1.getChildAt(k);
                if (tsw != null) tsw.setAlign(Paint.Align.LEFT);
                k++;
            }
        }

        if (mTripComputerView2 != null) {
            // trip computer view 2 on the right of the speedometer

            mTripComputerView2.measure(MeasureSpec.makeMeasureSpec(tripCompDisplayWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rcPane.height(), MeasureSpec.EXACTLY));

            // The right computer starts one third of the speedometer width right of centre and
            // runs to the pane's right edge; its texts are right-aligned.
            mTripComputerView2.layout(rcSpeed.width() / 3 + parentWidthCenter,
                    rcPane.top,
                    rcPane.right,
                    rcPane.bottom);

            int n = mTripComputerView2.getChildCount();
            int k = 0;
            while (k < n) {
                TripStatView tsw = (TripStatView) mTripComputerView2.getChildAt(k);
                if (tsw != null) tsw.setAlign(Paint.Align.RIGHT);
                k++;
            }
        }

        Rect rcWork = new Rect();
        // Once the trip computers are placed, the multi view is moved so its top sits one padding
        // above the bottom of the right computer, keeping its size. This needs both trip computers
        // to exist.
        rcWork.set(mMultiView.getLeft(), mMultiView.getTop(), mMultiView.getRight(), mMultiView.getBottom());
        rcWork.offsetTo(rcWork.left, mTripComputerView2.getBottom() - padding);
        mMultiView.layout(rcWork.left, rcWork.top, rcWork.right, rcWork.bottom);

        rcWork.set(mCompassView.getLeft(), mCompassView.getTop(), mCompassView.getRight(), mCompassView.getBottom());
        // Same move for the compass, relative to the left trip computer.
        rcWork.offsetTo(rcWork.left, mTripComputerView1.getBottom() - padding);
        mCompassView.layout(rcWork.left, rcWork.top, rcWork.right, rcWork.bottom);

        // The address and battery views are placed last among the tools, once the central width is
        // known.
        adViewHorizontalLayout(h, w, parentWidthCenter);

        // Overlays cover the whole workspace. setOrientation(false) selects the landscape
        // arrangement of the pop-up menus.
        if (mTouchMenu != null) {
            mTouchMenu.layout(0, 0, w, h);
        }
        if (mSpeedMenu != null) {
            mSpeedMenu.layout(0, 0, w, h);
            mSpeedMenu.setOrientation(false);
        }
        if (mAlarmMenu != null) {
            mAlarmMenu.layout(0, 0, w, h);
            mAlarmMenu.setOrientation(false);
        }
        if (mAppMenu != null) {
            mAppMenu.layout(0, 0, w, h);
            mAppMenu.setOrientation(false);
        }
        if (mHexMenu != null) {
            mHexMenu.layout(0, 0, w, h);
        }

        if (mTouchButtonView != null) {
            mTouchButtonView.layout(0, 0, w, h);
        }
        if (mTouchControl != null) {
            mTouchControl.layout(0, 0, w, h);
        }
    }

    /**
     * Lays out the address view and the battery view in the workspace
     * Assumes horizontal layout mode
     * @param measuredHeight
     * @param measuredWidth
     * @param parentWidthCenter
     */
    protected void adViewHorizontalLayout(int measuredHeight, int measuredWidth, int parentWidthCenter) {
        // Holds the address-view lock so layout does not run against creation in
        // adViewUpdateMeasures or the visibility change in onAnimationEnd. In HUD mode only the
        // address view is moved off screen and hidden; the battery keeps its previous bounds.
        synchronized (adViewAccess) {
            if (viewMode == HUD_MODE) {
                if (mAddressView != null) {
                    // move it out of the visible area
                    mAddressView.layout(parentWidthCenter + measuredWidth,
                            measuredHeight - mAddressView.getMeasuredHeight(),
                            parentWidthCenter + measuredWidth + mAddressView.getMeasuredWidth(),
                            measuredHeight);
                    mAddressView.setVisibility(View.INVISIBLE);
                }
            } else {

                if (mAddressView != null) {
                    // locating on the central bottom line
                    mAddressView.layout(parentWidthCenter - mAddressView.getMeasuredWidth() / 2,
                            measuredHeight - mAddressView.getMeasuredHeight(),
                            mAddressView.getMeasuredWidth() / 2 + parentWidthCenter,
                            measuredHeight);
                    mAddressView.setVisibility(View.VISIBLE);
                }

                // The battery rectangle takes only 4/5 of its measured height, e.g. 100 px
                // measured gives a span from h-80 to h. This branch requires the battery view to
                // exist.
                mBatteryView.layout(measuredWidth - mBatteryView.getMeasuredWidth(),
                        measuredHeight - mBatteryView.getMeasuredHeight() * 4/5,
                        measuredWidth,
                        measuredHeight);
            }
        }

    }

    /**
     * Measures the address view, creating it if needed
     * @param measuredWidth
     */
    protected void adViewUpdateMeasures(int measuredWidth) {

        // Creates the address view on the first pass, then measures it to the full workspace width
        // and adressHeight * onePix. Both orientations take the same path, each under the
        // address-view lock.
        if (layoutVertical) {

            synchronized (adViewAccess) {

                if (mAddressView == null) {
                    createAddress(measuredWidth, (int)(adressHeight * onePix));
                }

                // set size to fit parent width and fixed height
                if (mAddressView != null)
                    mAddressView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(adressHeight * onePix), MeasureSpec.EXACTLY));
            }
        } else {
            synchronized (adViewAccess) {

                if (mAddressView == null) {
                    createAddress(measuredWidth, (int)(adressHeight * onePix));
                }


                // set size to fit parent width and fixed height
                if (mAddressView != null)
                    mAddressView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(adressHeight * onePix), MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Overridable hook used by setViewMode to show or hide the address view.
     */
    protected void onSetAddressVisibility(int vis) {
        if (mAddressView != null)
            mAddressView.setVisibility(vis);
    }

    /**
     * Lays out children in the workspace to the vertical layout
     */
    protected void processVerticalLayout() {

        // Portrait layout: the speedometer is centred at the top, the compass, GPS and multi view
        // are stacked in the lower right, the trip computers fill the left column and the address
        // and battery views sit at the bottom.
        float parentHeightCenter;

        int h = getMeasuredHeight();
        int w = getMeasuredWidth();

        int parentWidthCenter = w / 2;
        // Bottom reference line: the full bottom strip plus padding is reserved.
        parentHeightCenter = h - adHeight * onePix - padding;

        // speedometer view at the center of top parent space
        Rect rcSpeed = new Rect(parentWidthCenter - mSpeedometerView.getMeasuredWidth() / 2,
                padding * 2,
                mSpeedometerView.getMeasuredWidth() / 2 + parentWidthCenter,
                padding * 2 + mSpeedometerView.getMeasuredHeight());

        // Centres the touch square horizontally two paddings below the top. This matches the
        // normal speedometer box, so menus keep that centre even in HUD mode.
        rcSpeed4Touch.offset(parentWidthCenter - rcSpeed4Touch.width() / 2, padding * 2);

        if (viewMode == HUD_MODE) {
            // HUD mode gives the speedometer the whole workspace; the other views are still laid
            // out and are hidden by setViewMode.
            rcSpeed.set(0, 0, w, h);
        }
        mSpeedometerView.layout(rcSpeed.left, rcSpeed.top, rcSpeed.right, rcSpeed.bottom);

        // compass view at the right side of parent space
        Rect rc = new Rect();
        // Compass and GPS are both right-aligned inside the padding.
        rc.left = w - padding - mCompassView.getMeasuredWidth();
        rc.right = rc.left + mCompassView.getMeasuredWidth();

        // GPS view at the right side of the parent view
        Rect rcGps = new Rect();
        rcGps.left = w - padding - mGpsView.getMeasuredWidth();
        rcGps.right = rcGps.left + mGpsView.getMeasuredWidth();

        // multi view at the left of the GPS view, on the bottom edge
        Rect rcLevel = new Rect();
        // The multi view ends at the GPS view's horizontal centre, so the two overlap by half of
        // the GPS width.
        rcLevel.right = rcGps.left + mGpsView.getMeasuredWidth() / 2;
        rcLevel.left = rcLevel.right - mMultiView.getMeasuredWidth();
        // The span runs from one measured height above the reference line to one below it, which
        // is twice the measured height.
        rcLevel.top = (int)(parentHeightCenter - mMultiView.getMeasuredHeight());
        rcLevel.bottom = (int) (mMultiView.getMeasuredHeight() + parentHeightCenter);

        // The GPS bottom lies 60% of its height below the multi view top; the halving is done in
        // integers first, e.g. 200 becomes 100 * 1.2 = 120.
        rcGps.bottom = (int)(rcLevel.top + mGpsView.getMeasuredHeight() / 2 * 1.2f);
        rcGps.top = rcGps.bottom - mGpsView.getMeasuredHeight();

        // The compass bottom sits at the GPS vertical centre, so compass, GPS and multi view form
        // an overlapping diagonal stack.
        rc.bottom = rcGps.top + mGpsView.getMeasuredHeight() / 2;
        rc.top = rc.bottom - mCompassView.getMeasuredHeight();

        // init menus
        float menuRadius = rc.width() / 2 * (float)0.85;

        // Portrait menus are centred on the touch square rather than on the speedometer's current
        // bounds.
        if (mTouchMenu != null) {
            mTouchMenu.init(menuRadius, rcSpeed4Touch.centerX(), rcSpeed4Touch.centerY());
        }
        if (mSpeedMenu != null) {
            mSpeedMenu.init(menuRadius, rcSpeed4Touch.centerX(), rcSpeed4Touch.centerY());
        }
        if (mAlarmMenu != null) {
            mAlarmMenu.init(menuRadius, rcSpeed4Touch.centerX(), rcSpeed4Touch.centerY());
        }
        if (mAppMenu != null) {
            mAppMenu.init(menuRadius, rcSpeed4Touch.centerX(), rcSpeed4Touch.centerY());
        }


        // Small screens shift the compass and GPS down and the multi view left. This is done after
        // the menus are initialised, so it does not move their origin.
        if (Math.max(screenWidth, screenHeight) < 400) {
            rc.offset(0, (int)(rcGps.height() * 0.5));
            rcGps.offset(0, (int)(rcGps.height() * 0.7));
            rcLevel.offset((int)(-rcGps.width() * 0.3), 0);
        }


        // The GPS view is placed before the hex menu radius is taken from its height, after the
        // small-screen shift, which only moves it.
        mGpsView.layout(rcGps.left, rcGps.top, rcGps.right, rcGps.bottom);

        // init hex menu
        if (mHexMenu != null) {
            hexCellRadius = (float)rcGps.height() / (float)1.8;
            mHexMenu.init(hexCellRadius, mHexMenu.getOriginX(), mHexMenu.getOriginY());
        }

        mCompassView.layout(rc.left, rc.top, rc.right, rc.bottom);
        mMultiView.layout(rcLevel.left, rcLevel.top, rcLevel.right, rcLevel.bottom);

        // The trip pane starts at 98% of the speedometer height (95% when the long side is 480 px
        // or less), so the pane slightly overlaps the dial's bottom.
        float x_coeff = (float)0.98;
        if (Math.max(screenWidth, screenHeight) <= 480) {
            x_coeff = (float)0.95;
        }

        Rect rcPane = new Rect();
        rcPane.left = padding / 2;
        rcPane.top = (int)(mSpeedometerView.getMeasuredHeight() * x_coeff);
        // The pane reaches to the horizontal centre of the compass.
        rcPane.right = padding / 2 + rc.left + rc.width() / 2;
        rcPane.bottom = (int) parentHeightCenter;

        // Distance from the pane's left edge to the multi view's centre; on screens longer than
        // 400 px it becomes the width of the second trip computer.
        int h_coeff = rcLevel.left + (rcLevel.right - rcLevel.left) / 2 - rcPane.left;
        // Small screens cap the pane at the workspace centre instead.
        if (Math.max(screenWidth, screenHeight) < 400)
            rcPane.right = parentWidthCenter;

        if (mTripComputerView1 != null) {
            // trip computer view 1 below the speedometer
            mTripComputerView1.measure(MeasureSpec.makeMeasureSpec(rcPane.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)mTripComputerView1.getMeasuredHeight(), MeasureSpec.EXACTLY));
            // The first trip computer takes the pane width and keeps the height it was measured
            // with in updateMeasures, anchored to the pane top.
            mTripComputerView1.layout(rcPane.left,
                    rcPane.top,
                    rcPane.left + rcPane.width(),
                    rcPane.top + (int)mTripComputerView1.getMeasuredHeight());

            int n = mTripComputerView1.getChildCount();
            int k = 0;
            while (k < n) {
                TripStatView tsw = (TripStatView) mTripComputerView1.getChildAt(k);
                if (tsw != null) tsw.setAlign(Paint.Align.LEFT);
                k++;
            }

        }


        if (mTripComputerView2 != null) {

            // The second computer is anchored to the pane bottom with its measured height; its
            // width is the full pane or, on screens longer than 400 px, h_coeff.
            int sW = rcPane.width();
            if (Math.max(screenWidth, screenHeight) > 400)
                sW = h_coeff;

            // trip computer view 2 at the bottom of the pane
            mTripComputerView2.measure(MeasureSpec.makeMeasureSpec(sW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)mTripComputerView2.getMeasuredHeight(), MeasureSpec.EXACTLY));
            mTripComputerView2.layout(rcPane.left,
                    rcPane.bottom - (int)mTripComputerView2.getMeasuredHeight(),
                    rcPane.left + sW,
                    rcPane.bottom);

            int n = mTripComputerView2.getChildCount();
            int k = 0;
            while (k < n) {
                TripStatView tsw = (TripStatView) mTripComputerView2.getChildAt(k);
                if (tsw != null) tsw.setAlign(Paint.Align.LEFT);
                k++;
            }
        }

        if (mDateClockView != null) {
            int measuredHeight = (int)mDateClockView.getMeasuredHeight();
            // The date-clock strip spans from the pane's left edge to half a padding from the
            // right edge.
            mDateClockView.measure(MeasureSpec.makeMeasureSpec(w - padding/2 - rcPane.left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            mDateClockView.layout(rcPane.left, padding/2, w - padding/2, padding + mDateClockView.getMeasuredHeight());
        }

        if (mClockView != null) {
            mClockView.layout(rcPane.left, padding, rcPane.left + mClockView.getMeasuredWidth(), padding + mClockView.getMeasuredHeight());
        }

        if (mDateView != null) {
            // The date view takes its height from mClockView, so it requires the clock view
            // whenever it exists.
            mDateView.layout(w - padding/2 - mDateView.getMeasuredWidth(), padding, w - padding/2, padding + mClockView.getMeasuredHeight());
        }

        adViewVerticalLayout(h, w, parentWidthCenter);

        if (mTouchMenu != null) {
            mTouchMenu.layout(0, 0, w, h);
        }
        if (mSpeedMenu != null) {
            mSpeedMenu.layout(0, 0, w, h);
            mSpeedMenu.setOrientation(true);
        }
        if (mAlarmMenu != null) {
            mAlarmMenu.layout(0, 0, w, h);
            mAlarmMenu.setOrientation(true);
        }
        if (mAppMenu != null) {
            mAppMenu.layout(0, 0, w, h);
            mAppMenu.setOrientation(true);
        }

        if (mHexMenu != null) {
            mHexMenu.layout(0, 0, w, h);
        }

        if (mTouchButtonView != null) {
            mTouchButtonView.layout(0, 0, w, h);
        }
        if (mTouchControl != null) {
            mTouchControl.layout(0, 0, w, h);
        }
    }


    /**
     * Lays out the address view and the battery view in the workspace
     * Assumes vertical layout mode
     * @param measuredHeight
     * @param measuredWidth
     * @param parentWidthCenter
     */
    protected void adViewVerticalLayout(int measuredHeight, int measuredWidth, int parentWidthCenter) {

        synchronized (adViewAccess) {
            if (mAddressView != null) {

                // locating on the central bottom line
                mAddressView.layout(parentWidthCenter - mAddressView.getMeasuredWidth() / 2,
                        measuredHeight - mAddressView.getMeasuredHeight(),
                        mAddressView.getMeasuredWidth() / 2 + parentWidthCenter,
                        measuredHeight);

                // The battery sits just above the address view, at 4/5 of its measured height. It
                // is only laid out when the address view exists.
                mBatteryView.layout(measuredWidth - mBatteryView.getMeasuredWidth(),
                        measuredHeight - mBatteryView.getMeasuredHeight() * 4/5 - mAddressView.getMeasuredHeight(),
                        measuredWidth,
                        measuredHeight - mAddressView.getMeasuredHeight());
            }
        }
    }

    /**
     * Takes the sizes from the specs whatever their mode, falling back to the display size when
     * one is 0. Orientation follows the workspace shape, and creating and measuring the children
     * is delegated to updateMeasures.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The display is queried on every pass, so rotation and window changes update
        // screenWidth/screenHeight before sizing.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display ds = wm.getDefaultDisplay();
        screenWidth = ds.getWidth();
        screenHeight = ds.getHeight();
        screenRatio = screenHeight > screenWidth ? (float)screenHeight/(float)screenWidth :
            (float)screenWidth / (float)screenHeight;

        int mw = View.MeasureSpec.getSize(widthMeasureSpec);
        int mh = View.MeasureSpec.getSize(heightMeasureSpec);

        // A zero size from the parent, as in an unspecified spec, falls back to the full display
        // dimension.
        if (mw == 0)
            mw = screenWidth;

        if (mh == 0)
            mh = screenHeight;

        // The measured bounds, anchored at the origin.
        rcMainView.set(0, 0, mw, mh);

        // vertical orientation?
        if (mh > mw) {
            // Portrait workspace: the display values are swapped if needed so that screenWidth is
            // the shorter side. For example a display reported as 1920x1080 becomes 1080x1920.
            layoutVertical = true;
            if (screenWidth > screenHeight) {
                int t = screenWidth;
                screenWidth = screenHeight;
                screenHeight = t;
            }
        } else {
            layoutVertical = false;

            // Landscape workspace: the swap makes screenWidth the longer side, so the ratios in
            // updateMeasures compare like with like.
            if (screenWidth < screenHeight) {
                int t = screenWidth;
                screenWidth = screenHeight;
                screenHeight = t;
            }
        }
        // The own size is set before the children are sized; updateMeasures receives mw and mh
        // directly.
        setMeasuredDimension(mw, mh);

        // Display sizes of 50 px or less skip child creation and sizing entirely.
        if (screenWidth > 50 && screenHeight > 50)
            updateMeasures(mw, mh);
    }

    /**
     * Updates measures for Speedometer controls.
     * The method do following steps:
     * 1. calculates AspectRatio coefficients and some geometry vars
     * 2. creates controls on the first run ( by calling the corresponding method )
     * 3. measures all controls by calculated coefficients
     * @param mw View measured width
     * @param mh View measured height
     */
    private synchronized void updateMeasures(int mw, int mh) {

        // Sizes at or below twice the padding, including the 0x0 seen before the first real
        // measure, are ignored.
        if (mw <= 2*padding || mh <= 2*padding) return;

        // Workspace-to-display ratios; e.g. a 1920x1000 workspace on a 1920x1080 display gives x
        // 1.0 and y ≈ 0.926. selected_ratio takes the smaller for measuring and upper_ratio the
        // larger for creation sizes.
        float x_ratio = (float)mw / (float)screenWidth;
        float y_ratio = (float)mh / (float)screenHeight;

        // Aspect ratio of the display, always at least 1.
        float rScreenRatio = (float)Math.max(screenWidth, screenHeight) / (float)Math.min(screenWidth, screenHeight);

        // Base width is the short side, shrunk on screens squarer than 1.6. For example 1024x768
        // has ratio ≈ 1.333, giving 768 * 0.833 ≈ 640; 1280x800 stays 800.
        int width = Math.min(screenWidth, screenHeight);
        if (rScreenRatio < 1.6) {
            width = (int)(width * (rScreenRatio / 1.6));
        }

        // Display height not given to the workspace, i.e. system bars; 0 when fullscreen, e.g.
        // 1080 - 1000 = 80.
        int statusHeight = screenHeight - mh;
        // The system-bar height is subtracted from the base. In landscape the bottom strip is also
        // subtracted, e.g. 1080 - 80 - 53*2 = 894.
        int baseWidth = width - statusHeight;
        float currAdHeight = adHeight * onePix;
        // Only landscape loses the strip height here; portrait already stacks the address view
        // below the tools.
        if (!layoutVertical) {
            baseWidth = (int)(baseWidth - currAdHeight);
        }

        float k_mainView;
        float k_adress;
        float k_aux;
        float k_auxAbs;
        // Fraction coefficients: k_mainView scales compass and multi view, k_aux the GPS, battery
        // and clock views, k_adress and k_auxAbs the creation sizes. A visible status bar raises
        // them.
        if (layoutVertical) {
            k_mainView = statusHeight == 0 ? 0.45f : 0.5f;
            k_aux = statusHeight == 0 ? 0.3f : 0.32f;
        } else {
            k_mainView = statusHeight == 0 ? 0.52f : 0.62f;
            k_aux = 0.33f;
        }

        // Defaults for the creation-size fractions, overridden for small and mid-size screens
        // below.
        k_adress = 0.62f;
        k_auxAbs = 0.33f;

        // Screens whose long side is under 400 px get larger fractions so the tools stay usable.
        if (Math.max(screenWidth, screenHeight) < 400) {
            if (layoutVertical) {
                k_mainView = statusHeight == 0 ? 0.53f : 0.58f;
                k_aux = statusHeight == 0 ? 0.35f : 0.37f;
            } else {
                k_mainView = statusHeight == 0 ? 0.63f : 0.75f;
                k_aux = statusHeight == 0 ? 0.37f : 0.42f;
            }
            k_adress = 0.75f;
            k_auxAbs = 0.42f;

        } else if (Math.max(screenWidth, screenHeight) <= 480) {
            // Screens with a long side of 401 to 480 px only change the auxiliary fractions.
            if (layoutVertical) {
                k_aux = statusHeight == 0 ? 0.3f : 0.32f;
            } else {
                k_aux = statusHeight == 0 ? 0.33f : 0.39f;
            }
            k_auxAbs = 0.39f;
        }

        // sizes of the main and the small tool views, before the ratio is applied
        float mainRects = baseWidth * k_mainView;
        // Compass and multi view are measured from baseWidth and created from width, e.g. 894 *
        // 0.62 ≈ 554 px before the ratio is applied.
        float adressSize = width * k_adress;
        float auxRects = baseWidth * k_aux;
        float auxAbsRects = width * k_auxAbs;

        // small landscape screens with a status bar get a larger speedometer
        if (Math.max(screenWidth, screenHeight) < 400 && !layoutVertical && statusHeight != 0) {
            // The 1.2 boost comes after the fractional sizes are computed, so it only enlarges the
            // speedometer and the date-clock width.
            width = (int)(width * 1.2f);
            baseWidth = (int)(baseWidth * 1.2f);
        }

        // Count of paddings subtracted from the speedometer width, one per side.
        int k = 2;

        // Measuring uses the smaller ratio so views never exceed the workspace; creation uses the
        // larger ratio.
        float selected_ratio = Math.min(x_ratio, y_ratio);
        float upper_ratio = Math.max(x_ratio, y_ratio);

        // Lower limit of the trip pane: above the bottom strip normally, the full height in HUD
        // mode.
        float topVertical = mh - currAdHeight - padding;
        if (viewMode == HUD_MODE)
            topVertical = mh;


        // Before the speedometer exists, a workspace too small for usable tools returns without
        // creating anything. Once it exists this check no longer applies.
        if (mSpeedometerView == null && (width - padding * k < 10 || (auxAbsRects * upper_ratio) < 10)) {
            return;
        }

        // create views if it is needed

        if (mTouchButtonView == null) {
            // Overlays are created before the tool views, and any of them found null is recreated
            // on a later pass; this includes the touch button after killAd removes it.
            createTouchButton(mw, mh);
        }

        if (mTouchMenu == null) {
            createTouchMenu(mw, mh);
        }

        if (mSpeedMenu == null) {
            createSpeedMenu(mw, mh);
        }

        if (mAlarmMenu == null) {
            createAlarmMenu(mw, mh);
        }

        if (mAppMenu == null) {
            createAppMenu(mw, mh);
        }

        if (mTouchControl == null) {
            createTouchControl(mw, mh);
        }

        if (mHexMenu == null) {
            createHexMenu(mw, mh);
        }

        if (mSpeedometerView == null) {
            // The speedometer is created at the larger ratio and then measured separately;
            // createSpeedometer clamps the creation size to the short screen side.
            createSpeedometer((int)((width-padding*k)*upper_ratio), (int)((width-padding*k)*upper_ratio));
        }

        // Width for the date-clock strip: the base width in portrait, baseWidth in landscape.
        float mainBase = width;
        if (layoutVertical) {
            if (viewMode == HUD_MODE) {
                mSpeedometerView.measure(MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY));
            } else {
                // Portrait normal mode: a square of (width - 2 * padding) scaled by the smaller
                // ratio; HUD fills the workspace.
                mSpeedometerView.measure(MeasureSpec.makeMeasureSpec((int) ((width - padding * k) * selected_ratio),
                        MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) ((width - padding * k) * selected_ratio), MeasureSpec.EXACTLY));
            }
            // The touch square is reset to the origin with the same size each pass;
            // processVerticalLayout positions it.
            rcSpeed4Touch.set(0, 0, (int) ((width - padding * k) * selected_ratio),
                    (int) ((width - padding * k) * selected_ratio));

        } else {
            if (viewMode == HUD_MODE) {
                mSpeedometerView.measure(MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)topVertical, MeasureSpec.EXACTLY));
            } else {
                // Landscape normal mode: a square of baseWidth minus one padding. HUD takes the
                // full width and the height down to the bottom strip.
                mSpeedometerView.measure(MeasureSpec.makeMeasureSpec((baseWidth - padding)*1, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((baseWidth - padding)*1, MeasureSpec.EXACTLY));
            }
            // The landscape date-clock strip matches the speedometer base instead of the whole
            // width.
            mainBase = baseWidth;
        }

        if (mCompassView == null) {
            // Compass and multi view are created at the address-based size, clamped to half the
            // short side, and measured from mainRects below.
            createCompass((int)(adressSize * upper_ratio), (int)(adressSize * upper_ratio));
        }

        // Small portrait screens shrink the compass to 90% of mainRects; the others use 98%.
        if (Math.max(screenWidth, screenHeight) < 400 && layoutVertical) {
            mCompassView.measure(MeasureSpec.makeMeasureSpec((int)(mainRects * selected_ratio * 0.9), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(mainRects * selected_ratio * 0.9), MeasureSpec.EXACTLY));
        } else {
            mCompassView.measure(MeasureSpec.makeMeasureSpec((int)(mainRects * selected_ratio * 0.98), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(mainRects * selected_ratio * 0.98), MeasureSpec.EXACTLY));
        }

        if (mMultiView == null) {
            createMultitool((int)(adressSize * upper_ratio), (int)(adressSize * upper_ratio));
        }

        if (layoutVertical) {

            if (Math.max(screenWidth, screenHeight) < 400) {
                mMultiView.measure(MeasureSpec.makeMeasureSpec((int)(mainRects * selected_ratio), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(mainRects * selected_ratio), MeasureSpec.EXACTLY));
            } else {
                mMultiView.measure(MeasureSpec.makeMeasureSpec((int)(mainRects * selected_ratio * 0.92), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(mainRects * selected_ratio * 0.92), MeasureSpec.EXACTLY));
            }
        } else {
            mMultiView.measure(MeasureSpec.makeMeasureSpec((int)(mainRects * selected_ratio), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(mainRects * selected_ratio), MeasureSpec.EXACTLY));
        }

        if (mGpsView == null) {
            createGps((int)(auxAbsRects * upper_ratio), (int)(auxAbsRects * upper_ratio));
        }

        // GPS and battery are measured as squares of auxRects * selected_ratio. These calls need
        // their tools to have produced views.
        mGpsView.measure(MeasureSpec.makeMeasureSpec((int) (auxRects * selected_ratio), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (auxRects * selected_ratio), MeasureSpec.EXACTLY));

        if (mBatteryView == null) {
            createBattery((int)(auxAbsRects * upper_ratio), (int)(auxAbsRects * upper_ratio));
        }

        // The battery is measured like the GPS view, whatever its visibility.
        mBatteryView.measure(MeasureSpec.makeMeasureSpec((int) (auxRects * selected_ratio), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (auxRects * selected_ratio), MeasureSpec.EXACTLY));

        // Same overlap coefficient as the portrait layout, so the pane height matches what
        // processVerticalLayout lays out.
        float x_coeff = (float)0.98;
        if (Math.max(screenWidth, screenHeight) <= 480) {
            x_coeff = (float)0.95;
        }

        // Provisional pane used only to size the trip computers: from the lower part of the
        // speedometer down to topVertical.
        Rect rcPane = new Rect();
        rcPane.left = padding;
        rcPane.top = (int)(mSpeedometerView.getMeasuredHeight() * x_coeff);
        // The pane width leaves room for one auxiliary view, scaled by the smaller ratio.
        rcPane.right = padding + (int)((baseWidth - padding - auxRects) * selected_ratio);
        rcPane.bottom = (int) topVertical;

        // Gap between the two trip computers: each loses this much from half the pane, e.g.
        // padding 14 gives 3 (1 on screens of 480 px or less).
        int dist = padding/4;
        if (Math.max(screenWidth, screenHeight) <= 480) {
            dist = padding/8;
        }

        if (mTripComputerView1 == null) {
            // All three trip views are created together, at half the pane height.
            createTripComputer(rcPane.width(), rcPane.height()/2);
        }

        // Each trip computer gets half the pane minus the gap; the layouts later reuse this
        // measured height.
        mTripComputerView1.measure(MeasureSpec.makeMeasureSpec(rcPane.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rcPane.height()/2 - dist, MeasureSpec.EXACTLY));

        if (mTripComputerView2 != null) {
            mTripComputerView2.measure(MeasureSpec.makeMeasureSpec(rcPane.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rcPane.height()/2 - dist, MeasureSpec.EXACTLY));
        }

        if (mDateClockView != null) {

            if (layoutVertical) {
                // The date-clock strip is 3/4 of auxRects tall in portrait and half of it in
                // landscape.
                mDateClockView.measure(MeasureSpec.makeMeasureSpec((int)mainBase, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)((float)0.75*auxRects), MeasureSpec.EXACTLY));
            } else {
                mDateClockView.measure(MeasureSpec.makeMeasureSpec((int)mainBase, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)((float)0.5*auxRects), MeasureSpec.EXACTLY));
            }
        }

        if (mDateView != null) {
            mDateView.measure(MeasureSpec.makeMeasureSpec((int)auxRects, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)((float)0.75*auxRects), MeasureSpec.EXACTLY));
        }

        if (mClockView != null) {
            mClockView.measure(MeasureSpec.makeMeasureSpec((int)auxRects, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)((float)0.75*auxRects), MeasureSpec.EXACTLY));
        }

        // The address view is created and measured last among the tools, at the full workspace
        // width.
        adViewUpdateMeasures(mw);

        // Overlays are measured to the whole workspace. These calls have no null checks, so each
        // overlay must exist by now.
        mTouchMenu.measure(
                MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY));

        mSpeedMenu.measure(
                MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY));

        mAlarmMenu.measure(
                MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY));

        mAppMenu.measure(
                MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY));

        mTouchButtonView.measure(
                MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY));

        mTouchControl.measure(
                MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY));

        mHexMenu.measure(
                MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY));

    }

    /**
     * Time view hook, creates no view
     * @param w desired view width
     * @param h desired view height
     */
    protected void createTimeTool(int w, int h) {
        // Only reads the activity's time tool into a local; no view is created or added.
        TimeTool mTimeTool = mContext.mTimeTool;
    }

    /**
     * Creates battery view
     * @param w desired view width
     * @param h desired view height
     */
    protected void createBattery(int w, int h) {
        // Adds the battery view only when the activity has a battery tool. It gets click and
        // touch-action callbacks here, and its visibility follows showBattery.
        if (mContext.mBatteryTool != null) {
            mBatteryView = (UlysseToolView)mContext.mBatteryTool.createView(mContext, w, h, smallViewWidth, smallViewHeight);
            mBatteryView.setId(ID_VIEW_SPEED);
            mBatteryView.setOnClickListener(this);
            mBatteryView.setOnTouchActionListener(this);
            this.addView(mBatteryView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mBatteryView.setViewMode(viewMode);
            mBatteryView.onUpdatePreferences();

            if (showBattery)
                mBatteryView.setVisibility(View.VISIBLE);
            else
                mBatteryView.setVisibility(View.INVISIBLE);

            System.gc();
        }
    }

    /**
     * Creates speedometer view
     * @param w desired view width
     * @param h desired view height
     */
    protected void createSpeedometer(int w, int h) {

        // Caps both requested sides at the short screen side, e.g. a 1200 px request on 1080 px
        // becomes 1080. Only this view registers the touch event listener, so onTouchEvent
        // receives speedometer events alone.
        if (mContext.mSpeedometerTool != null) {

            int maxSize = Math.min(screenWidth, screenHeight);
            if  (w > maxSize )
                w = maxSize;
            if  (h > maxSize )
                h = maxSize;

            mSpeedometerView = (UlysseToolView)mContext.mSpeedometerTool.createView(mContext, w, h, smallViewWidth, smallViewHeight);
            mSpeedometerView.setId(ID_VIEW_SPEED);
            mSpeedometerView.setOnClickListener(this);
            mSpeedometerView.setOnTouchActionListener(this);
            mSpeedometerView.setOnTouchEventListener(this);
            this.addView(mSpeedometerView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mSpeedometerView.setViewMode(viewMode);
            System.gc();
        }
    }

    /**
     * Creates main touch menu view
     * @param w desired view width
     * @param h desired view height
     */
    protected void createTouchMenu(int w, int h) {
        // The main menu starts invisible; its actions go to onAction(MainHexMenu, ...), and its
        // preferences are loaded before its first show.
        mTouchMenu = new MainHexMenu(mContext);
        if (mTouchMenu != null) {
            mTouchMenu.setId(ID_TOUCH_MENU);
            this.addView(mTouchMenu, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mTouchMenu.setVisibility(View.INVISIBLE);
            mTouchMenu.onUpdatePreferences();
            mTouchMenu.setOnActionListener(this);
        }
        System.gc();
    }

    /**
     * Creates speed units touch menu view
     * @param w desired view width
     * @param h desired view height
     */
    protected void createSpeedMenu(int w, int h) {
        // Starts invisible; its unit choices arrive through onAction(HexMenu, ...) as UNITS_*
        // events.
        mSpeedMenu = new SpeedUnitsMenu(mContext);
        if (mSpeedMenu != null) {
            mSpeedMenu.setId(ID_SPEED_UNITS_MENU);
            this.addView(mSpeedMenu, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mSpeedMenu.setVisibility(View.INVISIBLE);
            mSpeedMenu.onUpdatePreferences();
            mSpeedMenu.setOnActionListener(this);
        }
        System.gc();
    }

    /**
     * Creates alarm touch menu view
     * @param w desired view width
     * @param h desired view height
     */
    protected void createAlarmMenu(int w, int h) {
        // Starts invisible; its toggles arrive through onAction(HexMenu, ...) as SOUND_ID to
        // SPEED_EDGE_ID events.
        mAlarmMenu = new AlarmMenu(mContext);
        if (mAlarmMenu != null) {
            mAlarmMenu.setId(ID_ALARM_MENU);
            this.addView(mAlarmMenu, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mAlarmMenu.setVisibility(View.INVISIBLE);
            mAlarmMenu.onUpdatePreferences();
            mAlarmMenu.setOnActionListener(this);
        }
        System.gc();
    }

    /**
     * Creates application touch menu view
     * @param w desired view width
     * @param h desired view height
     */
    protected void createAppMenu(int w, int h) {
        // Starts invisible and is refreshed again each time showAppMenu runs.
        mAppMenu = new MainMenu(mContext);
        if (mAppMenu != null) {
            mAppMenu.setId(ID_APP_MENU);
            this.addView(mAppMenu, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mAppMenu.setVisibility(View.INVISIBLE);
            mAppMenu.onUpdatePreferences();
            mAppMenu.setOnActionListener(this);
        }
        System.gc();
    }

    /**
     * Creates hex menu view
     * @param w desired view width
     * @param h desired view height
     */
    protected void createHexMenu(int w, int h) {
        // A shared context menu: onToolMenu refills its cells and origin on each request, and its
        // choices reach onAction(HexMenu, ...).
        mHexMenu = new HexMenu(mContext);
        if (mHexMenu != null) {
            mHexMenu.setId(ID_HEX_MENU);
            this.addView(mHexMenu, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mHexMenu.setVisibility(View.INVISIBLE);
            mHexMenu.onUpdatePreferences();
            mHexMenu.setOnActionListener(this);
        }
        System.gc();
    }

    /**
     * The view comes from the TouchButton singleton, built on the application context, and that
     * singleton also applies its preferences.
     */
    protected void createTouchButton(int w, int h) {
        mTouchButtonView = TouchButton.get().createView(mContext.getApplicationContext());
        if (mTouchButtonView != null) {
            mTouchButtonView.setId(ID_TOUCH_BUTTON);
            this.addView(mTouchButtonView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            TouchButton.get().onUpdatePreferences();
        }
        System.gc();
    }

    /**
     * Starts invisible; its ACTION_UP and ACTION_CANCEL reports go to onTouchAction(View, ...),
     * which hides it again.
     */
    protected void createTouchControl(int w, int h) {
        mTouchControl = new TouchMulticontrol(mContext);
        if (mTouchControl != null) {
            mTouchControl.setId(ID_TOUCH_CONTROL);
            mTouchControl.setOnTouchActionListener(this);
            this.addView(mTouchControl, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mTouchControl.setVisibility(View.INVISIBLE);
        }
    }

    public void createAdView() {

    }


    /**
     * Wraps the address tool's view in an AddressViewEx under the media-control id, so tool-menu
     * requests from it arrive in onToolMenu as ID_VIEW_MEDIA_CONTROL. Nothing is created without
     * an address tool.
     */
    protected void createAddress(int w, int h) {
        if (mContext.mAddressTool != null) {

            mAddressView = new AddressViewEx(mContext);
            mAddressView.setId(ID_VIEW_ADDRESS);
            UlysseToolView vAddress = (UlysseToolView)mContext.mAddressTool.createView(mContext, w, h, smallViewWidth, smallViewHeight);
            mAddressView.addAddressView(vAddress, ID_VIEW_MEDIA_CONTROL);
            mAddressView.setOnToolMenuListener(this);

            this.addView(mAddressView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Creates Digital compass view
     * @param w desired view width
     * @param h desired view height
     */
    protected void createCompass(int w, int h) {
        // Caps both sides at half the short screen side before creating the compass.
        if (mContext.mCompassTool != null) {
            int maxSize = Math.min(screenWidth, screenHeight) / 2;
            if  (w > maxSize )
                w = maxSize;
            if  (h > maxSize )
                h = maxSize;

            mCompassView = (UlysseToolView)mContext.mCompassTool.createView(mContext, w, h, smallViewWidth, smallViewHeight);
            mCompassView.setId(ID_VIEW_COMPASS);
            mCompassView.setOnClickListener(this);
            mCompassView.setOnTouchActionListener(this);
            this.addView(mCompassView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mCompassView.setViewMode(viewMode);
            System.gc();
        }
    }

    /**
     * Creates GPS view
     * @param w desired view width
     * @param h desired view height
     */
    protected void createGps(int w, int h) {
        // Capped at half the short side. The tool-menu listener lets this view open the hex menu
        // with the application shortcuts.
        if (mContext.mGpsTool != null) {

            int maxSize = Math.min(screenWidth, screenHeight) / 2;
            if  (w > maxSize )
                w = maxSize;
            if  (h > maxSize )
                h = maxSize;

            mGpsView = (UlysseToolView)mContext.mGpsTool.createView(mContext, w, h, smallViewWidth, smallViewHeight);
            mGpsView.setId(ID_VIEW_GPS);
            mGpsView.setOnClickListener(this);
            mGpsView.setOnTouchActionListener(this);
            mGpsView.setOnToolMenuListener(this);
            this.addView(mGpsView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mGpsView.setViewMode(viewMode);
            System.gc();
        }
    }

    /**
     * Creates MultiTool view
     * @param w desired view width
     * @param h desired view height
     */
    protected void createMultitool(int w, int h) {
        // Capped at half the short side like the compass.
        if (mContext.mMultiTool != null) {

            int maxSize = Math.min(screenWidth, screenHeight) / 2;
            if  (w > maxSize )
                w = maxSize;
            if  (h > maxSize )
                h = maxSize;

            mMultiView = (UlysseToolView)mContext.mMultiTool.createView(mContext, w, h, smallViewWidth, smallViewHeight);
            mMultiView.setId(ID_VIEW_LEVEL);
            mMultiView.setOnClickListener(this);
            mMultiView.setOnTouchActionListener(this);
            this.addView(mMultiView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mMultiView.setViewMode(viewMode);
            System.gc();
        }
    }

    /**
     * Creates trip computer views
     * @param w desired view width
     * @param h desired view height
     */
    protected void createTripComputer(int w, int h) {
        // One tool supplies three views: the main scroller, a multi-view scroller and the
        // date-clock strip. All three are created only here, so they exist together or not at all.
        if (mContext.mTripComputer != null) {

            mTripComputerView1 = (ToolScroller)mContext.mTripComputer.createView(mContext, w, h, smallViewWidth, smallViewHeight);
            mTripComputerView1.setId(ID_VIEW_ODOMETER1);
            mTripComputerView1.setOnToolMenuListener(this);
            this.addView(mTripComputerView1, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            mTripComputerView2 = (ToolScroller)mContext.mTripComputer.createMultiView(mContext, w, h, smallViewWidth, smallViewHeight);
            mTripComputerView2.setId(ID_VIEW_ODOMETER2);
            mTripComputerView2.setOnToolMenuListener(this);
            this.addView(mTripComputerView2, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mTripComputerView2.setVisibility(View.VISIBLE);

            mDateClockView = (UlysseToolView)mContext.mTripComputer.createClockView(mContext, w, h, smallViewWidth, smallViewHeight);
            mDateClockView.setId(ID_VIEW_DATE);
            mDateClockView.setOnClickListener(this);
            mDateClockView.setOnTouchActionListener(this);
            this.addView(mDateClockView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mDateClockView.setVisibility(View.VISIBLE);

            System.gc();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Reloads the workspace preferences and the tool objects, then refreshes each menu that
     * already exists and the touch button singleton.
     */
    public void updateVisualStyle() {
        updatePreferences();

        if (mTouchMenu != null)
            mTouchMenu.onUpdatePreferences();
        if (mSpeedMenu != null)
            mSpeedMenu.onUpdatePreferences();
        if (mAlarmMenu != null)
            mAlarmMenu.onUpdatePreferences();
        if (mAppMenu != null)
            mAppMenu.onUpdatePreferences();

        TouchButton.get().onUpdatePreferences();
    }

    /**
     * Updates modules preferences
     */
    protected void updatePreferences() {

        // Both flags default to true when the key is absent; a null preference set leaves them
        // unchanged.
        SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
        if (pref != null) {
            isTouchFeedback = pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
            showBattery = pref.getBoolean("PREF_SHOW_BATTERY", true);
        }

        // Each activity tool reloads its own preferences; views made from those tools are not
        // refreshed here.
        if (mContext.mCompassTool != null) {
            mContext.mCompassTool.onUpdatePreferences();
        }
        if (mContext.mTimeTool != null) {
            mContext.mTimeTool.onUpdatePreferences();
        }
        if (mContext.mGpsTool != null) {
            mContext.mGpsTool.onUpdatePreferences();
        }

        if (mContext.mTripComputer != null) {
            mContext.mTripComputer.onUpdatePreferences();
        }
        if (mContext.mAddressTool != null) {
            mContext.mAddressTool.onUpdatePreferences();
        }

        if (mContext.mMultiTool != null) {
            mContext.mMultiTool.onUpdatePreferences();
        }

        if (mContext.mSpeedometerTool != null) {
            mContext.mSpeedometerTool.onUpdatePreferences();
        }

        if (mContext.mBatteryTool != null) {
            mContext.mBatteryTool.onUpdatePreferences();

            // Battery visibility is only changed outside HUD mode, because in HUD mode setViewMode
            // keeps it hidden.
            if (viewMode != HUD_MODE) {
                if (mBatteryView != null) {
                    if (showBattery)
                        mBatteryView.setVisibility(View.VISIBLE);
                    else
                        mBatteryView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Removes the touch button view
     */
    public void killAd() {

        // Removes the touch button; updateMeasures creates a new one on its next pass because the
        // field is null.
        if (mTouchButtonView != null) {
            removeView(mTouchButtonView);
            mTouchButtonView = null;
        }
    }

    /**
     * Marks Ad view as hidden
     */
    public void hideAd() {

        // Marks the ad as hidden; the address view itself is hidden later by onAnimationEnd.
        if (adVisible) {
            adVisible = false;
            need2Hide = false;
        } else if (adVisible){
            need2Hide = true;
        }

    }

    /**
     * Marks Ad view as shown
     */
    public void showAd() {

        // Only marks the ad as visible; no view visibility changes here.
        if (!adVisible) {
            adVisible = true;
            need2Hide = false;
        }

    }

    /**
     * Hides the address view under the lock when an animation ends while adVisible is false.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // turn off on end hide if needed
        if (!adVisible) {
            synchronized (adViewAccess) {
                if (mAddressView != null)
                    mAddressView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Stores the mode, re-measures at the current measured size without re-reading the display,
     * and re-lays out. It then pushes the mode to each tool view and shows or hides everything but
     * the speedometer.
     */
    public void setViewMode(int mode) {

        viewMode = mode;

        // update measure
        int mw = getMeasuredWidth();
        int mh = getMeasuredHeight();
        // If nothing has been measured yet, updateMeasures returns at once because 0 is below
        // twice the padding.
        updateMeasures(mw, mh);

        // Only the normal-mode path saves and restores the trip computers' current tools around
        // the relayout, as onLayout does.
        if (viewMode == NORMAL_MODE) {

            int nTool1 = -1;
            int nTool2 = -1;
            if (mTripComputerView1 != null) nTool1 = mTripComputerView1.getCurrentTool();
            if (mTripComputerView2 != null) nTool2 = mTripComputerView2.getCurrentTool();

            updateLayout();

            if (mTripComputerView1 != null && nTool1 != -1)
                mTripComputerView1.setCurrentTool(nTool1);
            if (mTripComputerView2 != null && nTool2 != -1)
                mTripComputerView2.setCurrentTool(nTool2);


        } else {
            updateLayout();
        }

        // HUD hides every secondary view; the speedometer and the overlays keep their visibility.
        int vis = View.VISIBLE;
        if (viewMode == HUD_MODE)
            vis = View.INVISIBLE;

        // set others view modes, if affected
        if (mSpeedometerView != null)
            mSpeedometerView.setViewMode(mode);
        if (mGpsView != null) {
            mGpsView.setViewMode(mode);
            mGpsView.setVisibility(vis);
        }
        if (mCompassView != null) {
            mCompassView.setViewMode(mode);
            mCompassView.setVisibility(vis);
        }
        if (mMultiView != null) {
            mMultiView.setViewMode(mode);
            mMultiView.setVisibility(vis);
        }
        if (mBatteryView != null) {
            mBatteryView.setViewMode(mode);
            // A battery switched off by preference is never made visible here.
            if (showBattery)
                mBatteryView.setVisibility(vis);
        }
        if (mTripComputerView1 != null) {
            mTripComputerView1.setVisibility(vis);
        }
        if (mTripComputerView2 != null) {
            mTripComputerView2.setVisibility(vis);
        }

        onSetAddressVisibility(vis);

        if (mDateClockView != null) {
            mDateClockView.setViewMode(mode);
            mDateClockView.setVisibility(vis);
        }

        if (mClockView != null) {
            mClockView.setViewMode(mode);
            mClockView.setVisibility(vis);
        }

        if (mDateView != null) {
            mDateView.setViewMode(mode);
            mDateView.setVisibility(vis);
        }
    }

    public int getViewMode() {
        return viewMode;
    }

    @Override
    public boolean onAction(MainHexMenu view, int event, int state, int extra) {

        // Events are main-menu cell ids. The toggles and preference reloads finish by asking the
        // activity to push preferences to its service.
        switch (event) {
        case 3:
            // read preferences
            SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
            if (pref != null) {
                // Reads the current flag with a default of true and writes back its inverse with a
                // synchronous commit.
                boolean bSound = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("PREF_ALLOW_LIMITS_SOUND", !bSound);
                edit.commit();
                mContext.updateServicePreferences();
            }
            break;
        case 4:
            // The cast requires the speedometer view to be a SpeedometerView.
            if (mSpeedometerView != null)
                ((SpeedometerView)mSpeedometerView).resetMaxSpeedValue();
            break;
        case 5:
            // Switches HUD on or off through the activity, based on the activity's own flag.
            if (mContext.isHUDmode) {
                mContext.resetHUDMode();
            } else {
                mContext.setHUDMode();
            }
            break;
        case 6:
            // Reloads the preferences, then refreshes the two views that display speed units.
            updatePreferences();
            if (mSpeedometerView != null) {
                mSpeedometerView.onUpdatePreferences();
            }
            if (mCompassView != null) {
                mCompassView.onUpdatePreferences();
            }
            mContext.updateServicePreferences();
            break;

        case 7:
            pref = ProfileManager.getCurrentSharedPreferences(mContext);
            if (pref != null) {
                boolean bSpeedEdge = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("PREF_USE_SPEED_LIMITS", !bSpeedEdge);
                edit.commit();
                mContext.updateServicePreferences();
            }
            break;

        // Events 8 to 10 are passed unchanged to the activity as the dashboard selector.
        case 8:
        case 9:
        case 10:
            // run dashboard
            mContext.runDashboard(event);
            break;

        case 11:
            // select profile
        {
            Resources res = getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Select Profile");

            String[] profiles = ProfileManager.getProfileList(mContext);

            // Entry 0 of the profile list is not read; the count starts at 1 for the localized
            // default name plus every non-empty later entry.
            int nProfiles = 1;
            for(int i=1; i < profiles.length; i++) {
                if (profiles[i] != null && profiles[i].length() > 0)
                    nProfiles++;
            }

            String[] profileNames = new String[nProfiles];

            int nIndx = 1;

            String sCurrProfile = ProfileManager.getCurrentProfileName();
            // For example ["x", "Work", "", "Home"] gives [default, "Work", "Home"]. With "Home"
            // current the preselected index is 2; with no match it stays 0.
            profileNames[0] = res.getString(R.string.profile_default_name);

            int currItem = 0;
            for(int i=1; i < profiles.length; i++) {
                if (profiles[i] != null && profiles[i].length() > 0) {
                    if (sCurrProfile.contentEquals(profiles[i])){
                        profileNames[nIndx] = profiles[i];
                        currItem = nIndx;
                    } else {
                        profileNames[nIndx] = profiles[i];
                    }
                    nIndx++;
                }
            }

            // A choice runs the begin, set and changed calls in that order, then dismisses.
            // Choosing entry 0 passes the localized default name to setCurrentProfile.
            builder.setSingleChoiceItems(profileNames, currItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which < profileNames.length) {
                        mContext.onBeginProfileChange();
                        ProfileManager.setCurrentProfile(profileNames[which], mContext);
                        mContext.onProfileChanged();
                    }

                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                // No action; the dialog closes through the builder's default button handling.
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }// select profile
        break;

        case 13:
            // exit
            mContext.extFinish(true);
            break;

        case 14:
            // show applications wall
            mContext.runAppWall();
            break;

        case 15:
            // speed units
        {
            if (mSpeedMenu != null) {
                // The speed units menu opens from the position of the cell that triggered it.
                Point pt = view.getCellPos(15);
                mSpeedMenu.setOrigin(pt.x, pt.y);
                showSpeedMenu();
            }

        }
        break;

        case 16:
            // night-day
        {
            // read preferences
            SharedPreferences sp = ProfileManager.getGlobalSharedPreferences(mContext);
            // Night mode is stored in the global preferences, not in the current profile, so it
            // applies across profiles.
            if (sp != null) {
                boolean bNight = sp.getBoolean("PREF_NIGHT_MODE", false);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("PREF_NIGHT_MODE", !bNight);
                edit.commit();
                mContext.updateServicePreferences();
                updatePreferences();
            }
        }
        break;

        case 18:
            // alarm menu
        {
            if (mAlarmMenu != null) {
                Point pt = view.getCellPos(18);
                mAlarmMenu.setOrigin(pt.x, pt.y);
                showAlarmMenu();
            }
        }
        break;

        case 19:
            // app menu
        {
            if (mAppMenu != null) {
                Point pt;
                // The app menu opens from cell 19 in portrait and cell 0 in landscape.
                if (layoutVertical) {
                    pt = view.getCellPos(19);
                } else {
                    pt = view.getCellPos(0);
                }
                mAppMenu.setOrigin(pt.x, pt.y);
                mAppMenu.setOrientation(layoutVertical);
                showAppMenu();
            }
        }
        break;


        default:
            break;
        }

        // unfreeze views
        unfreezeView();

        // State 0 only clears the flag; the menu itself is not hidden here.
        if  (state == 0) {
            // if main slice item, hide main menu
            touchMenuVisible = false;
        }

        // Always returns false, whatever the event.
        return false;
    }

    /**
     * Re-enables tool touches, then hides the main menu.
     */
    public void hideTouchMenu() {
        unfreezeView();
        touchMenuVisible = false;

        if (mTouchMenu != null) mTouchMenu.hide();
    }

    public void hideSpeedMenu() {

        unfreezeView();
        speedMenuVisible = false;

        if (mSpeedMenu != null) mSpeedMenu.hide();
    }

    public void hideAlarmMenu() {

        unfreezeView();
        alarmMenuVisible = false;

        if (mAlarmMenu != null) mAlarmMenu.hide();
    }

    public void hideAppMenu() {

        unfreezeView();
        appMenuVisible = false;

        if (mAppMenu != null) mAppMenu.hide();
    }

    /**
     * No tool touch action is consumed here.
     */
    @Override
    public boolean onTouchAction(UlysseToolView view) {
        return false;
    }

    /**
     * Shows Touch main menu
     */
    private void showTouchMenu() {
        // and freeze views first
        if (mSpeedometerView != null) {
            // In mirrored HUD the menu is not shown at all. Otherwise the speedometer's announce
            // trigger is set before the tools are frozen and the menu appears.
            if (!(((SpeedometerView)mSpeedometerView).getViewMode() == HUD_MODE &&
                    ((SpeedometerView)mSpeedometerView).isHudMirrored()))
                ((SpeedometerView)mSpeedometerView).setAnnounceTrigger();
            else
                return;
        }

        freezeView();
        mTouchMenu.setVisibility(View.VISIBLE);
        mTouchMenu.show();
        touchMenuVisible = true;
    }

    /**
     * Hides Hex menu
     */
    public void hideHexMenu() {

        // Unlike the other hide methods this does not unfreeze the tools, matching showHexMenu,
        // which does not freeze them.
        hexMenuVisible = false;
        if (mHexMenu != null) mHexMenu.hide();
    }

    /**
     * Shows Hex menu
     */
    private void showHexMenu() {
        // The hex menu must already exist and be filled by onToolMenu.
        mHexMenu.setVisibility(View.VISIBLE);
        mHexMenu.show();
        hexMenuVisible = true;
    }

    /**
     * Shows Speed units menu
     */
    private void showSpeedMenu() {

        // Shown at whatever origin the caller set just before.
        mSpeedMenu.setVisibility(View.VISIBLE);
        mSpeedMenu.show();
        speedMenuVisible = true;

    }

    /**
     * Shows Alarm settings menu
     */
    private void showAlarmMenu() {

        // Preferences are refreshed first so the toggles show the current sound and speed-limit
        // states.
        mAlarmMenu.onUpdatePreferences();
        mAlarmMenu.setVisibility(View.VISIBLE);
        mAlarmMenu.show();
        alarmMenuVisible = true;

    }

    /**
     * Shows Application selection menu from a home menu
     */
    public void showAppMenuEx() {

        // Public entry that places the app menu by the main menu's cells (19 in portrait, 0 in
        // landscape), as onAction does for event 19.
        Point pt;
        if (layoutVertical) {
            pt = mTouchMenu.getCellPos(19);
        } else {
            pt = mTouchMenu.getCellPos(0);
        }
        mAppMenu.setOrigin(pt.x, pt.y);
        mAppMenu.setOrientation(layoutVertical);
        showAppMenu();

    }

    /**
     * Shows Application selection menu
     */
    private void showAppMenu() {

        // After showing, the touch button and the multicontrol are raised again so they stay above
        // the app menu.
        mAppMenu.onUpdatePreferences();
        mAppMenu.setVisibility(View.VISIBLE);
        mAppMenu.show();
        appMenuVisible = true;

        bringChildToFront(mAppMenu);
        bringChildToFront(mTouchButtonView);
        bringChildToFront(mTouchControl);
    }

    /**
     * Disables touch events for all Speedometer parts
     * Used to show main menu correctly
     */
    protected void freezeView() {
        // Stops the tool views from reacting to touches while the main menu is open. There are no
        // null checks, so all of these views must exist.
        mSpeedometerView.freezeView(true);
        mGpsView.freezeView(true);
        mMultiView.freezeView(true);
        onFreezeAddressView(true);
        mCompassView.freezeView(true);
        mDateClockView.freezeView(true);
        mBatteryView.freezeView(true);
    }

    /**
     * Overridable hook so subclasses can freeze their own address view.
     */
    protected void onFreezeAddressView(boolean freeze) {
        if (mAddressView != null)
            mAddressView.freezeView(freeze);
    }

    /**
     * Enables touch events for all Speedometer parts
     * Used to hide main menu correctly
     */
    protected void unfreezeView() {
        // Unlike freezeView, each view is null-checked, so it is safe to call before the views
        // exist.
        if (mSpeedometerView != null)
            mSpeedometerView.freezeView(false);
        if (mGpsView != null)
            mGpsView.freezeView(false);
        if (mMultiView != null)
            mMultiView.freezeView(false);
        onFreezeAddressView(false);
        if (mCompassView != null)
            mCompassView.freezeView(false);
        if (mDateClockView != null)
            mDateClockView.freezeView(false);
        if (mBatteryView != null)
            mBatteryView.freezeView(false);
    }

    /**
     * Recycles all resources currently assigned to the workspace views.
     */
    public void unbindDrawables() {
        // Releases drawables of the tool views and the address view; the menus and overlays are
        // not included.
        if (mSpeedometerView != null) {
            mSpeedometerView.unbindDrawables();
        }
        if (mGpsView != null) {
            mGpsView.unbindDrawables();
        }
        if (mCompassView != null) {
            mCompassView.unbindDrawables();
        }
        if (mMultiView != null) {
            mMultiView.unbindDrawables();
        }
        if (mBatteryView != null) {
            mBatteryView.unbindDrawables();
        }

        if (mTripComputerView1 != null) {
            mTripComputerView1.unbindDrawables();
        }
        if (mTripComputerView2 != null) {
            mTripComputerView2.unbindDrawables();
        }

        onUnbindAddressView();

        if (mDateClockView != null) {
            mDateClockView.unbindDrawables();
        }
        if (mClockView != null) {
            mClockView.unbindDrawables();
        }
        if (mDateView != null) {
            mDateView.unbindDrawables();
        }

    }

    protected void onUnbindAddressView() {
        if (mAddressView != null) {
            mAddressView.unbindDrawables();
        }
    }


    /**
     * On API levels above 13 the trip computers always update; on older levels only when the
     * workspace is hardware accelerated.
     */
    public void doOneSecUpdate() {

        // on old APIs update only with hardware acceleration
        if (ANDROID_API_LEVEL > 13 || ApiFeatures.getInstance().getOsAdapter().isHardwareAccelerated(this)) {
            // Only the two trip computer scrollers get the per-second update.
            if  (mTripComputerView1 != null)
                mTripComputerView1.doOneSecUpdate();
            if  (mTripComputerView2 != null)
                mTripComputerView2.doOneSecUpdate();
        }

    }


    /**
     * Handles the speedometer gesture. With multicontrol on, a down shows the overlay with hints,
     * moves beyond the slop drive it, and a lift without movement opens the main menu. Always
     * returns false.
     */
    @Override
    public boolean onTouchEvent(UlysseToolView view, MotionEvent event) {

        // Only the speedometer registers this listener, so ID_VIEW_SPEED here means the
        // speedometer.
        if (view.getId() == ID_VIEW_SPEED ) {
            int x = (int)event.getX();
            int y = (int)event.getY();

            // Fixed pressure passed with every emulated touch.
            int pressure = 50;

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                if (useMulticontrol) {
                    touchX = x;
                    touchY = y;
                    moveDetected = false;
                    // getAndSet sets up and shows the overlay only for the first down while the
                    // flag is clear.
                    if (!touchControlVisible.getAndSet(true)) {

                        if (mSpeedometerView != null) {
                            // A mirrored HUD speedometer skips the overlay after the flag has been
                            // set.
                            if (((SpeedometerView)mSpeedometerView).getViewMode() == HUD_MODE &&
                                    ((SpeedometerView)mSpeedometerView).isHudMirrored())
                                break;

                            ((SpeedometerView)mSpeedometerView).setAnnounceTrigger();
                        }

                        mTouchControl.setVisibility(View.VISIBLE);
                        mTouchControl.onEmulatedTouch(MotionEvent.ACTION_DOWN, x, y, pressure);

                        // Hint lines are added each time the overlay is set up, before it is
                        // redrawn and shown.
                        mTouchControl.addTextLine(TouchMulticontrol.Icon.TAP, "tap - SWITCHBOARD");
                        mTouchControl.addTextLine(TouchMulticontrol.Icon.LEFTRIGHT, "left/right - VOLUME");
                        mTouchControl.addTextLine(TouchMulticontrol.Icon.UPDOWN, "up/down - BRIGHTNESS");
                        mTouchControl.invalidate();
                        mTouchControl.show();
                    }
                }


                break;

            case MotionEvent.ACTION_UP:

                if (useMulticontrol) {
                    // The lift is forwarded only while the overlay is marked visible; the main
                    // menu still opens when no move was seen.
                    if (touchControlVisible.get())
                        mTouchControl.onEmulatedTouch(MotionEvent.ACTION_UP, x, y, pressure);

                    if (!moveDetected) {
                        // show switchboard
                        showTouchMenu();
                    }
                } else
                    showTouchMenu();

                break;

            case MotionEvent.ACTION_MOVE:
                if (useMulticontrol) {

                    // Travel is squared and compared with the squared slop, e.g. dX 10 and dY 9
                    // give 181 > 144, which counts as a move.
                    int dX = x - touchX;
                    int dY = y - touchY;

                    long touchCheck = dX * dX + dY * dY;

                    if (mCheckTouchSlop < touchCheck)
                        moveDetected = true;

                    // Moves drive the overlay only after the slop is passed, so small jitters
                    // during a tap are ignored.
                    if (mTouchControl != null && touchControlVisible.get() && moveDetected) {
                        mTouchControl.onEmulatedTouch(MotionEvent.ACTION_MOVE, x, y, pressure);
                        mTouchControl.invalidate();
                    }
                }
                break;

            default:
                break;
            }

        }

        return false;
    }

    /**
     * Clearing the flag on ACTION_UP or ACTION_CANCEL from the multicontrol lets the next
     * ACTION_DOWN on the speedometer show it again.
     */
    @Override
    public boolean onTouchAction(View view, int event, int state, int extra) {

        // we are processing only multicontrol view events here
        if (view.getId() == ID_TOUCH_CONTROL) {

            if (event == MotionEvent.ACTION_UP || event == MotionEvent.ACTION_CANCEL) {
                touchControlVisible.set(false);
                if (mTouchControl != null) mTouchControl.hide();
            }
        }
        return false;
    }

    /**
     * Add a new application node to the internal apps list
     * @param node
     */
    public void addApplicationToMenu(ShortcutNode node) {
        // Adds to the in-memory list only; additions beyond the cap are dropped and nothing is
        // saved to the store.
        if (mItemData.size() < maxGpsItems) {
            mItemData.add(node);
        }
    }

    /**
     * Add music package to the media player and select it
     * @param node
     */
    public void addMusicPackToMenu(ShortcutNode node) {
        // Appends the pack, points the address view at it and marks it as the only selected node.
        // This requires the address view to exist and does not save the store.
        if (mMusicData.size() < maxMusicPacks) {
            mMusicData.add(node);

            mAddressView.setMusicPackage(node.packageName);

            Iterator<CellNode> it = mMusicData.iterator();
            CellNode sNode = null;
            while(it.hasNext()) {
                sNode = it.next();
                sNode.selected = false;
            }

            node.selected = true;
        }
    }

    @Override
    public boolean onToolMenu(UlysseToolView view, float x, float y) {

        // The menu is cleared and refilled on every request; the view's own items take cells 0 to
        // n-1 with their item ids.
        mHexMenu.reset();
        int viewId = view.getId();

        int n = view.getMenuNumber();
        for(int i=0; i < n; i++) {
            UlysseMenuItem item = view.getMenuItem(i);
            mHexMenu.setMenuItem(i, 0, item.mText, null, item.mId, Color.BLUE, 0);
        }

        if (viewId == ID_VIEW_GPS) {
            // add the list of applications to menu
            int i = 0;
            // Shortcuts fill cells counting down from startId, each using its list index as the
            // command id. For example startId 5 and two shortcuts fill cells 5 and 4, and cell 3
            // becomes the add cell with id 2.
            int startId = layoutVertical ? 4 : 5;
            Iterator<CellNode> it = mItemData.iterator();
            CellNode node = null;
            while(it.hasNext()) {
                node = it.next();
                mHexMenu.setMenuItem(startId - i, 0, null, node.title, i, Color.BLUE, 0, node.iconBitmap);
                i++;
            }

            // When the list is not full, one add cell follows, whose id is the first unused index.
            if (i < maxGpsItems) {
                mHexMenu.setMenuItem(startId - i, 0, null, strNewSpeedcall, i, Color.BLUE, 0);
            }

            // Forcing n to the cap makes the menu open even when the view has no items of its own.
            n = maxGpsItems;
        } else if (viewId == ID_VIEW_MEDIA_CONTROL) {
            // add the list of music packages to menu
            int i = 0;
            int startId = 5;
            Iterator<CellNode> it = mMusicData.iterator();
            CellNode node = null;
            while(it.hasNext()) {
                node = it.next();
                // Music ids are offset by 70 so onMenuCommand can tell them from application ids;
                // the selected pack uses colour value 4 instead of blue.
                mHexMenu.setMenuItem(startId - i, 0, null, node.title, i + 70, node.selected ? 4 : Color.BLUE, 0, node.iconBitmap);
                i++;
            }

            if (i < maxMusicPacks) {
                mHexMenu.setMenuItem(startId - i, 0, null, strNewSpeedcall, i + 70, Color.BLUE, 0);
            }

            // Same forcing of n for the music menu.
            n = maxMusicPacks;
        }


        // The origin and command sink depend on who asked; a view with no items that is neither
        // GPS nor media opens nothing.
        if(n != 0) {

            boolean allowMenu = true;

            // sub tool ids of the trip computer views
            if (viewId >= 100 && viewId < 300) {
                // Sub-tool ids 100 to 199 belong to the first trip computer and 200 to 299 to the
                // second. The menu sits one cell radius inside that computer's left edge, centred
                // vertically, and the requesting view receives the commands.
                if (viewId >= 100 && viewId < 200) {
                    x = mTripComputerView1.getLeft() + hexCellRadius;
                    y = mTripComputerView1.getTop() + mTripComputerView1.getHeight() / 2;
                } else if (viewId >= 200 && viewId < 300) {
                    x = mTripComputerView2.getLeft() + hexCellRadius;
                    y = mTripComputerView2.getTop() + mTripComputerView2.getHeight() / 2;
                }

                mHexMenu.setCommandSink(view);
            } else if (viewId == ID_VIEW_MEDIA_CONTROL) {

                // For the media control the menu follows the touch x within the address view,
                // centred on its height and shifted back half a cell.
                x = mAddressView.getLeft() + x - hexCellRadius/2;
                y = mAddressView.getTop() + mAddressView.getHeight() / 2 - hexCellRadius/2;

                mHexMenu.setCommandSink(this);
            } else {
                // Any other view gets the menu at its centre, with this workspace as the command
                // sink.
                x = view.getLeft() + view.getWidth() / 2;
                y = view.getTop() + view.getHeight() / 2;

                mHexMenu.setCommandSink(this);
            }

            if (allowMenu) {
                if ((int)x == 0) {
                    Log.d(TAG, "zeroed hex menu");
                }
                // Origins are truncated to whole pixels.
                mHexMenu.setOrigin((int)x, (int)y);
                showHexMenu();
            }

        }
        return true;
    }

    @Override
    public boolean onAction(HexMenu menu, int event, int param, int extra) {

        // Events 51 to 60 map straight to activity menu items and return their result; 54 resets
        // the maximum speed instead. Event 57 has no case and falls through to the handling below.
        if (event >= 51 && event <= 60) {

            switch (event) {
            case 51: {
                return mContext.processMenuItem(R.id.settings);}
            case 52: {
                return mContext.processMenuItem(R.id.meters); }
            case 53: {
                return mContext.processMenuItem(R.id.orient);}
            case 54: {
                if (mSpeedometerView != null)
                    ((SpeedometerView)mSpeedometerView).resetMaxSpeedValue(); return true;}
            case 55: {
                return mContext.processMenuItem(R.id.help);}
            case 56: {
                return mContext.processMenuItem(R.id.contact);}
            case 58: {
                return mContext.processMenuItem(R.id.tracks);}
            case 59: {
                return mContext.processMenuItem(R.id.purchase);}
            case 60: {
                return mContext.processMenuItem(R.id.exit);}
            default:
                break;
            }
        }

        // Event -2 dispatches nothing and leaves the sink in place; every other event goes to the
        // current sink and then clears it.
        if (event != -2) {

            // The sink was set by onToolMenu: the requesting trip view, or this workspace, which
            // handles shortcut ids in onMenuCommand.
            ICommandSink sink = menu.getCommandSink();

            if (sink != null) {
                sink.onMenuCommand(event, param);
            } else {
                // With no sink, events are read as speed-unit or alarm choices from the pop-up
                // menus and applied to the current profile.
                SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);

                if (pref != null) {

                    // Relies on the unit constants forming a contiguous range from UNITS_KM to
                    // UNITS_KNOTS.
                    if (event >= SpeedUnitsMenu.UNITS_KM && event <= SpeedUnitsMenu.UNITS_KNOTS) {

                        // Units are stored as the strings "0", "1" and "2" for km, mph and knots.
                        int newUnits = 0;
                        if (event == SpeedUnitsMenu.UNITS_KM) {
                            newUnits = 0;
                        } else if (event == SpeedUnitsMenu.UNITS_MPH) {
                            newUnits = 1;
                        } else if (event == SpeedUnitsMenu.UNITS_KNOTS) {
                            newUnits = 2;
                        }

                        // The preference is committed before the reload, so the views read the new
                        // units.
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("PREF_SPEED_UNITS",
                                String.valueOf(newUnits));
                        edit.commit();
                        updatePreferences();
                        if (mSpeedometerView != null) {
                            mSpeedometerView.onUpdatePreferences();
                        }
                        if (mCompassView != null) {
                            mCompassView.onUpdatePreferences();
                        }
                        mContext.updateServicePreferences();
                        // The main menu is hidden after the change.
                        hideTouchMenu();

                    } else if (event >= AlarmMenu.SOUND_ID && event <= AlarmMenu.SPEED_EDGE_ID) {

                        // Each alarm event toggles its own flag, defaulting to true, and pushes
                        // the change to the service.
                        if (event == AlarmMenu.SOUND_ID) {
                            boolean bSound = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putBoolean("PREF_ALLOW_LIMITS_SOUND", !bSound);
                            edit.commit();
                            mContext.updateServicePreferences();
                        } else if (event == AlarmMenu.SPEED_EDGE_ID) {
                            boolean bSpeedEdge = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putBoolean("PREF_USE_SPEED_LIMITS", !bSpeedEdge);
                            edit.commit();
                            mContext.updateServicePreferences();
                        }
                        hideTouchMenu();

                    } else if (event >= 51 && event <= 58) {
                        // run the item
                        switch (event) {
                        case 58:
                            // send evacuation request
                            Calendar cal = Utils.getCalendar(System.currentTimeMillis());
                            StringBuilder sb = new StringBuilder();
                            sb.append(cal.get(Calendar.YEAR)).append("-").append(cal.get(Calendar.MONTH)+1).append("-").append(cal.get(Calendar.DAY_OF_MONTH)).append(" ");
                            sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(":").append( cal.get(Calendar.MINUTE)).append(":").append(cal.get(Calendar.SECOND));
                            EvacRequestor req = new EvacRequestor("0000000000",
                                    "Тестовый пользователь",
                                    new Location(LocationManager.GPS_PROVIDER),
                                    "Примерная улица, д 1, 000000 Примерск",
                                    new Location(LocationManager.GPS_PROVIDER),
                                    "Образцовая улица 2, 00000, Образцово",
                                    "Срочно", sb.toString());
                            req.request();
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            // Clearing the sink means a later menu opened without onToolMenu falls back to the
            // preference handling.
            menu.setCommandSink(null);
        }

        // Returns false except where an activity menu item returned earlier.
        return false;
    }

    protected void prepareGpsMenu() {
        new Thread(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onMenuCommand(int commandId, int param) {

        boolean emptyCommand = true;
        // Ids below 70 address the application list and ids of 70 or more the music list at id -
        // 70.
        if (commandId < 70) {
            // A missing index, such as the add cell's id, falls through to the application
            // chooser.
            if (mItemData.size() > commandId) {
                CellNode node = mItemData.get(commandId);
                if (node != null) {
                    emptyCommand = false;
                    // Param 0 runs the shortcut. Any other param gives haptic feedback if enabled
                    // and offers the removal dialog, which reports back through removeShortcut.
                    if (param == 0)
                        node.execute(mContext, null);
                    else {
                        if (isTouchFeedback) {
                            performHapticFeedback(0);
                        }
                        if (mDlgManager == null) mDlgManager = new AppDialogManager(mContext);
                        Dialog dlg = mDlgManager.getRemoveDialog(node, this);
                        dlg.show();
                    }
                }
            }
            if (emptyCommand) {
                // start application choosing form
                mContext.showAppsList();
            }
        } else {

            // For example id 71 refers to the second music node.
            if (mMusicData.size() > commandId - 70) {
                CellNode node = mMusicData.get(commandId - 70);
                if (node != null) {
                    emptyCommand = false;
                    if (param == 0) {
                        // Selecting a pack switches the address view to it, leaves it the only
                        // selected node and saves the store so the choice persists.
                        mAddressView.setMusicPackage(((ShortcutNode)node).packageName);
                        Iterator<CellNode> it = mMusicData.iterator();
                        CellNode sNode = null;
                        while(it.hasNext()) {
                            sNode = it.next();
                            sNode.selected = false;
                        }

                        node.selected = true;

                        // save current list
                        AppStore as = mContext.mMusicPacks;
                        if (as != null) {
                            as.saveData();
                        }
                    } else {
                        if (isTouchFeedback) {
                            performHapticFeedback(0);
                        }
                        if (mDlgManager == null) mDlgManager = new AppDialogManager(mContext);
                        Dialog dlg = mDlgManager.getRemoveDialog(node, this);
                        dlg.show();
                    }
                }
            }

            // An empty music slot opens the media package chooser.
            if (emptyCommand) {
                // start media package choosing form
                mContext.showMediaList();
            }
        }
    }

    @Override
    public void removeShortcut(CellNode node) {
        // try to remove it
        boolean removed = false;
        // Nodes are matched by identity. The application list is searched first, then the music
        // list if no application removal was recorded.
        Iterator<CellNode> it = mItemData.iterator();
        CellNode n;
        while(it.hasNext()) {
            n = it.next();
            if (n == node) {
                // The list is changed inside the iteration, so the loop must break at once;
                // another next() would throw ConcurrentModificationException.
                mItemData.remove(node);
                AppStore as = mContext.mModel;
                if (as != null) {
                    as.remove(node.id);
                    as.saveData();

                    // removed is only set when the store exists. A node dropped from the list
                    // without a store still lets the music search run.
                    removed = true;
                }
                break;
            }
        }

        // Music removals update the list and the music store the same way, again breaking right
        // after the change.
        if (!removed) {
            it = mMusicData.iterator();
            while(it.hasNext()) {
                n = it.next();
                if (n == node) {
                    mMusicData.remove(node);
                    AppStore as = mContext.mMusicPacks;
                    if (as != null) {
                        as.remove(node.id);
                        as.saveData();
                    }

                    break;
                }
            }
        }
    }

    public synchronized void destroyAd() {

    }
}
