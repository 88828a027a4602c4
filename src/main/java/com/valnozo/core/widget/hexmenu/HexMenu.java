/*
 * Shows a full-view overlay menu: up to twenty cells on a 4-column by 5-row hexagonal grid around
 * a centre point, each drawn with a shadow and either an icon or text, and turns touches on them
 * into short- or long-press commands. setMenuSize and setOrigin place the cell centres through
 * layoutItems. onDraw walks the grid and draws every cell whose command is not -1. onTouchEvent
 * hit-tests against hitRadius, mirrors the pressed cell through TouchButtonManager, and on release
 * or after the long-press timeout hands the cell's command to the OnActionListener and fades the
 * view out. Colours come from profile preferences, reloaded in init and in show.
 */
package com.valnozo.core.widget.hexmenu;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valnozo.core.applauncher.IconUtils;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.PointerGlow;
import com.valnozo.core.views.TouchButtonManager;
import com.valnozo.util.AppGlobals;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ColorScheme;
import com.valnozo.util.SizeListener;
import com.valnozo.util.ToolColors;

import java.util.concurrent.atomic.AtomicBoolean;

public class HexMenu extends View implements Animation.AnimationListener {

	/**
	 * Called through dispatchAction. Within this class, action 0 is a short press and 1 a long
	 * press, type is always 0, and the returned value is not used by executeCommand or
	 * executeLongCommand.
	 */
	public static interface OnActionListener {
		/**
		 * Called when any action happen in the menu
		 * 
		 * @param h reference to HexMenu object
		 * @param id action id
		 * @param action action performed (short press, long press)
		 * @param type action type
		 * @return true - if the action processed, false otherwise
		 */
		public boolean onAction(HexMenu h, int id, int action, int type);
	}
	// drawing colors
	protected int colorPrimary, colorSecondary, colorTertiary, colorQuaternary;
	// debug tag
	private static String TAG = "HexMenu";
	
	/**
	 * Version of Android SDK, used to allow backward compatibility
	 */
	final static int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
	/**
	 * Resources for drawing
	 */
	protected Bitmap background = null;
	/**
	 * The context where the View is created
	 */
	protected Context context;
	/**
	 * Fill paint instance to draw menu background
	 */
	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Text paint instance to draw menu text
	 */
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Multiplier taken from the one_pixel_real dimension in init. Text size, padding, outline
	 * width and the shadow and glow widths are all multiplied by it.
	 */
	protected float scale = 1.0f;
	/**
	 * Text size in pixels
	 */
	protected float textSize = 0;
	/**
	 * Base color of the menu
	 */
	protected int baseColor = ToolColors.colorBlue;
	/**
	 * darkColor is baseColor at half its HSV value, computed in loadPreferences. These blue
	 * defaults last only until init and loadPreferences replace them.
	 */
	protected int darkColor = ToolColors.colorBlue;
	protected int unitColor = ToolColors.colorBlue;
	protected int textColor = ToolColors.colorBlue;
	protected int accentColor = ToolColors.colorBlue;
	/**
	 * Colour for cells whose colorIndex is 4 (see colorFor).
	 */
	protected int alertColor = Color.RED;
	/**
	 * Fed the base colour in loadPreferences; its highlight, border and accent colours become
	 * colorTertiary, colorSecondary and colorQuaternary.
	 */
	protected ColorScheme colorScheme = new ColorScheme();
	protected Typeface typeface;
	/**
	 * applyResources replaces this with the back_menu string and copies it into labels[6], the
	 * label resetItems gives the centre cell.
	 */
	protected String backLabel = "BACK";
	/**
	 * One slot per linear item index used by setItem, so it must be at least as long as
	 * itemColumns (20).
	 */
	protected String[] labels = null;
	/**
	 * Both fades last 200 ms and report to this view, so onAnimationEnd can hide the view after
	 * fadeOut.
	 */
	protected Animation fadeIn;
	protected Animation fadeOut;
	/**
	 * Set in init to twice the scaled scroll-bar size. A move farther than this from the DOWN
	 * point, on either axis, cancels the pending long press.
	 */
	protected int touchSlop = 1;
	private boolean allowLimitsSound = true;
	/**
	 * Drop shadow drawn behind menu items
	 */
	private PointerGlow shadow = null;
	/**
	 * Raw sizes from the last onMeasure; views under 10 px on either side skip the orientation
	 * check.
	 */
	private int width = 0;
	private int height = 0;
	private boolean landscape = false;
	/**
	 * Set by layoutItems to 0.93 of the menu size. A touch strictly closer than this to a cell
	 * centre hits that cell, and 2*hitRadius is also the spacing between neighbouring centres.
	 */
	private double hitRadius = 0;
	/**
	 * 1.05 of the menu size; used as the radius of the pressed-cell highlight added in
	 * handleTouchItem.
	 */
	private double iconRadius = 0;
	private float menuSize = 0;
	/**
	 * Despite the names, these hold the last centre point given to setMenuSize. Starting at -1
	 * forces the first call to lay the cells out.
	 */
	private int lastWidth = -1;
	private int lastHeight = -1;
	private int originX = 0;
	private int originY = 0;
	private boolean touchActive = false;
	private AtomicBoolean pendingFlag = new AtomicBoolean(false);
	private Bitmap cachedBitmap = null;
	/**
	 * Evaluated while scale is still 1.0 at field initialisation; init recomputes it once the real
	 * scale is known.
	 */
	float padding = 5 * scale;
	float outlineWidth = 0;
	/**
	 * Default paint used only when drawIcon draws an enlarged icon copy.
	 */
	private Paint bitmapPaint = new Paint();

