/*
 * Keeps one shared manager that maps ten caller slots to items drawn by an inner View, which
 * createView builds and starts hidden. Adding an item shows the view; an item either fades in or
 * appears at once, and its extra text lines fade in after the shape. Removing an item fades it
 * out, and a later add can reuse its list entry. A Handler-posted runnable moves every animating
 * item forward about every 50 ms. It stops when nothing animates and hides the view once no live
 * item is left.
 */
package com.valnozo.core.views;

import com.valnozo.core.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;

import com.valnozo.core.widget.MultiTouchControl;
import com.valnozo.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class TouchButtonManager {
	/**
	 * The private constructor for singleton use
	 */
	private TouchButtonManager() {

	}

	// private data
	private static String tag = "TouchButton";

	/**
	 * Built lazily by getInstance. Its synchronized modifier keeps two threads from creating
	 * separate managers.
	 */
	private static TouchButtonManager instance = null;
	// stored parameters
	private String defaultLabel = "";
	private String defaultSubLabel = "";
	private float defaultSize = 0;

	// child widgets
	private Context context = null;
	private TouchButtonView view = null;
	
	/**
	 * Maps caller slots 0..9 to item indices in the view. -1 means the slot holds no item.
	 */
	private int[] buttonIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	
	/**
	 * This is static, so each new TouchButtonView resets it to 5 * pixelScale, and onDraw reads it
	 * to push the label and sub-label apart from the centre.
	 */
	private static float labelOffset = 0;

	final Path shapePath = new Path();

	/**
	 * Singleton getter
	 */
	public static synchronized TouchButtonManager getInstance() {
		if (instance == null) {
			instance = new TouchButtonManager();
		}
		return instance;
	}

	/**
	 * This returns false for slot 10 or above, or before createView. An item already in the slot
	 * begins fading out first. That item stays undeleted until its fade ends, so the new one goes
	 * to a different index.
	 */
	public boolean addButton(int id, int x, int y, float radius, String label, String subLabel, int shape, int color, boolean animate) {
		if (id >= 10)
			return false;
		
		if (view != null) {
			if (buttonIds[id] != -1)
				view.removeItem(buttonIds[id]);
			buttonIds[id] = view.addItem(label, subLabel, x, y, radius, shape, desaturateColor(color), animate);
			return true;
		}
		return false;
	}

	/**
	 * This works like the method above and also passes fade, which sets how strong the black fill
	 * under the outline is.
	 */
	public boolean addButton(int id, int x, int y, float radius, String label, String subLabel, int shape, int color, boolean animate, float fade) {
		if (id >= 10)
			return false;
		
		if (view != null) {
			if (buttonIds[id] != -1)
				view.removeItem(buttonIds[id]);
			buttonIds[id] = view.addItem(label, subLabel, x, y, radius, shape, desaturateColor(color), animate, fade);
			return true;
		}
		return false;
	}

	/**
	 * This moves and resizes in place and rebuilds the shape path. No redraw is asked for, so the
	 * change shows at the next invalidate.
	 */
	public void updateButton(int id, int x, int y, int radius) {
		if (id >= 10)
			return;
		
		if (view != null) {
			if (buttonIds[id] != -1)
				view.updateItem(buttonIds[id], x, y, radius);
		}
	}
	
	/**
	 * The slot is freed at once, while the item keeps fading out in the view.
	 */
	public void removeButton(int id) {
		if (id >= 10)
			return;
		
		if (view != null) {
			if (buttonIds[id] != -1) {
				view.removeItem(buttonIds[id]);
				buttonIds[id] = -1;
			}
		}
	}

	/**
	 * Adding a deleted item again clears its text lines, so text for a slot must come after the
	 * addButton for that slot.
	 */
	public void addButtonText(int id, MultiTouchControl.Gesture gesture, String text) {
		if (id >= 10)
			return;
		
		if (view != null) {
			if (buttonIds[id] != -1)
				view.addItemText(buttonIds[id], gesture, text);
		}
	}

	/**
	 * Clearing the ids and replacing the view happen under the same lock as getInstance.
	 */
	public synchronized View createView(Context context) {
		// The slot indices stored for a previous view do not apply to the new one.
		Arrays.fill(buttonIds, -1);
		view = new TouchButtonView(context);
		this.context = context;

		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	public void refresh() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public enum ButtonState {
		NONE, ADD, DELETE
	};

	public static int shapeCircle = 0;
	public static int shapeTriangle = 1;
	public static int shapeHexagon = 2;
	
	/**
	 * Only saturation is halved; hue and value stay the same. Pure red, with saturation 1, becomes
	 * a pink with saturation 0.5 and full value.
	 */
	private int desaturateColor(int color) {
		float[] hsv = { 0, 0, 0 };
		Color.colorToHSV(color, hsv);
		hsv[1] *= 0.5f;
		return Color.HSVToColor(hsv);
	}
	
	private class TouchButtonView extends View {
		
		/**
		 * Creates the view with the specified context.
		 * 
		 * @param context
		 *            the context to use
		 */
		public TouchButtonView(Context context) {
			// pixelScale sets the text size, the stroke widths and the shared labelOffset.
			super(context);
			this.context = context;
			Resources res = getResources();

			pixelScale = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real));
			labelOffset = pixelScale * 5;
			textSize = 18f * pixelScale;
			
			// set the paints
			Typeface poorTypeface = Typeface.create("sans", Typeface.NORMAL);
			textColor = res.getColor(R.color.text_color);

			textPaint.setTypeface(poorTypeface);
			textPaint.setStyle(Style.FILL);
			textPaint.setTextSize(textSize);
			textPaint.setColor(textColor);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextScaleX(0.85f);
			textPaint.setStrokeWidth(5 * pixelScale);
			
			shapePaint.setStyle(Style.STROKE);
			shapePaint.setStrokeWidth(6 * pixelScale);
		}

		Context context = null;
		private float pixelScale = 1.0f;
		private float textSize = 18f;
		Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		private ArrayList<ButtonItem> buttons = new ArrayList<ButtonItem>();
		/**
		 * This stays true while an animator post is pending, so startAnimation never queues a
		 * second one.
		 */
		private AtomicBoolean scheduled = new AtomicBoolean(false);
		private long animStart = 0;
		/**
		 * Each ADD or DELETE phase lasts 500 ms. At one frame every 50 ms, that is about ten
		 * steps.
		 */
		private float animDuration = 500; // total animation duration
		private long frameDelay = 50;
		private int textColor;

		public boolean enabled = true;

		/**
		 * The handler to post the animation steps
		 */
		private Handler handler = new Handler();

		/**
		 * One animation step, posted again while any item is animating
		 */
		private Runnable animator = new Runnable() {
			@Override
			public void run() {
				// PHASE 1. Advance the animation state of every item
				long t = System.currentTimeMillis();
				// made stays true only if no item was animating in this pass. Even the pass that
				// ends an animation sets it false, so one more pass runs before the animator
				// stops.
				boolean made = true;
				// This counts live items. Items whose fade-out ends in this pass are taken off
				// again below.
				int count = 0;

				synchronized (buttons) {
					ButtonItem item;
					for (Iterator<ButtonItem> iterator = buttons
							.iterator(); iterator.hasNext();) {
						item = iterator.next();
						if (!item.deleted) {
							count++;
						}
						if (item.animating) {
							long time = t - item.startTime;
							if (item.state == ButtonState.DELETE) {
								// The level falls from 1 to 0. At 200 ms the level is 0.6 and
								// alpha is 153; at 500 ms the item is marked deleted.
								float level = 1.0f - ((float) time / animDuration);
								
								
								if (time >= animDuration || level <= 0) {
									item.deleted = true;
									item.startTime = 0;
									count--;
									item.state = ButtonState.NONE;
									item.animating = false;
									made = false;
								} else {
									item.alpha = (int) (255 * level);
									item.alphaLevel = level;
									made = false;
								}
							} else if (item.state == ButtonState.ADD) {

								// Alpha rises as 255 * time / 500, so it is 127 at 250 ms. At the
								// end, an item with text lines restarts its clock to fade those
								// lines in through subAlpha. The second end finishes the ADD
								// state.
								float level = 1.0f - ((float) time / animDuration);
								if (time >= animDuration || level <= 0) {
									if (item.lines.size() != 0 && !item.showingSubLabel) {
										item.showingSubLabel = true;
										item.startTime = t;
										made = false;
									} else {
										item.state = ButtonState.NONE;
										item.startTime = 0;
										item.animating = false;
										made = false;
									}
								} else {
									if (item.showingSubLabel)
										item.subAlpha = (int) (255 * (1 - level));
									else
										item.alpha = (int) (255 * (1 - level));
									item.alphaLevel = 1 - level;
									made = false;
								}
							} else {
								made = false;
							}
						}
					}
				} // synchronized (buttons)

				// PHASE 2. Handle iteration end situation.
				if (!made) {
					// schedule the next iteration if not closed
					handler.postDelayed(this, frameDelay);
				} else {
					// nothing is animating any more, so mark the runnable as not
					// scheduled
					synchronized (scheduled) {
						// Clearing scheduled lets the next startAnimation post the animator again.
						handler.removeCallbacks(this);
						scheduled.set(false);
					}
				}

				// PHASE 3. Tell the system to redraw
				invalidate();

				// The view hides when no live item is left, for example after the last fade-out.
				if (count <= 0)
					setVisibility(View.INVISIBLE);
			}
		};

		/**
		 * This reuses the first deleted entry, or appends one. Every entry before the first
		 * deleted one is live and adds one to id, so id ends up as that entry's index. For
		 * example, with entries live, live, deleted, it returns 2.
		 */
		public int addItem(String label, String subLabel, int x, int y, float radius, int shape, int color, boolean animate) {
			setVisibility(View.VISIBLE);
			int id = 0;
			boolean reused = false;
			
			synchronized (buttons) {
				for (ButtonItem item : buttons) {
					if (!item.deleted) {
						id++;
						continue;
					}
					item.label = label;
					item.subLabel = subLabel;
					item.color = color;
					item.x = x;
					item.y = y;
					item.radius = radius;
					item.alphaLevel = 1.0f;
					item.scale = 1.0f;
					item.animating = animate;
					item.fade = 1.0f;
					if (animate) {
						item.alpha = 0;
						item.state = ButtonState.ADD;
						item.startTime = System.currentTimeMillis();
					} else {
						item.alpha = 255;
						item.state = ButtonState.NONE;
						item.startTime = 0;
					}
					// Without animation the text lines show at once. With animation they wait for
					// the second ADD phase in the animator.
					item.showingSubLabel = !animate;
					item.subAlpha = animate ? 0 : 255;
					item.deleted = false;
					item.lines.clear();
					
					item.shape = shape;
					item.buildPath(x, y, radius, shape);
					
					reused = true;
					break;
				}
	
				if (!reused) {
					buttons.add(new ButtonItem(label, subLabel, x, y, radius, shape, color, animate));
					id = buttons.size() - 1;
				}
			}
			if (animate) {
				startAnimation();
			}
			invalidate();
			
			return id;
		}

		/**
		 * This matches the add above but stores the given fade instead of 1.0.
		 */
		public int addItem(String label, String subLabel, int x, int y, float radius, int shape, int color, boolean animate, float fade) {
			setVisibility(View.VISIBLE);
			int id = 0;
			boolean reused = false;
			
			synchronized (buttons) {
				for (ButtonItem item : buttons) {
					if (!item.deleted) {
						id++;
						continue;
					}
					item.label = label;
					item.subLabel = subLabel;
					item.color = color;
					item.x = x;
					item.y = y;
					item.radius = radius;
					item.alphaLevel = 1.0f;
					item.scale = 1.0f;
					item.animating = animate;
					item.fade = fade;
					if (animate) {
						item.alpha = 0;
						item.state = ButtonState.ADD;
						item.startTime = System.currentTimeMillis();
					} else {
						item.alpha = 255;
						item.state = ButtonState.NONE;
						item.startTime = 0;
					}
					item.showingSubLabel = !animate;
					item.subAlpha = animate ? 0 : 255;
					item.deleted = false;
					item.lines.clear();
					
					item.shape = shape;
					item.buildPath(x, y, radius, shape);

					reused = true;
					break;
				}
	
				if (!reused) {
					buttons.add(new ButtonItem(label, subLabel, x, y, radius, shape, color, animate, fade));
					id = buttons.size() - 1;
				}
			}
			if (animate) {
				startAnimation();
			}
			invalidate();
			
			return id;
		}

		/**
		 * This ignores an out-of-range index or an item that is already deleted. The entry stays
		 * in the list, marked as DELETE, until the animator sets deleted.
		 */
		public void removeItem(int id) {
			synchronized (buttons) {
				if (buttons.size() > id) {
					ButtonItem item = buttons.get(id);
					if (item != null && !item.deleted) {
						item.scale = 0;

						long currentTime = System.currentTimeMillis();
						if (item.animating && item.state != ButtonState.DELETE) {
							// An unfinished fade-in is mirrored, so the fade-out starts at the
							// current alpha. At 200 ms into ADD, the start time moves to now -
							// 300, and the DELETE level is 0.4. That matches the fade-in alpha of
							// 102.
							item.startTime = currentTime - ((long) animDuration - (currentTime - item.startTime));
						} else {
							item.startTime = currentTime;
						}
						item.state = ButtonState.DELETE;
						item.animating = true;
						startAnimation();
					}
				}
			}
		}

		/**
		 * The item keeps its shape; only its position and size change, and the path is rebuilt.
		 */
		public void updateItem(int id, int x, int y, int radius) {
			synchronized (buttons) {
				if (buttons.size() > id) {
					ButtonItem item = buttons.get(id);
					if (item != null && !item.deleted) {
						item.x = x;
						item.y = y;
						item.radius = radius;
						item.buildPath(x, y, radius, item.shape);
					}
				}
			}
		}

		/**
		 * Text lines only appear once showingSubLabel is set, by the ADD phase or at once without animation.
		 */
		public void addItemText(int id, MultiTouchControl.Gesture gesture, String text) {
			synchronized (buttons) {
				if (buttons.size() > id) {
					ButtonItem item = buttons.get(id);
					if (item != null && !item.deleted) {
						item.lines.add(text);
					}
				}
			}
		}

		/**
		 * Everything draws under the list lock, so no item is added or changed halfway through a
		 * frame.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			synchronized (buttons) {
				for (ButtonItem item : buttons)
					if (!item.deleted) {
						// A fade below 0.99 first fills the shape in black at fade * alphaLevel *
						// 255. A fade of 0.5 at full level gives alpha 127.
						if (item.fade < 0.99f)
						{
							shapePaint.setColor(Color.BLACK);
							shapePaint.setAlpha((int) (item.fade * item.alphaLevel * 255));
							shapePaint.setStyle(Style.FILL);
							if (item.shape == shapeCircle)
								canvas.drawCircle(item.x, item.y, item.radius, shapePaint);
							else {
								if (item.path != null)
									canvas.drawPath(item.path, shapePaint);
							}
							shapePaint.setStyle(Style.STROKE);
						}
						shapePaint.setColor(item.color);
						shapePaint.setAlpha(item.alpha);
						if (item.shape == shapeCircle)
							canvas.drawCircle(item.x, item.y, item.radius, shapePaint);
						else { // shapeTriangle or hexagon
							if (item.path != null)
								canvas.drawPath(item.path, shapePaint);
						}
						
						// label is drawn right-aligned, ending labelOffset left of the centre;
						// subLabel then starts labelOffset right of it. With no label, subLabel is
						// centred.
						float alignedX = labelOffset;
						if (item.label != null) {
							textPaint.setTextAlign(Paint.Align.RIGHT);
							drawTwoLineText(canvas,
									item.x - labelOffset,
									item.y - item.radius + textSize / 2,
									item.label, item.alpha, textPaint);
							textPaint.setTextAlign(Paint.Align.LEFT);
						} else {
							alignedX = 0;
							textPaint.setTextAlign(Paint.Align.CENTER);
						}

						if (item.subLabel != null) {
							drawTwoLineText(canvas,
									item.x + alignedX,
									item.y - item.radius + textSize / 2,
									item.subLabel, item.alpha, textPaint);
						}
						
						// Lines draw at three quarters of the text size, centred, and each later
						// line sits one textSize higher. During DELETE they take the shape's alpha
						// so they fade out with it.
						if (item.showingSubLabel && item.lines.size() != 0) {
							textPaint.setTextAlign(Paint.Align.CENTER);
							textPaint.setTextSize(textSize / 2 + textSize / 4);
							float up = 0;
							float cury = item.y - item.radius + textSize / 2;
							for (String line : item.lines) {
								drawShadowedText(canvas,
										item.x + 0,
										cury - up,
										line, item.state == ButtonState.DELETE ? item.alpha : item.subAlpha, textPaint);
								up += textSize;
							}
							textPaint.setTextSize(textSize); 
						}
					}
			}
		}

		/**
		 * Two passes: a black stroked copy with a shadow, then the text colour filled on top at
		 * the same alpha.
		 */
		protected void drawShadowedText(Canvas canvas, float x, float y, String text, int alpha, Paint paint) {
			paint.setStyle(Style.FILL_AND_STROKE);
			paint.setColor(Color.BLACK);
			paint.setAlpha(alpha);
			paint.setShadowLayer(3.0f * pixelScale, 0, 0, Color.argb(alpha, 0, 0, 0));
			canvas.drawText(text, x, y, paint);
			paint.setShadowLayer(0, 0, 0, Color.BLACK);
			paint.setStyle(Style.FILL);
			paint.setColor(textColor);
			paint.setAlpha(alpha);
			canvas.drawText(text, x, y, paint);
		}

		protected void drawTwoLineText(Canvas canvas, float x, float y, String text, int alpha, Paint paint) {
			paint.setStyle(Style.FILL_AND_STROKE);
			paint.setColor(Color.BLACK);
			paint.setAlpha(alpha);
			paint.setShadowLayer(3.0f * pixelScale, 0, 0, Color.argb(alpha, 0, 0, 0));
			// The split falls at the first newline from index 1, or failing that the first space
			// from index 0. "Zoom In" draws "Zoom" at y and "In" one textSize lower. Later spaces
			// stay on the second line.
			int lineBreak = text.indexOf('\n', 1);
			if (lineBreak == -1)
				lineBreak = text.indexOf(' ', lineBreak + 1);

			if (lineBreak == -1)
			{
				canvas.drawText(text, x, y, paint);
				paint.setShadowLayer(0, 0, 0, Color.BLACK);
				paint.setStyle(Style.FILL);
				paint.setColor(textColor);
				paint.setAlpha(alpha);
				canvas.drawText(text, x, y, paint);
			}
			else {
				canvas.drawText(text, 0, lineBreak, x, y, paint);
				canvas.drawText(text, lineBreak + 1, text.length(), x, y + textSize, paint);

				paint.setShadowLayer(0, 0, 0, Color.BLACK);
				paint.setStyle(Style.FILL);
				paint.setColor(textColor);
				paint.setAlpha(alpha);
				canvas.drawText(text, 0, lineBreak, x, y, paint);
				canvas.drawText(text, lineBreak + 1, text.length(), x, y + textSize, paint);
			}
		}

		/**
		 * Starts or restarts the animation
		 */
		private void startAnimation() {
			// if animation is already running then quit
			if (scheduled.getAndSet(true)) {
				return;
			}

			// mark the animation start time
			animStart = System.currentTimeMillis();
			// Posting with zero delay runs the animator on the next looper pass.
			handler.removeCallbacks(animator);
			handler.postDelayed(animator, 0);
		}

		/**
		 * alpha covers the outline and labels, alphaLevel (0 to 1) covers the black fill, and
		 * subAlpha covers the text lines. startTime is the clock origin of the current ADD or
		 * DELETE phase.
		 */
		private class ButtonItem {
			String label = "";
			String subLabel = "";
			int color = 0;
			float x = 0;
			float y = 0;
			float radius = 10.0f;
			float thickness = 5.0f;
			float alphaLevel = 1.0f;
			int alpha = 255;
			float scale = 1.0f;
			float fade = 1.0f;
			long startTime = 0;
			boolean animating = false;
			ButtonState state = ButtonState.NONE;
			boolean deleted = false;
			int shape = shapeCircle;
			Path path = null;
			boolean showingSubLabel = false;
			int subAlpha = 0;
			ArrayList<String> lines = new ArrayList<String>();
			
			public ButtonItem(String label, String subLabel, int x, int y, float radius, int shape, int color, boolean animate) {
				init(label, subLabel, x, y, radius, shape, color, animate);
			}
			
			public ButtonItem(String label, String subLabel, int x, int y, float radius, int shape, int color, boolean animate, float fade) {
				this.fade = fade;
				init(label, subLabel, x, y, radius, shape, color, animate);
			}
			
			/**
			 * An item that is not animated shows its text lines at once at full alpha.
			 */
			private void init(String label, String subLabel, int x, int y, float radius, int shape, int color, boolean animate) {
				this.label = label;
				this.subLabel = subLabel;
				this.x = x;
				this.y = y;
				this.shape = shape;
				this.radius = radius;
				this.color = color;
				
				if (animate) {
					state = ButtonState.ADD;
					startTime = System.currentTimeMillis();
					alpha = 0;
				} else {
					state = ButtonState.NONE;
					alpha = 255;
					showingSubLabel = true;
					subAlpha = 255;
				}
				this.animating = animate;
				
				buildPath(x, y, radius, shape);
			}
			
			/**
			 * Circles have no path and are drawn with drawCircle. rewind reuses the same Path when
			 * a button moves or is resized.
			 */
			public void buildPath(int x, int y, float radius, int shape) {
				if (shape == shapeCircle)
					return;
				
				if (path == null)
					path = new Path();
				else
					path.rewind();

				if (path == null)
					return;

				if (shape == shapeTriangle) {
					// The point offsets come from radius and 60° or 30° angles. Both branches'
					// points centre on (x, y). shapeTriangle is the pointy-top hexagon that the
					// hex menus put over their pointy-top cells.
					float dx = (float) (radius * Math.sin(Math.toRadians(60)));
					float dy = (float)(radius * Math.cos(Math.toRadians(60)));
					path.moveTo(x, y + radius);
					path.lineTo(x + dx, y + dy);
					path.lineTo(x + dx, -dy + y);
					path.lineTo(x, y - radius);
					path.lineTo(-dx + x, -dy + y);
					path.lineTo(-dx + x, dy + y);
					path.close();
				} else {
					// This is a flat-top hexagon, with points at x ± radius. With radius 20, dx is
					// 10 and dy is about 17.32.
					float dx = (float)(radius * Math.sin(Math.toRadians(30)));
					float dy = (float)(radius * Math.cos(Math.toRadians(30)));
					path.moveTo(radius + x, y);
					path.lineTo(dx + x, -dy + y);
					path.lineTo(-dx + x, -dy + y);
					path.lineTo(x - radius, y);
					path.lineTo(-dx + x, dy + y);
					path.lineTo(dx + x, dy + y);
					path.close();
				}
			}
		}
	};
}
