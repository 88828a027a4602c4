/*
 * A circular floating action button drawn by hand: a filled circle in the theme's units color with
 * an icon-font glyph centered on it. It is sized from the theme's row height, shrunk to 70% when
 * mini. Touch handling is custom. DOWN marks the button pressed and schedules a long-press
 * runnable, and UP cancels it and fires the click listeners if the button is still pressed. The
 * long-press timeout fires the long-click listeners and, when any exist, clears pressed so the
 * release sends no click. Fade-out and hide animations report to this view as AnimatorListener,
 * which sets it GONE once alpha is near zero.
 */
package com.valnozo.core.fab;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.valnozo.core.widget.ListenerList;
import com.valnozo.toolcore.theme.ThemeManager;
import com.valnozo.toolcore.util.Fonts;

public class BaseFAB extends View implements Animator.AnimatorListener {

    /**
     * Static, so every instance's init writes the same shared value taken from ViewConfiguration.
     */
    public static int longPressTimeout;

    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int shadowRadius = 0;
    protected int textColor = Color.BLACK;

    /**
     * Matches the glyph resolveIcon gives for icon type 0.
     */
    private String iconText = "\ue150";
    private int iconType = 0;

    private boolean mini = false;

    private final Context context;

    /**
     * Replaced in init by twice the scaled scrollbar size.
     */
    protected int touchSlop = 1;

    private boolean pressed = false;
    private float alphaValue = 0;