	/**
	 * One grid cell. A command of -1 means the cell is neither drawn nor hit-tested; the centre
	 * back cell uses -2. colorIndex is resolved by colorFor, and style 0 selects the bright text
	 * colour.
	 */
	public class MenuItem2 {
		public String primaryLabel = null;
		public String secondaryLabel = null;
		public int command = -1;
		public int posX = 0;
		public int posY = 0;
		public boolean enabled = false;
		public int colorIndex = 0;
		public int style = 0;
		public Bitmap icon = null;

		/**
		 * posX and posY here are placeholders that layoutItems overwrites. New cells start with
		 * style 0, no icon and enabled false.
		 */
		public MenuItem2(final String primaryLabel, final String secondaryLabel,
				final int command, final int posX, final int posY,
				final int colorIndex) {
			this.primaryLabel = primaryLabel;
			this.secondaryLabel = secondaryLabel;
			this.command = command;
			this.posX = posX;
			this.posY = posY;
			this.colorIndex = colorIndex;
			this.style = 0;
			this.icon = null;
			this.enabled = false;
		}

		/**
		 * Clears any icon, so a cell that had an icon falls back to text drawing.
		 */
		public void update(final String primaryLabel,
				final String secondaryLabel, final int command,
				final int colorIndex, final int style) {
			this.primaryLabel = primaryLabel;
			this.secondaryLabel = secondaryLabel;
			this.command = command;
			this.colorIndex = colorIndex;
			this.style = style;
			this.icon = null;
			this.enabled = false;
		}

		public void updateWithIcon(final String primaryLabel,
				final String secondaryLabel, final int command,
				final int colorIndex, final int style, final Bitmap icon) {
			this.primaryLabel = primaryLabel;
			this.secondaryLabel = secondaryLabel;
			this.command = command;
			this.colorIndex = colorIndex;
			this.style = style;
			this.icon = icon;
			this.enabled = false;
		}
	}

	/**
	 * x and y are the menu centre. Text size follows the menu size: a size of 60 gives 60 / 3.8 ≈
	 * 15.8 px. The shadow is rebuilt only when the size changes or none exists yet. Cells are
	 * re-laid out only when the centre moves, so a new size at the same centre leaves the old
	 * spacing in place until setOrigin runs.
	 */
	public void setMenuSize(final float size, final int x, final int y) {
		final boolean pos_changed = (lastWidth != x || lastHeight != y);
		final boolean size_changed = (menuSize != size || shadow == null);
		menuSize = size;
		lastWidth = x;
		lastHeight = y;
		textSize = size / 3.8f;
		textPaint.setTextSize(textSize);
		if (size_changed)
			shadow = new PointerGlow((int) size, (int) (size * 0.3), false,
					Bitmap.Config.ARGB_8888, false, true, (int) (size * 0.16));
		if (pos_changed)
			layoutItems(size, x, y);
	}

