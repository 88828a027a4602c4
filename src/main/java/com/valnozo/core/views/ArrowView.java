/*
 * Draws a filled arrow that is rotated to a given angle, scaled to the view's smaller side and
 * centred in the view. The arrow outline is one static Path shared by all instances and built
 * once. onDraw maps it into a per-instance path through a scale, rotate and translate matrix. The
 * fill colour switches to the highlight colour when the arrow points into the lower half.
 * onMeasure sizes the view as a square derived from the theme row height.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valnozo.toolcore.theme.ThemeManager;

public class ArrowView extends View {

    /**
     * Shape coordinates span a 60-unit-tall box centred on the origin, with the tip at (0,-30)
     * pointing up and a notch at (0,20). The synchronized isEmpty check lets only the first
     * instance build it.
     */
    private static Path arrowPath = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int normalColor = Color.WHITE;
    private int highlightColor = Color.GRAY;

    private Path transformedPath = new Path();

    private float angle = 0;

    Matrix matrix = new Matrix();
    Rect bounds = new Rect();

    public ArrowView(Context context) {
        super(context);
        initArrowPath();
    }

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initArrowPath();
    }

    private void initArrowPath() {
        synchronized (arrowPath) {
            if (arrowPath.isEmpty()) {
                arrowPath.setFillType(Path.FillType.EVEN_ODD);
                arrowPath.moveTo(0, -30);
                arrowPath.lineTo(15, 30);
                arrowPath.lineTo(0, 20);
                arrowPath.lineTo(-15, 30);
                arrowPath.lineTo(0, -30);
                arrowPath.close();

                // Paint's default style is already FILL, so instances that skip this branch still
                // draw the arrow filled.
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * A single +360 maps -45 to 315. Values below -360 remain negative, and values of 360 or more
     * are kept unchanged.
     */
    public void setAngle (float a) {
        angle = a;
        if (angle < 0) {
            angle += 360;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // calculate scale matrix
        matrix.reset();

        int widgetWidth = getMeasuredWidth();
        int widgetHeight = getMeasuredHeight();
        int minBorder = widgetWidth < widgetHeight ? widgetWidth : widgetHeight;
        // For example, a 200x150 view gives scale 1.5, so the 60-unit arrow becomes 90 px tall,
        // centred at (100,75).
        float scale = minBorder / 100.0f;
        int x = widgetWidth/2;
        int y = widgetHeight/2;

        int border = minBorder/2;
        bounds.set(x-border, y-border, x+border, y+border);
        // Scaling and rotating come before translating so both act around the arrow's own centre
        // at the origin. Translating first would make the arrow swing around the view's corner.
        matrix.postScale(scale, scale);
        matrix.postRotate(angle);
        matrix.postTranslate(x, y);

        transformedPath.reset();
        arrowPath.transform(matrix, transformedPath);
        // An angle of 180 (pointing down) uses the highlight colour, while exactly 90 or 270 uses
        // the normal colour.
        if (angle > 90 && angle < 270) {
            paint.setColor(highlightColor);
        }
        else {
            paint.setColor(normalColor);
        }
        canvas.drawPath(transformedPath, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int widthSize = MeasureSpec.getSize(wSpec);
        int heightSize = MeasureSpec.getSize(hSpec);
        int size = widthSize < heightSize ? widthSize : heightSize;
        if (widthSize == 0 || heightSize == 0) size = widthSize > heightSize ? widthSize : heightSize;

        int elevenDozen;
        // In the layout editor a fixed 100 px square is used instead of the theme row height.
        if (this.isInEditMode()) {
            elevenDozen = 100;
        } else {
            ThemeManager tm = ThemeManager.getInstance(null);
            // A row height of 80 gives 100 px. The measured size comes only from this value, not
            // from the parent's measure specs.
            elevenDozen = (int) ((float) tm.rowHeight * 1.25f);
        }

        setMeasuredDimension(elevenDozen, elevenDozen);
    }
}