    /**
     * Created on the constructing thread and used only to time the long press.
     */
    private Handler handler = new Handler();

    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            onLongPressTimeout();
        }
    };

    private ListenerList<View.OnClickListener> clickListeners = new ListenerList<View.OnClickListener>();
    private ListenerList<View.OnLongClickListener> longClickListeners = new ListenerList<View.OnLongClickListener>();

    public BaseFAB(Context context) {
        super(context);
        this.context = context;
        init(context, null);
    }

    public BaseFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    public BaseFAB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context, attrs);
    }

    public BaseFAB(Context context, String iconText) {
        super(context);
        this.context = context;
        init(context, null);
        // Set after init and without resolveIcon, so the caller's string is kept exactly, even
        // when null or empty.
        iconType = 100;
        this.iconText = iconText;
    }

    private void init(Context context, AttributeSet attrs) {
        touchSlop = 2 * ViewConfiguration.get(context).getScaledScrollBarSize();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();

        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Fonts.IconFont.getTypeface(context));

        circlePaint.setColor(Color.YELLOW);
        circlePaint.setStyle(Paint.Style.FILL);

        setDrawingCacheEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setElevation(6);
        }

        // A shadow layer on a Paint needs software rendering, so the layer type changes only when
        // a positive shadow radius is configured.
        if (shadowRadius > 0) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            circlePaint.setShadowLayer(shadowRadius, 0, shadowRadius / 2, Color.argb(128, 0, 0, 0));
        }
    }

    public void setIcon(int icon, String iconText) {
        // Stores the resolved glyph together with its type, then invalidates so onDraw paints the
        // new icon.
        String text = resolveIcon(icon, iconText);

        this.iconText = text;
        this.iconType = icon;

        invalidate();
    }

    // 100 means a caller-supplied glyph; anything unknown or empty falls back to the default glyph
    private String resolveIcon(int icon, String iconText) {
        String text;
        switch (icon) {
            case 0:
                text = "\uE150";
                break;
            case 1:
                text = "\uE5d4";
                break;
            case 100:
                if (iconText != null && iconText.length() > 0) {
                    text = iconText;
                } else {
                    text = "\uE5d4";
                }
                break;
            default:
                text = "\uE5d4";
        }
        return text;
    }

    public void setMini(boolean mini) {
        this.mini = mini;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        ThemeManager tm = ThemeManager.getInstance(context);

        // The row height is the circle radius, not its diameter, which matches onMeasure's 2 *
        // rowHeight.
        float buttonSize = tm.rowHeight;
        // mini buttons are drawn at 70% of the normal size
        if (mini) {
            buttonSize *= 0.7f;
        }
        float textSize = 1.1f * buttonSize;
        // Example: rowHeight 40 and no shadow give radius 40, center (40,40) and text size 44.
        // Mini gives radius 28.
        float circleCenter = buttonSize + shadowRadius;

        circlePaint.setColor(ThemeManager.getInstance(context).getUnitsColor());
        canvas.drawCircle(circleCenter,
                circleCenter,
                buttonSize, circlePaint);

        textPaint.setTextSize(textSize);
        // The baseline sits half a text size below the center so the glyph body lands around the
        // circle's middle. With text size 44 and center 40, the baseline is at 62.
        canvas.drawText(iconText, circleCenter, circleCenter + textSize * 0.5f, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ThemeManager tm = ThemeManager.getInstance(context);
        // The measure specs are ignored. Example: rowHeight 48 and no shadow give 96 px, and mini
        // gives (int) 67.2 = 67.
        int size = 2 * (tm.rowHeight + 2 * shadowRadius);
        if (mini) size = (int) (size * 0.7f);
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While invisible or gone, every event goes straight to the default View handling.
        if (getVisibility() == View.VISIBLE) {
            int action = event.getAction();
            boolean result = false;
            float moveX = event.getX();
            float moveY = event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Removing first keeps a repeated DOWN from stacking a second long-press
                    // callback.
                    handler.removeCallbacks(longPressRunnable);
                    handler.postDelayed(longPressRunnable, longPressTimeout);
                    result = handlePress(event);
                    break;
                case MotionEvent.ACTION_UP:
                    // Cancels a pending long press. A click is still sent on release after a long
                    // press that no long-click listener took.
                    handler.removeCallbacks(longPressRunnable);
                    result = handleRelease(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(longPressRunnable);
                    pressed = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Compares the event's view-relative coordinates with its raw screen
                    // coordinates against touchSlop. Past it, the long press is cancelled and the
                    // event is consumed.
                    if (Math.abs(moveX - event.getRawX()) > touchSlop
                            || Math.abs(moveY - event.getRawY()) > touchSlop) {
                        handler.removeCallbacks(longPressRunnable);
                        result = handleMove(event);
                    }
                    break;
            }
            // Events this class handled return true, and the rest fall back to View's own
            // handling.
            return result || super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    private boolean handlePress(MotionEvent event) {
        pressed = true;
        return true;
    }

    private boolean handleMove(MotionEvent event) {
        return true;
    }

    /**
     * A click fires only if no long press or cancel cleared pressed first, and pressed is always
     * reset afterward.
     */
    private boolean handleRelease(MotionEvent event) {
        if (pressed) {
            notifyClick();
        }
        pressed = false;
        return true;

    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        // Adds to the list instead of replacing the listener, so repeated calls accumulate
        // listeners and none is removed here.
        longClickListeners.add(l);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListeners.add(l);
    }

    /**
     * Animates alpha from its current value to 1 over shiftDelay ms. The view is made visible
     * first; no listener is attached.
     */
    public void fadeIn(long shiftDelay) {
        setVisibility(VISIBLE);
        // With a single target value, the animation starts from the current alpha, so a button
        // preset to 0 fades fully in.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this, "alpha", 1f);
        fadeIn.setDuration(shiftDelay);
        fadeIn.start();
    }

    public void show() {
        setVisibility(VISIBLE);
        animate().alpha(1f);
    }

    public void hide() {
        // Passing this as listener means onAnimationEnd sets the view GONE once alpha reaches 0.
        animate().alpha(0f).setListener(this);
    }

    public void fadeOut(long shiftDelay) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", 0f);
        fadeOut.setDuration(shiftDelay);
        // The listener makes the view GONE when the fade completes.
        fadeOut.addListener(this);
        fadeOut.start();
    }

    /**
     * Runs on the handler's thread after longPressTimeout. Long-click listeners are notified even
     * when none exist, and their onLongClick return values are ignored.
     */
    private synchronized void onLongPressTimeout() {
            if (!longClickListeners.getItems().isEmpty()) {
                pressed = false;
            }
            notifyLongClick();
    }

    private void notifyClick() {
        final BaseFAB button = this;
        clickListeners.dispatch(new ListenerList.ListenerCallback<View.OnClickListener>() {
            @Override
            public void call(View.OnClickListener listener) {
                listener.onClick(button);
            }
        });
    }

    private void notifyLongClick() {
        final BaseFAB button = this;
        longClickListeners.dispatch(new ListenerList.ListenerCallback<View.OnLongClickListener>() {
            @Override
            public void call(View.OnLongClickListener listener) {
                listener.onLongClick(button);
            }
        });
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // no-op
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Compared against a small threshold because alpha is a float. A fade-in that ends at 1,
        // or a fade-out cancelled partway, leaves the view visible.
        if (getAlpha() < 0.01) {
            setVisibility(GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // no-op
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // no-op
    }
}
