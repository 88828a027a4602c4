/*
 * Shows a mini floating action button in its own overlay window; pressing it adds a full-screen
 * container window that holds an IndicatorView and a FabMenu. Menu item 1 opens a size dialog,
 * item 2 an alpha dialog, and item 4 closes the menu. Dialog results come back through
 * onValueChanged, which uses the item stored in selectedTool. Indicators are kept in parallel
 * portrait and landscape lists. Only the list for the current orientation is drawn, and edits
 * reported by the view are copied back into the matching list by id.
 */
package com.valnozo.core.overlay;

import com.valnozo.core.R;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnozo.core.fab.BaseFAB;
import com.valnozo.core.fab.FabMenu;
import com.valnozo.core.overlay2.Indicator;
import com.valnozo.core.overlay2.IndicatorView;
import com.valnozo.core.overlay2.ParamDialog;
import com.valnozo.toolcore.theme.ThemeManager;

import java.util.ArrayList;

/**
 * Overlay window with a floating action button that opens a menu over the indicators view.
 */
public class FabMenuOverlay implements View.OnClickListener, ParamDialog.OnParamChangedListener,
        IndicatorView.OnIndicatorChangedListener, FabMenu.OnItemClickListener {

    private static final boolean SDK_AT_LEAST_18 = Build.VERSION.SDK_INT >= 18;

    // minimal and maximal absolute sizes (in pixels)
    private int minSize = 50;
    /**
     * The size dialog uses minSize as its default, sizeStep as its step and maxSize as its cap.
     * setupViews replaces maxSize with the shorter screen side.
     */
    private int sizeStep = 20;
    private int maxSize = 200;

    // minimal alpha, current overlay size and alpha (0..255)
    private int minAlpha = 50;
    private int overlaySize = 60;
    private int overlayAlpha = 200;

    private static final Rect screenRect = new Rect();

    Context context;

    private ArrayList<Indicator> portraitItems = new ArrayList<Indicator>();
    private ArrayList<Indicator> landscapeItems = new ArrayList<Indicator>();
    /**
     * Set by OverlayLayout.onLayout from the container bounds. It is true only when height exceeds
     * width, so a square container counts as landscape.
     */
    private boolean portrait = false;

    private Rect layoutBounds = new Rect();
    private Rect mainFabBounds = new Rect();

    IndicatorView itemsView;
    BaseFAB mainFab;
    FabMenu fabMenu;
    OverlayLayout container;

    private boolean menuShown = false;

    /**
     * The menu item chosen last, read when the dialog reports a value.
     */
    private int selectedTool = 0;
    /**
     * Converts a 0..100 dialog percent to 0..255 alpha, about 2.56 per percent.
     */
    private float alphaScale = 256.0f/100.0f;

    public FabMenuOverlay(Context ctx) {
        this.context = ctx;
        setupViews(true);
    }

    private void setupViews(boolean showMenu) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);

        // The largest size offered is the shorter display side, for example 1080 on a 1080x1920
        // screen.
        maxSize = Math.min(metrics.widthPixels, metrics.heightPixels);

        mainFab = new BaseFAB(context, "\uE150");
        mainFab.setMini(true);
        mainFab.setOnClickListener(this);

        fabMenu = new FabMenu(context);

        itemsView = new IndicatorView(context);
        itemsView.addListener(this);

        fabMenu.addSubButton(1, 100, "\uE428");
        fabMenu.addSubButton(2, 100, "\uE427");
        fabMenu.addSubButton(4, 100, "\uE5CD");
        fabMenu.setItemClickListener(this);
        fabMenu.setVisibility(View.INVISIBLE);

        // The container holds the indicator view and the menu. The main button is not added here;
        // showFab puts it in its own window.
        container = new OverlayLayout(context);
        container.addView(itemsView);
        container.addView(fabMenu);
    }

    /**
     * Resizes every indicator in the view, but rewrites width, height and radius only in the
     * stored list for the current orientation. The other list keeps its old size.
     */
    public void setOverlaySize(int size) {
        overlaySize = size;
        itemsView.setIndicatorSize(size, size);
        itemsView.invalidate();

        if (portrait)
            layoutItems(overlaySize, portraitItems);
        else
            layoutItems(overlaySize, landscapeItems);
    }

    /**
     * Unlike size, alpha is applied to the view and to both stored lists.
     */
    public void setOverlayAlpha(int alpha) {
        overlayAlpha = alpha;
        itemsView.setAlphaToAll(overlayAlpha);
        itemsView.invalidate();

        setItemsAlpha(alpha, portraitItems);
        setItemsAlpha(alpha, landscapeItems);
    }

    /**
     * The arrays are built from the lists at call time, in the order the pairs were added.
     */
    public Indicator[] getPortraitItems() { return portraitItems.toArray(new Indicator[portraitItems.size()]); }
    public Indicator[] getLandscapeItems() { return landscapeItems.toArray(new Indicator[landscapeItems.size()]); }

    private class OverlayLayout extends ViewGroup {

        private final Context context;

        public OverlayLayout(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mainFab.measure(widthMeasureSpec, heightMeasureSpec);
            fabMenu.measure(widthMeasureSpec, heightMeasureSpec);
            itemsView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Layout work, including orientation detection, runs only when the bounds change.
            if (changed) {
                boolean newPortrait = (bottom-top) > (right-left);
                boolean orientationChagned = (newPortrait != portrait);
                portrait = newPortrait;
                Rect r = new Rect(0, 0, fabMenu.getMeasuredWidth(), fabMenu.getMeasuredHeight());
                // The menu's right edge sits at 90% of the width and its top at 10% of the height.
                // On a 1080x1920 container with a 200-pixel-wide menu, left is 972 - 200 = 772 and
                // top is 192.
                r.offsetTo((int)((right-left)*0.9f - fabMenu.getMeasuredWidth()), (int)((bottom-top)*0.1f));
                fabMenu.layout(r.left, r.top, r.right, r.bottom);

                // The main button is centred on the menu's own button rectangle, shifted into
                // container coordinates, so the two appear in the same place.
                Rect mainButtonRect = fabMenu.getMenuButtonRect();
                mainButtonRect.offsetTo(r.left, r.top);
                int mbX = mainButtonRect.centerX();
                int mbY = mainButtonRect.centerY();
                int half = mainFab.getMeasuredWidth()/2;

                layoutBounds.set(left, top, right, bottom);
                mainFabBounds.set(mbX-half, mbY-half, mbX+half, mbY+half);
                mainFab.layout(mainFabBounds.left, mainFabBounds.top, mainFabBounds.right, mainFabBounds.bottom);

                itemsView.layout(left, top, right, bottom);

                // A change of orientation rebuilds the drawn indicators from the other list.
                if (orientationChagned) {
                    refreshItems(true);
                }
            }
        }
    }

    private void layoutItems(int size, ArrayList<Indicator> items) {
        for (Indicator ib : items) {
            ib.width = size;
            ib.height = size;
            // Items become squares with a radius of half the side, so size 60 gives 60x60 with
            // radius 30.
            ib.setRadius(size/2);
        }
    }

    private void setItemsAlpha(int alpha, ArrayList<Indicator> items) {
        for (Indicator ib : items) {
            ib.alpha = alpha;
        }
    }

    private void showMenu() {
        // The main button is hidden before the full-screen, non-focusable container window is
        // added. If adding fails, the items are not refreshed, but the view and menu are still
        // told to show.
        mainFab.hide();

        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        try {
            // create new params to view
            WindowManager.LayoutParams containerParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            containerParams.gravity = Gravity.TOP | Gravity.LEFT;
            windowManager.addView(container, containerParams);
            refreshItems(false);
        } catch (WindowManager.BadTokenException e1) {

        } catch (SecurityException e) {

        }
        itemsView.show();
        // Alpha is reset to 0 and the menu made VISIBLE before show(); hide() leaves the menu at
        // alpha 0 and INVISIBLE.
        fabMenu.setAlpha(0.f);
        fabMenu.setVisibility(View.VISIBLE);
        fabMenu.show();
    }

    private void hideMenu() {
        // Reverses showMenu: the menu and indicators are hidden, the main button is shown, and the
        // container window is removed. Failures during removal are ignored.
        itemsView.hide();
        fabMenu.hide();
        mainFab.show();
        try {
            final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(container);
        } catch (Exception e1) {

        }
    }

    public void clearItems() {
        itemsView.clearIndicators();
        portraitItems.clear();
        landscapeItems.clear();
    }

    private void refreshItems(boolean force) {
        itemsView.clearIndicators();
        ArrayList<Indicator> itemsToShow = landscapeItems;
        // The list is chosen by itemsView.isVertical(), not by the portrait field.
        if (itemsView.isVertical()) {
            itemsToShow = portraitItems;
        }

        for (Indicator ib : itemsToShow) {
            itemsView.addIndicator(ib.id, ib.label, (int)ib.x, (int)ib.y,
                    (int)ib.width, (int)ib.height,
                    (int)ib.cornerRadiusX, (int)ib.cornerRadiusY,
                    ib.shape);
        }

        // The current overlay alpha is applied again after all items are re-added.
        itemsView.setAlphaToAll(overlayAlpha);
    }

    public void hide() {
        mainFab.show();
        fabMenu.setAlpha(0.f);
        fabMenu.setVisibility(View.INVISIBLE);
        menuShown = false;

        // Both windows are removed in one try block, so if removing the main button throws, the
        // container is not removed. menuShown is already false either way.
        try {
            final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(mainFab);
            windowManager.removeView(container);
        } catch (Exception e1) {
        }
    }

    /**
     * True from a successful showFab until hide(); showMenu and hideMenu leave it unchanged.
     */
    public boolean isMenuShown() {
        return menuShown;
    }

    public void showFab() {
        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        screenRect.set(0, 0, screenWidth, screenHeight);

        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        int toolType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        WindowManager.LayoutParams fabParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                toolType, flags,
                PixelFormat.TRANSLUCENT);
        fabParams.gravity = Gravity.TOP | Gravity.LEFT;
        // x is 90% of the screen width minus two theme row heights, and y is 10% of the height,
        // close to where the menu sits in the container.
        fabParams.x = (int)(0.9f*screenWidth - ThemeManager.getInstance(context).rowHeight*2);
        fabParams.y = (int)(0.1f*screenHeight);
        try {
            windowManager.addView(mainFab, fabParams);
            mainFab.show();

            // Set only after the window was added. After BadTokenException or SecurityException it
            // keeps its earlier value.
            menuShown = true;
        } catch (WindowManager.BadTokenException e1) {

        } catch (SecurityException e) {

        }
    }

    public void setBounds(int landscapeX, int landscapeY, int portraitX, int portraitY) {

    }

    /**
     * Only the item for the current orientation is shown right away.
     */
    public void addItemPair(int id, Indicator portraitItem, Indicator landscapeItem) {
        // Both lists grow together, so an item's index matches its partner in the other list.
        portraitItems.add(portraitItem);
        landscapeItems.add(landscapeItem);
        int w = 0, h = 0;
        if (portrait) {
            itemsView.addIndicator(portraitItem.id, portraitItem.label, (int)portraitItem.x, (int)portraitItem.y,
                    (int)portraitItem.width, (int)portraitItem.height,
                    (int)portraitItem.cornerRadiusX, (int)portraitItem.cornerRadiusY,
                    portraitItem.shape);
            w = (int)portraitItem.width;
            h = (int)portraitItem.height;
        } else {
            itemsView.addIndicator(landscapeItem.id, landscapeItem.label, (int)landscapeItem.x, (int)landscapeItem.y,
                    (int)landscapeItem.width, (int)landscapeItem.height,
                    (int)landscapeItem.cornerRadiusX, (int)landscapeItem.cornerRadiusY,
                    landscapeItem.shape);
            w = (int)landscapeItem.width;
            h = (int)landscapeItem.height;
        }
        // overlaySize grows to the shorter side of the item just shown if that is larger. With
        // overlaySize 60 and an 80x100 item it becomes 80; it never shrinks here.
        if (overlaySize < Math.min(w, h)) overlaySize = Math.min(w, h);
    }


    /*
     OnClickListener
     */
    @Override
    public void onClick(View view) {
        if (view == mainFab) {
            showMenu();
        }
    }

    /*
     OnIndicatorChangedListener
     */
    @Override
    public void onIndicatorChanged(Indicator ib, boolean portrait) {
        if (portrait)
            updateItem(ib, portraitItems);
        else
            updateItem(ib, landscapeItems);
    }



    private void updateItem(Indicator ib, ArrayList<Indicator> items) {
        for (Indicator item : items ) {
            // Only the first item with the same id is updated; with no match nothing changes.
            if (item.id == ib.id) {
                item.copyFrom(ib);
                break;
            }
        }
    }

    /*
     OnItemClickListener
     */
    @Override
    public void onItemClick(int itemId) {
        selectedTool = itemId;
        switch (selectedTool) {
            case 1:
                // The size dialog starts at overlaySize, steps by sizeStep and is capped at
                // maxSize.
                itemsView.getParamDialog()
                        .setTitleResId(R.string.overlay_size_title)
                        .setValue(overlaySize)
                        .setDefaultValue(minSize)
                        .setStep(sizeStep)
                        .setMax(maxSize)
                        .setListener(this)
                        .show();
                break;
            case 2:
                itemsView.getParamDialog()
                        .setTitleResId(R.string.overlay_alpha_title)
                        .setValue((int)(overlayAlpha/alphaScale))
                        .setDefaultValue(minAlpha)
                        .setStep(0)
                        .setMax(100)
                        .setListener(this)
                        .show();
                break;
            case 4:
                hideMenu();
                break;
        }
    }

    /*
     OnParamChangedListener
     */
    @Override
    public void onValueChanged(int value) {
        switch (selectedTool) {
            case 1:
                setOverlaySize(value);
                break;
            case 2:
                // Converts back to 0..255 with a cap: 78 gives 199, while 100 gives 256 and is
                // capped at 255. A selectedTool other than 1 or 2 ignores the value.
                setOverlayAlpha(Math.min(255, (int)(value*alphaScale)));
                break;
        }
    }
}