	/**
	 * Rows 0, 2 and 4 sit at cx-2h, cx, cx+2h and cx+4h, where h is hitRadius. Rows 1 and 3 are
	 * shifted left by dx = h, and rows are dy = h·√3 apart. With radius 50: h = 46.5, dy ≈ 80.5,
	 * and row 1 x positions are cx-139.5, cx-46.5, cx+46.5 and cx+139.5. Every neighbouring pair
	 * is then 93 = 2h apart. The int casts truncate, so positions can be off by under a pixel.
	 */
	protected void layoutItems(final float radius, final int cx, final int cy) {
		hitRadius = radius * 0.93;
		iconRadius = radius * 1.05;
		final double dx = 2 * hitRadius * Math.sin(Math.toRadians(30));
		final double dy = 2 * hitRadius * Math.cos(Math.toRadians(30));
		if (columnCount == 4 && rowCount == 5) {
			items[0][0].posX = (int) (cx - 2 * hitRadius);
			items[0][0].posY = (int) (cy - 2 * dy);
			items[1][0].posX = cx;
			items[1][0].posY = (int) (cy - 2 * dy);
			items[2][0].posX = (int) (cx + 2 * hitRadius);
			items[2][0].posY = (int) (cy - 2 * dy);
			items[3][0].posX = (int) (cx + 4 * hitRadius);
			items[3][0].posY = (int) (cy - 2 * dy);

			items[0][1].posX = (int) (cx - dx - 2 * hitRadius);
			items[0][1].posY = (int) (cy - dy);
			items[1][1].posX = (int) (cx - dx);
			items[1][1].posY = (int) (cy - dy);
			items[2][1].posX = (int) (cx + dx);
			items[2][1].posY = (int) (cy - dy);
			items[3][1].posX = (int) (cx + dx + 2 * hitRadius);
			items[3][1].posY = (int) (cy - dy);

			items[0][2].posX = (int) (cx - 2 * hitRadius);
			items[0][2].posY = cy;
			items[1][2].posX = cx;
			items[1][2].posY = cy;
			items[2][2].posX = (int) (cx + 2 * hitRadius);
			items[2][2].posY = cy;
			items[3][2].posX = (int) (cx + 4 * hitRadius);
			items[3][2].posY = cy;

			items[0][3].posX = (int) (cx - dx - 2 * hitRadius);
			items[0][3].posY = (int) (cy + dy);
			items[1][3].posX = (int) (cx - dx);
			items[1][3].posY = (int) (cy + dy);
			items[2][3].posX = (int) (cx + dx);
			items[2][3].posY = (int) (cy + dy);
			items[3][3].posX = (int) (cx + dx + 2 * hitRadius);
			items[3][3].posY = (int) (cy + dy);

			items[0][4].posX = (int) (cx - 2 * hitRadius);
			items[0][4].posY = (int) (cy + 2 * dy);
			items[1][4].posX = cx;
			items[1][4].posY = (int) (cy + 2 * dy);
			items[2][4].posX = (int) (cx + 2 * hitRadius);
			items[2][4].posY = (int) (cy + 2 * dy);
			items[3][4].posX = (int) (cx + 4 * hitRadius);
			items[3][4].posY = (int) (cy + 2 * dy);
		}
	}

	/**
	 * Re-lays the cells at the current menuSize. lastWidth and lastHeight are left untouched, so
	 * setMenuSize still compares against its own last centre.
	 */
	public void setOrigin(final int x, final int y) {
		originX = x;
		originY = y;
		layoutItems(menuSize, originX, originY);
	}

	public int getOriginX() {
		return originX;
	}

	public int getOriginY() {
		return originY;
	}

	/**
	 * textPaint is borrowed here to paint a half-transparent black scrim over the whole view
	 * before the background and cells. drawItem sets its own text colours afterwards.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		textPaint.setColor(Color.argb(0x80, 0x00, 0x00, 0x00));
		canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(),
				textPaint);
		if (background != null) {
			canvas.drawBitmap(background, 0, 0, null);
		}
		// Cells are drawn row by row, so later rows are painted over earlier cells' shadows.
		for (int y = 0; y < rowCount; y++) {
			for (int x = 0; x < columnCount; x++) {
				if (items[x][y] != null && items[x][y].command != -1) {
					drawItem(canvas, items[x][y].command, items[x][y].posX,
							items[x][y].posY, colorFor(items[x][y].colorIndex),
							items[x][y].secondaryLabel, items[x][y].primaryLabel,
							items[x][y].style, items[x][y].icon);
				}
			}
		}
	}

	/**
	 * 1 gives colorPrimary, 2 colorSecondary, 3 colorTertiary, 4 alertColor and 5 colorQuaternary.
	 * 0 and any other value give baseColor.
	 */
	private int colorFor(int colorIndex) {
		switch (colorIndex) {
		case 1:
			return colorPrimary;
		case 2:
			return colorSecondary;
		case 3:
			return colorTertiary;
		case 4:
			return alertColor;
		case 5:
			return colorQuaternary;
		default:
			return baseColor;
		}
	}

