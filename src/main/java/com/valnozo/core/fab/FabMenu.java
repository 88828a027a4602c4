/*
 * A vertical speed-dial menu: a main BaseFAB centered at the top, with mini sub-buttons stacked
 * below it and separated by half the main button's height. Tapping the main button toggles between
 * expanded and collapsed. Expanding fades the sub-buttons in with growing durations and rotates
 * the main button by 90 degrees, and collapsing fades them out and rotates it back. A sub-button
 * click passes its view id to the item-click listeners held by MenuState, then collapses the menu.
 * The expanded flag makes repeated expand or collapse calls no-ops, which keeps the rotations
 * balanced.
 */
package com.valnozo.core.fab;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.valnozo.toolcore.events2.ListenerList;

import java.util.ArrayList;

@SuppressWarnings({"unused", "SameParameterValue"})
public class FabMenu extends ViewGroup implements View.OnClickListener {

    protected BaseFAB mainButton = null;
    protected final Context context;
    protected ArrayList<BaseFAB> subButtons = new ArrayList<BaseFAB>();
    protected MenuState menuState = new MenuState();

    private final float spacingRatio = 0.5f;

    protected boolean expanded = false;

    private int orientation = 0;

    public FabMenu(Context context) {
        super(context);
        this.context = context;
        createMainButton();
    }

    protected void createMainButton() {
        mainButton = new BaseFAB(context);
        // Icon type 1 with no text gives the main button its fixed glyph.
        mainButton.setIcon(1, null);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMainButtonClick();
            }
        });
        addView(mainButton, super.generateDefaultLayoutParams());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = b - t;

        int midHorz = (r - l) / 2;

        // The main button is centered horizontally and pinned to the top edge.
        mainButton.layout(midHorz - mainButton.getMeasuredWidth() / 2, 0,
                midHorz + mainButton.getMeasuredWidth() / 2,
                mainButton.getMeasuredHeight());
        if (subButtons.size() > 0) {
            float spacing = spacingRatio * mainButton.getMeasuredHeight();
            // Example: main height 96 gives spacing 48, so the first sub-button starts at y 144.
            // With mini height 67, the next starts at 144 + 67 + 48 = 259.
            int yy = (int) (mainButton.getMeasuredHeight() + spacing);
            for (BaseFAB sub : subButtons) {
                sub.layout(midHorz - sub.getMeasuredWidth() / 2, yy,
                        midHorz + sub.getMeasuredWidth() / 2,
                        yy + sub.getMeasuredHeight());
                yy += sub.getMeasuredHeight() + spacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure the ViewGroup and its children.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = mainButton.getMeasuredWidth();
        int measuredHeight = mainButton.getMeasuredHeight();
        if (subButtons.size() > 0) {
            float spacing = spacingRatio * mainButton.getMeasuredHeight();
            // Every sub-button is assumed to share the first one's height. With the example
            // numbers and two sub-buttons, the height is 96 + (int)(115 * 2) = 326, the last
            // button's bottom (259 + 67). Width is the main button's, which is wider than the mini
            // buttons.
            measuredHeight += (int) ((subButtons.get(0).getMeasuredHeight() + spacing) * subButtons.size());
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public Rect getMenuButtonRect() {
        return new Rect(mainButton.getLeft(), mainButton.getTop(), mainButton.getRight(), mainButton.getBottom());
    }

    public void show() {
        collapseAnimated();
        // Collapses the menu first, then animates the whole group back to full opacity.
        animate().alpha(1f);
    }

    public void hide() {
        collapse();
        animate().alpha(0f);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void addSubButton(int id, int icon, String iconText) {
        BaseFAB subButton = new BaseFAB(context);
        subButton.setIcon(icon, iconText);
        subButton.setMini(true);
        subButton.setId(id);
        subButton.setOnClickListener(this);
        subButtons.add(subButton);
        addView(subButton);
        // Hidden until the next expand, so adding a button to a collapsed menu shows nothing.
        if (!expanded) subButton.setVisibility(INVISIBLE);
    }

    public void onMainButtonClick() {
        if (expanded) collapse();
        else expand();
    }

    public void collapse() {
        animateCollapse(false);
    }

    public void collapseAnimated() {
        animateCollapse(true);
    }

    public void expand() {
        if (expanded) return;
        expanded = true;
        menuState.setExpanded(true);
        // These values are fade durations, not start delays. With three buttons, all start
        // together and finish after 200, 400 and 600 ms.
        long shiftDelay = 200;
        for (BaseFAB button : subButtons) {
            button.setAlpha(0);
            button.setVisibility(VISIBLE);
            button.fadeIn(shiftDelay);
            shiftDelay += 200;
        }
        mainButton.animate().rotationBy(90);
    }

    private void animateCollapse(boolean animate) {
        if (!expanded) return;
        expanded = false;
        menuState.setExpanded(false);
        // With three buttons, the durations are 800, 600 and 400 ms, so the top button fades
        // slowest. fadeOut sets each one GONE at the end.
        long shiftDelay = 200L + subButtons.size() * 200L;
        mainButton.animate().rotationBy(-90);
        for (BaseFAB button : subButtons) {
            button.fadeOut(shiftDelay);
            shiftDelay -= 200;
        }
    }

    @Override
    public void onClick(View view) {
        // The id goes to every item listener before the collapse, and even if the menu is already
        // collapsed.
        menuState.dispatchItemClick(view.getId());
        if (expanded) collapse();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        menuState.addListener(listener);
    }

    public static interface OnItemClickListener {
        void onItemClick(int id);
    }


    // Keeps its own copy of the expanded flag alongside the item-click listeners, and forwards
    // each clicked id to all of them.
    private class MenuState {
        private boolean expanded = false;

        private ListenerList<OnItemClickListener> listeners = new ListenerList<OnItemClickListener>();

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public void dispatchItemClick(final int id) {
            listeners.forEach(new ListenerList.Visitor<OnItemClickListener>() {
                @Override
                public void accept(OnItemClickListener listener) {
                    listener.onItemClick(id);
                }
            });
        }

        public void addListener(OnItemClickListener listener) {
            listeners.add(listener);
        }
    }
}
