/*
 * Shows a main floating button with a column of mini item buttons under it, all centred on the
 * view's width, and opens or closes that column. Clicking the main button toggles the menu.
 * Opening fades the items in one after another and turns the main button by 90 degrees; closing
 * fades them out in reverse order and turns it back. Clicking an item sends its id to every
 * registered ClickListener and then closes the menu. onMeasure and onLayout use the same gap
 * between rows, half the main button's height, so the measured height matches where the items are
 * placed.
 */
package com.valnozo.core.fab;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.valnozo.toolcore.events2.ListenerList;

import java.util.ArrayList;

/**
 * Simplified FAB menu: a main button with mini item buttons
 * laid out in a single column below it.
 */
public class BaseFabMenu2 extends android.view.ViewGroup implements View.OnClickListener {

    protected final Context context;

    protected BaseFAB menuButton = null;
    /**
     * The order items are added is their top-to-bottom order in onLayout and the order of the fade
     * stagger.
     */
    protected ArrayList<BaseFAB> menuItems = new ArrayList<>();
    protected ClickProcessor clickProcessor = new ClickProcessor();

    /**
     * Guards open and animateCollapse, so repeated calls do not rotate the main button twice.
     */
    protected boolean isOpen = false;


    public BaseFabMenu2(Context context) {
        super(context);
        this.context = context;
        initMenuButton();
    }

    private void animateCollapse(boolean animate) {
        if (isOpen) {
            isOpen = false;
            clickProcessor.onToggle(false);
            // Delays passed to fadeOut fall by 200 per item: with three items they are 800, 600
            // and 400, so the last item added, lowest on screen, gets the smallest.
            long delay = 200L + menuItems.size() * 200L;

            menuButton.animate().rotationBy(-90);

            for (BaseFAB button : menuItems) {
                button.fadeOut(delay);
                delay -= 200L;
            }
        }
    }

    public void addMenuItem(int id, int resourceIconId, String name) {
        BaseFAB newItem = new BaseFAB(context);
        newItem.setIcon(resourceIconId, name);
        newItem.setMini(true);
        newItem.setId(id);
        newItem.setOnClickListener(this);

        menuItems.add(newItem);
        addView(newItem);

        // A new item added while the menu is closed stays hidden until open makes it visible.
        if( !isOpen ) {
            newItem.setVisibility(View.INVISIBLE);
        }
    }

    public void addClickListener(ClickListener listener) {
        clickProcessor.addListener(listener);
    }

    public void close() {
        animateCollapse(false);
    }

    public void closeAnimated() {
        animateCollapse(true);
    }

    public void open() {
        if (!isOpen) {
            isOpen = true;
            clickProcessor.onToggle(true);

            long delay = 200L;
            for (BaseFAB button : menuItems) {
                button.setAlpha(0);
                button.setVisibility(View.VISIBLE);
                // Delays passed grow by 200 per item: 200, 400 and 600 for three items, so the top
                // item comes first.
                button.fadeIn(delay);
                delay += 200L;
            }

            menuButton.animate().rotationBy(90);
        }
    }

    public void showClosed() {
        closeAnimated();
        this.animate().alpha(1f);
    }

    /**
     * Coordinates are relative to this view and hold only after a layout pass.
     */
    public Rect getMenuButtonRect() {
        return new Rect(menuButton.getLeft(), menuButton.getTop(), menuButton.getRight(), menuButton.getBottom());
    }

    public void hideClosed() {
        close();
        this.animate().alpha(0);
    }

    protected void initMenuButton() {
        menuButton = new BaseFAB(context);
        menuButton.setIcon(1, null);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFabMenu2.this.toggle();
            }
        });

        addView(menuButton, super.generateDefaultLayoutParams());
    }

    public void toggle() {
        if (isOpen) {
            close();
        } else {
            open();
        }
    }

    @Override
    public void onClick(View v) {
        // addMenuItem sets this class as the click listener of the item buttons only, so v.getId()
        // is the id that was passed there.
        clickProcessor.fireClick(v.getId());

        if (isOpen) {
            close();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are centred on the middle of this view's own width; integer division rounds odd
        // widths down.
        int centerX = (r - l) / 2;

        menuButton.layout(centerX - menuButton.getMeasuredWidth() / 2, 0, centerX + menuButton.getMeasuredWidth() / 2, menuButton.getMeasuredHeight());

        if (menuItems.size() > 0) {
            // The gap is half the main button's height: a 56 px button gives 28, so the first item
            // starts at 84.
            float margins = menuButton.getMeasuredHeight() * 0.5f;
            int itemTop = (int) (menuButton.getMeasuredHeight() + margins);
            for (View view : menuItems) {
                view.layout(centerX - view.getMeasuredWidth() / 2, itemTop, centerX + view.getMeasuredWidth() / 2, view.getMeasuredHeight() + itemTop);
                // Each next item starts below the previous item's bottom plus the same gap, and
                // the float sum is truncated to int.
                itemTop += view.getMeasuredHeight() + margins;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = menuButton.getMeasuredWidth();
        int measuredHeight = menuButton.getMeasuredHeight();

        if (menuItems.size() > 0) {
            // Each item adds the first item's height plus the gap. With a 56 px main button and
            // three 40 px items this gives 56 + (40 + 28) * 3 = 260, which is the bottom of the
            // last item placed by onLayout.
            measuredHeight += (menuItems.get(0).getMeasuredHeight() + menuButton.getMeasuredHeight() * 0.5f)
                              * menuItems.size();
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setOrientation(int orientation) {
        // this layout supports only one orientation
    }


    // ========== PRIVATE ===============

    private class ClickProcessor {
        private ListenerList<ClickListener> listeners = new ListenerList<>();

        public void addListener(ClickListener listener) {
            listeners.add(listener);
        }

        public void fireClick(final int itemId) {
            listeners.forEach(new ListenerList.Visitor<ClickListener>() {
                @Override
                public void accept(ClickListener listener) {
                    listener.onItemClick(itemId);
                }
            });
        }

        public void onToggle(boolean opened) {
        }
    }


    // ======= INNER INTERFACES ========

    public interface ClickListener {
        /**
         * Receives the id that addMenuItem gave to the clicked item.
         */
        void onItemClick(int id);
    }

}