	/**
	 * colorIndex here already holds a colour resolved by colorFor and is used as the shadow tint.
	 * The shadow is skipped on SDK 14 and above while this view is registered with the
	 * activity-transition delegate, which init does. A non-null icon takes precedence over text
	 * and is shown with the bottom label.
	 */
	protected void drawItem(Canvas canvas, int command, int posX, int posY,
			int colorIndex, String bottomLabel, String topLabel, int style,
			Bitmap icon) {
		if (command == -1)
			return;
		if (shadow != null)
			if (sdkVersion < 14
					|| !AppGlobals.ActivityTransitions.getInstance().getDelegate()
							.isRegistered(this))
				shadow.drawAt(canvas, posX, posY, colorIndex, true,
						Color.BLACK,
						(int) (15 * scale));
		if (icon != null) {
			drawIcon(canvas, menuSize * 2, menuSize * 2, posX, posY, icon,
					bottomLabel);
		} else {
			textPaint.setColor(baseColor);
			// With both labels, the bottom one is drawn one textSize below the centre in textColor
			// (style 0) or accentColor. The top one is always drawn in accentColor, a third of
			// textSize above the centre.
			if (topLabel != null && bottomLabel != null) {
				// style 0 draws the text bright
				if (style == 0) {
					textPaint.setColor(textColor);
				} else {
					textPaint.setColor(accentColor);
				}
				canvas.drawText(bottomLabel, posX, posY + textSize, textPaint);
				textPaint.setColor(accentColor);
				canvas.drawText(topLabel, posX, posY - textSize / 3, textPaint);
			} else {
				// With one label, the non-empty top label wins and gets the style colour; a lone
				// bottom label keeps baseColor. labelText must be non-null here, so a visible cell
				// needs at least one label.
				String labelText = null;
				if (topLabel != null && topLabel.length() > 0) {
					if (style == 0) {
						textPaint.setColor(textColor);
					} else {
						textPaint.setColor(accentColor);
					}
					labelText = topLabel;
				} else {
					labelText = bottomLabel;
				}
				// The newline search starts at index 1, so a leading newline does not split the
				// label. "Fuel\nLow" draws "Fuel" at posY - textSize/3 and "Low" at posY +
				// textSize. Three lines go at -½, +½ and +1.5 textSize, and any further newlines
				// stay inside the third line.
				int pos0 = labelText.indexOf('\n', 1);
				if (pos0 == -1) {
					canvas.drawText(labelText, posX, posY + textSize / 2,
							textPaint);
				} else {
					int pos1 = labelText.indexOf('\n', pos0 + 1);
					if (pos1 == -1) {
						canvas.drawText(labelText, 0, pos0, posX, posY
								- textSize / 3, textPaint);
						canvas.drawText(labelText, pos0 + 1, labelText.length(),
								posX, posY + textSize, textPaint);
					} else {
						canvas.drawText(labelText, 0, pos0, posX, posY
								- textSize / 2, textPaint);
						canvas.drawText(labelText, pos0 + 1, pos1, posX, posY
								+ textSize / 2, textPaint);
						canvas.drawText(labelText, pos1 + 1, labelText.length(),
								posX, posY + 1.5f * textSize, textPaint);
					}
				}
			}
		}
	}

	/**
	 * drawItem passes menuSize*2 for both radius and dia, so scaleTo is 1.3·menuSize. With
	 * menuSize 50 (scaleTo 65), a 40 px icon is enlarged to 65×65 because 60 < 65, while a 48 px
	 * icon (72 ≥ 65) is drawn unscaled, centred on the cell. A null icon falls back to the
	 * app_shortcut drawable.
	 */
	protected void drawIcon(Canvas canvas, float radius, float dia, int posX,
			int posY, Bitmap iconBMP, String label) {
		Bitmap bmp;
		if (iconBMP == null) {
			bmp = IconUtils.makeIcon(getResources().getDrawable(
					R.drawable.app_shortcut), context);
		} else {
			bmp = iconBMP;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		float initialLeft = posX - w / 2;
		float initialTop = posY - h / 2;
		final float scaleTo = Math.min(dia, radius) * 0.65f;
		if (Math.max(w, h) * 1.5 < scaleTo) {
			int nw = (int) (scaleTo);
			int nh = (int) (scaleTo);
			Matrix matrix = new Matrix();
			matrix.postScale((float) nw / w, (float) nh / h);
			Bitmap smallBMP = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix,
					true);
			initialLeft = posX - nw / 2;
			initialTop = posY - nh / 2;
			canvas.drawBitmap(smallBMP, initialLeft, initialTop, bitmapPaint);
		} else {
			canvas.drawBitmap(bmp, initialLeft, initialTop, null);
		}
		final float lX = posX;
		// The label sits menuSize minus textSize above the cell centre, that is posY - radius/2 +
		// textSize with radius = 2·menuSize.
		final float lY = posY - radius / 2 + textSize;
		// shorten the text if it does not fit
		float[] textWidths = new float[label.length()];
		textPaint.getTextWidths(label, textWidths);
		float sum = 0;
		int i = 0;
		// Character widths are summed until they exceed dia minus twice the padding. For example,
		// with 10 px glyphs and a 90 px limit, the loop stops at i = 9 and the label becomes its
		// first 8 characters plus "..". An empty label skips trimming; label must not be null.
		for (; i < textWidths.length; i++) {
			sum += textWidths[i];
			if (sum > dia - 2 * padding) {
				break;
			}
		}
		if (i > 0 && i < textWidths.length) {
			label = label.substring(0, i - 1).concat("..");
		}
		// draw label
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Draws a black outlined and shadowed pass first, then the fill in textColor. The shadow
		// and style are reset in between so later text drawn with textPaint is not haloed.
		textPaint.setColor(Color.BLACK);
		textPaint.setShadowLayer(4 * scale, 0, 0, Color.BLACK);
		canvas.drawText(label, lX, lY, textPaint);
		textPaint.setShadowLayer(0, 0, 0, Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(textColor);
		canvas.drawText(label, lX, lY, textPaint);
	}

	/**
	 * Set listener object to receive action notifications
	 * 
	 * @param onActionListener listener to notify
	 */
	public void setOnActionListener(OnActionListener onActionListener) {
		this.actionListener = onActionListener;
	}

	/**
	 * Returns true when no listener is set.
	 */
	public boolean dispatchAction(int id, int action, int type) {
		if (actionListener != null) {
			return actionListener.onAction(this, id, action, type);
		}
		return true;
	}

	private HexMenu.OnActionListener actionListener;
	/**
	 * Paired tables mapping a linear item index to a column and a row; they must stay the same
	 * length. Index 0 is cell (2,2), index 6 is the centre back cell (1,2), and indices 15–19 fill
	 * column 3 from row 0 to row 4.
	 */
	private static final int[] itemColumns = new int[] { 2, 2, 1, 0, 1, 2, 1,
			0, 0, 0, 1, 2, 2, 1, 0, 3, 3, 3, 3, 3 };
	private static final int[] itemRows = new int[] { 2, 3, 3, 2, 1, 1, 2, 3,
			1, 0, 0, 0, 4, 4, 4, 0, 1, 2, 3, 4 };
	/**
	 * Number of columns
	 */
	final int columnCount = 4;
	/**
	 * Number of rows
	 */
	final int rowCount = 5;
	/**
	 * Indexed [column][row], matching itemColumns and itemRows.
	 */
	protected final MenuItem2 items[][] = new MenuItem2[columnCount][rowCount];

	/**
	 * Every cell is created with command -1 and stays hidden until setItem fills it. The exception
	 * is the centre cell (1,2), which starts with command -2 so it is drawn and can be hit as the
	 * back cell. Its label is captured here, before applyResources swaps labels[6] for the
	 * resource string.
	 */
	public HexMenu(Context context) {
		super(context);
		// preset all menu items
		labels = new String[20];
		labels[0] = "Zero";
		labels[1] = "One";
		labels[2] = "Two";
		labels[3] = "Three";
		labels[4] = "Four";
		labels[5] = "Five";
		labels[6] = "Back";
		labels[7] = "Seven";
		labels[8] = "Eight";

		items[0][0] = new MenuItem2(null, null, -1, 0, 0, 0);
		items[1][0] = new MenuItem2(null, null, -1, 0, 0, 0);
		items[2][0] = new MenuItem2(null, null, -1, 0, 0, 0);
		items[3][0] = new MenuItem2(null, null, -1, 0, 0, 0);
		items[0][1] = new MenuItem2(null, null, -1, 0, 0, 0);
		items[1][1] = new MenuItem2(null, labels[4], -1, 0, 0, 0);
		items[2][1] = new MenuItem2(null, labels[5], -1, 0, 0, 0);
		items[3][1] = new MenuItem2(null, null, -1, 0, 0, 0);
		items[0][2] = new MenuItem2(null, labels[3], -1, 0, 1, 0);
		items[1][2] = new MenuItem2(null, labels[6], -2, 0, 1, 0);
		items[2][2] = new MenuItem2(null, labels[0], -1, 1, 1, 0);
		items[3][2] = new MenuItem2(null, null, -1, 1, 1, 0);
		items[0][3] = new MenuItem2(null, null, -1, 0, 2, 0);
		items[1][3] = new MenuItem2(null, labels[2], -1, 0, 2, 0);
		items[2][3] = new MenuItem2(null, labels[1], -1, 1, 2, 0);
		items[3][3] = new MenuItem2(null, null, -1, 1, 2, 0);
		items[0][4] = new MenuItem2(null, null, -1, 0, 2, 0);
		items[1][4] = new MenuItem2(null, null, -1, 0, 2, 0);
		items[2][4] = new MenuItem2(null, null, -1, 1, 2, 0);
		items[3][4] = new MenuItem2(null, null, -1, 1, 2, 0);

		init(context);
	}

	/**
	 * context is stored first because loadPreferences and drawIcon read it. Registering with the
	 * transition delegate affects whether drawItem paints shadows. scale must be known before
	 * textSize, padding and outlineWidth, and applyResources uses textSize, so the order matters.
	 * loadPreferences runs last and may override the resource colours.
	 */
	protected void init(final Context context) {
		this.context = context;
		AppGlobals.ActivityTransitions.getInstance().getDelegate()
				.register(this, 1);
		Resources res = getResources();
		scale = AppUtils.identity(res
				.getDimension(R.dimen.one_pixel_real));
		textSize = 18 * scale;
		outlineWidth = 1 + scale;
		padding = 5 * scale;
		applyResources(res);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.argb(0xC0, 0x00, 0x00, 0x00));
		touchSlop = ViewConfiguration.get(context).getScaledScrollBarSize() * 2;
		// longPressTimeout is static, so every instance shares the last value written here.
		longPressTimeout = ViewConfiguration.getLongPressTimeout();
		fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		fadeIn.setDuration(200);
		fadeIn.setFillAfter(true);
		fadeIn.setFillBefore(true);
		fadeIn.setFillEnabled(true);
		fadeIn.setAnimationListener(this);
		fadeOut = AnimationUtils
				.loadAnimation(context, android.R.anim.fade_out);
		fadeOut.setDuration(200);
		fadeOut.setFillAfter(true);
		fadeOut.setFillBefore(true);
		fadeOut.setFillEnabled(true);
		fadeOut.setAnimationListener(this);
		loadPreferences();
	}

	/**
	 * accentColor starts as baseColor. When current preferences exist, loadPreferences later
	 * overwrites unitColor, baseColor, textColor and accentColor.
	 */
	protected void applyResources(Resources res) {
		unitColor = res.getColor(R.color.unit_color);
		baseColor = res.getColor(R.color.unit_color);
		textColor = res.getColor(R.color.text_color);
		accentColor = baseColor;
		typeface = Typeface.create("sans", Typeface.NORMAL);
		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSize);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextScaleX(0.85f);
		backLabel = res.getString(R.string.back_menu);
		labels[6] = backLabel;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = View.MeasureSpec.getSize(widthMeasureSpec);
		height = View.MeasureSpec.getSize(heightMeasureSpec);
		if (width < 10 || height < 10) {
			return;
		}
		// Squares count as landscape. onLayoutChanged receives true only when the view is taller
		// than it is wide, and it does nothing in this class.
		if (width >= height) {
			landscape = true;
		} else {
			landscape = false;
		}
		if (!landscape) {
			onLayoutChanged(true);
		} else {
			onLayoutChanged(false);
		}
	}
	
	public static int longPressTimeout;

	private Handler handler = new Handler();

	private boolean longPressFired = false;
	/**
	 * Posted on ACTION_DOWN only when the press landed on a cell. Setting longPressFired stops
	 * ACTION_UP from also firing the short action.
	 */
	private Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			longPressFired = true;
			dispatchTouchAction(true);
		}
	};

	/**
	 * Measures from the touch point stored in touchX and touchY, which onTouchEvent updates on
	 * DOWN and UP but not on MOVE.
	 */
	private double distanceFromTouch(int x, int y) {
		double dx = items[x][y].posX - touchX;
		double dy = items[x][y].posY - touchY;
		return Math.sqrt(dx * dx + dy * dy);
	}

	private double distanceToPoint(int x, int y, float _x, float _y) {
		double dx = items[x][y].posX - _x;
		double dy = items[x][y].posY - _y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * The listener's return value is ignored, and the menu fades out whatever the outcome.
	 */
	protected void executeCommand(int command) {
		// action 0: short press
		dispatchAction(command, 0, 0);
		hide();
	}

	protected void executeLongCommand(int command) {
		// action 1: long press
		dispatchAction(command, 1, 0);
		hide();
	}

	/**
	 * break leaves only the column loop, so the row loop keeps going. Neighbouring centres lie
	 * about 2*hitRadius apart, so hit circles meet without overlapping, apart from pixel rounding.
	 */
	protected void fireItemAtTouch() {
		for (int y = 0; y < rowCount; y++) {
			for (int x = 0; x < columnCount; x++) {
				if (items[x][y] != null && items[x][y].command != -1) {
					double r = distanceFromTouch(x, y);
					if (hitRadius > r) {
						executeCommand(items[x][y].command);
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns as soon as the point is inside a cell's hit circle. DOWN records the cell and adds
	 * highlight button 0. MOVE replaces the highlight and gives haptic feedback only when the
	 * finger enters a different cell. Other actions return false with no side effects, as does a
	 * point outside every cell.
	 */
	protected boolean handleTouchItem(MotionEvent event) {
		boolean result = false;
		float x = event.getX();
		float y = event.getY();
		for (int j = 0; j < rowCount; j++) {
			for (int i = 0; i < columnCount; i++) {
				if (items[i][j] != null && items[i][j].command != -1) {
					double r = distanceToPoint(i, j, x, y);
					if (hitRadius > r) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if(hapticFeedback) this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							pressedColumn = i;
							pressedRow = j;
							TouchButtonManager.getInstance().addButton(
									0,
									items[i][j].posX,
									items[i][j].posY,
									(float) (iconRadius),
									null,
									items[i][j].primaryLabel == null ? items[i][j].secondaryLabel
											: items[i][j].primaryLabel,
									TouchButtonManager.shapeTriangle,
									colorFor(items[i][j].colorIndex), false, 0.5f);
							result = true;
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							if (i != pressedColumn || j != pressedRow) {
								if(hapticFeedback) this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
								TouchButtonManager.getInstance().removeButton(0);
								pressedColumn = i;
								pressedRow = j;
								TouchButtonManager.getInstance()
										.addButton(
												0,
												items[i][j].posX,
												items[i][j].posY,
												(float) (iconRadius),
												null,
												items[i][j].primaryLabel == null ? items[i][j].secondaryLabel
														: items[i][j].primaryLabel,
												TouchButtonManager.shapeTriangle,
												colorFor(items[i][j].colorIndex),
												false, 0.5f);
							}
							result = true;
						}
						return result;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * The cell currently highlighted; compared on MOVE so the highlight is rebuilt only when the
	 * cell changes.
	 */
	private int pressedColumn = 0;
	private int pressedRow = 0;

	protected void fireItemAtTouchLong() {
		for (int y = 0; y < rowCount; y++) {
			for (int x = 0; x < columnCount; x++) {
				if (items[x][y] != null && items[x][y].command != -1) {
					double r = distanceFromTouch(x, y);
					if (hitRadius > r) {
						executeLongCommand(items[x][y].command);
						break;
					}
				}
			}
		}
	}

	/**
	 * Last DOWN or UP position. A long press therefore uses the DOWN point, and the slop check
	 * measures from it.
	 */
	private float touchX = 0f;
	private float touchY = 0f;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events other than DOWN, MOVE, UP and CANCEL return false.
		boolean out = true;
		switch (event.getAction()) {
		case (MotionEvent.ACTION_DOWN):
			longPressFired = false;
			touchX = event.getX();
			touchY = event.getY();
			if (handleTouchItem(event)) {
				handler.removeCallbacks(longPressRunnable);
				handler.postDelayed(longPressRunnable, longPressTimeout);
			}
			break;
		// Within the slop the long-press timer keeps running. Beyond it the timer is cancelled,
		// and the highlight follows the finger or is removed when no cell lies under it.
		case (MotionEvent.ACTION_MOVE):
			if (Math.abs(touchX - event.getX()) > touchSlop
					|| Math.abs(touchY - event.getY()) > touchSlop) {
				handler.removeCallbacks(longPressRunnable);
				if(!handleTouchItem(event)) {
					TouchButtonManager.getInstance().removeButton(0);
				}
			}
			break;
		case (MotionEvent.ACTION_UP):
			// The long-press timer is cancelled before the short action, and a long press that
			// already fired is not followed by a short action, so one touch never fires both.
			handler.removeCallbacks(longPressRunnable);
			touchX = event.getX();
			touchY = event.getY();
			TouchButtonManager.getInstance().removeButton(0);
			if (!longPressFired)
				dispatchTouchAction(false);

			handleTouchItem(event);
			break;
		case (MotionEvent.ACTION_CANCEL):
			handler.removeCallbacks(longPressRunnable);
			TouchButtonManager.getInstance().removeButton(0);
			break;
		default:
			out = false;
			break;
		}

		return out;
	}

	/**
	 * Reached from the long-press runnable and from ACTION_UP; synchronized on this view so the
	 * two paths do not run at the same time.
	 */
	private synchronized void dispatchTouchAction(boolean isLong) {
		if (isLong) {
			fireItemAtTouchLong();
		} else {
			fireItemAtTouch();
		}
	}

	/**
	 * Preferences are reloaded before the fade-in so colour or night-mode changes show on every
	 * opening.
	 */
	public void show() {
		loadPreferences();
		startAnimation(fadeIn);
	}

	public void hide() {
		startAnimation(fadeOut);
		TouchButtonManager.getInstance().removeButton(0);
	}

	/**
	 * Only the fade-out hides the view. Clearing the animation afterwards drops the fill-after
	 * state, so the view's own alpha and visibility apply again.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == fadeOut) {
			this.setVisibility(View.INVISIBLE);
		}
		this.clearAnimation();
		this.setAnimation(null);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	protected int speedUnits = 1;
	/**
	 * Scratch HSV array reused by loadPreferences to derive darkColor.
	 */
	float[] hsv = new float[] { 0f, 0f, 0f };
	/**
	 * Choose either to use speed limits info
	 */
	private boolean useSpeedLimits = true;
	private boolean nightMode = false;
	protected boolean hapticFeedback = true;
	/**
	 * Static, so the dimming factor loaded by any instance applies to all of them.
	 */
	private static float nightColorDim = 1.00f;

	/**
	 * Active-profile preferences supply night mode and haptics; current-profile preferences supply
	 * the colours. If the current preferences are null, all colours keep their previous values.
	 */
	public void loadPreferences() {
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			nightMode = pref.getBoolean("PREF_NIGHT_MODE", false);
			hapticFeedback = pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		pref = ProfileManager.getCurrentPrefs(context);
		if (pref != null) {
			allowLimitsSound = pref.getBoolean(
					"PREF_ALLOW_LIMITS_SOUND", true);
			useSpeedLimits = pref.getBoolean(
					"PREF_USE_SPEED_LIMITS", true);
			nightColorDim = pref.getFloat(
					"PREF_NIGHT_COLOR_DIM", 0.4f);

			baseColor = pref.getInt("PREF_BASE_UI_COLOR",
					ToolColors.colorBlue);
			accentColor = baseColor;
			// darkColor halves the HSV value: a base at value 0.8 yields 0.4. hsv[2] is restored
			// afterwards.
			Color.colorToHSV(baseColor, hsv);
			float vSaved = hsv[2];
			hsv[2] *= 0.5;
			darkColor = Color.HSVToColor(hsv);
			hsv[2] = vSaved;

			colorScheme.setBaseColor(baseColor);
			colorPrimary = baseColor;
			colorTertiary = colorScheme.highlightColor;
			colorSecondary = colorScheme.borderColor;
			colorQuaternary = colorScheme.accentColor;

			Resources res = getResources();
			unitColor = res.getColor(R.color.unit_color);
			textColor = res.getColor(R.color.text_color);
			alertColor = Color.RED;
			
			// The night dimming is applied to freshly reloaded colours, so repeated calls do not
			// compound.
			if(nightMode) {
				textColor = AppUtils.darkenColor(textColor, nightColorDim); 
				unitColor = AppUtils.darkenColor(unitColor, nightColorDim); 
				baseColor = AppUtils.darkenColor(baseColor, nightColorDim); 
				accentColor = AppUtils.darkenColor(accentColor, nightColorDim); 
				darkColor = AppUtils.darkenColor(darkColor, nightColorDim); 
				colorPrimary = AppUtils.darkenColor(colorPrimary, nightColorDim); 
				colorTertiary = AppUtils.darkenColor(colorTertiary, nightColorDim); 
				colorSecondary = AppUtils.darkenColor(colorSecondary, nightColorDim); 
				colorQuaternary = AppUtils.darkenColor(colorQuaternary, nightColorDim); 
				alertColor = AppUtils.darkenColor(alertColor, nightColorDim); 
			}
			// A stored value that is not a decimal integer makes parseInt throw
			// NumberFormatException.
			speedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));
		}
	}

	public void onLayoutChanged(boolean inLandscape) {
	}

	/**
	 * Hides every cell, keeping its labels, then restores the centre cell as the back cell with
	 * command -2. It uses whatever labels[6] holds, which is the back_menu string unless setItem
	 * was last called with index 6.
	 */
	public void resetItems() {
		for (int y = 0; y < rowCount; y++) {
			for (int x = 0; x < columnCount; x++) {
				if (items[x][y] != null) {
					items[x][y].command = -1;
				}
			}
		}
		if (items[1][2] != null) {
			items[1][2].update(null, labels[6], -2, 0, 0);
		}
	}

	/**
	 * Index n goes through itemColumns and itemRows, so n = 0 fills cell (2,2); col is not used. n
	 * of 20 or more is ignored, and a negative n throws ArrayIndexOutOfBoundsException. The cell's
	 * icon is cleared.
	 */
	public void setItem(int n, int col, String primaryLabel,
			String secondaryLabel, int command, int colorIndex, int style) {
		if (n < itemColumns.length) {
			labels[n] = secondaryLabel;
			items[itemColumns[n]][itemRows[n]].update(primaryLabel,
					secondaryLabel, command, colorIndex, style);
		}
	}

	/**
	 * Same index mapping as setItem; the cell then draws the icon with secondaryLabel beneath it.
	 */
	public void setItemWithIcon(int n, int col, String primaryLabel,
			String secondaryLabel, int command, int colorIndex, int style,
			Bitmap icon) {
		if (n < itemColumns.length) {
			labels[n] = secondaryLabel;
			items[itemColumns[n]][itemRows[n]]
					.updateWithIcon(primaryLabel, secondaryLabel, command,
							colorIndex, style, icon);
		}
	}

	/**
	 * Only stored and returned within this class.
	 */
	private SizeListener commandSink = null; 
	
	public void setCommandSink(SizeListener commandSink) {
		this.commandSink = commandSink;
	}
	
	public SizeListener getCommandSink() {
		return commandSink;
	}
}
