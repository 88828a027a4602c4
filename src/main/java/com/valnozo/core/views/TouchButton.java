/*
 * Draws up to ten circular or hexagonal touch buttons, each with a title, a text and optional
 * extra text lines, on one overlay view, and fades them in and out. Callers use the single shared
 * TouchButton instance, which maps a caller slot number to an index in the TouchView button list.
 * createView must run first: until a view exists, the add calls return false and the move, text
 * and destroy calls do nothing. Deleted buttons stay in the list, flagged, and are reused later,
 * so stored indexes stay valid. A Handler runnable steps ADD and DELETE fades every 50 ms,
 * redraws, and hides the view once no live button remains; onDraw and all mutators lock the same
 * list.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.widget.TouchMulticontrol;
import com.valnozo.lib.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class TouchButton {
	private static String TAG = "TouchButton";
	// The singleton
	private static TouchButton buttonObject = null;

	/**
	 * Creates the instance on first use; the method is synchronized so concurrent first calls
	 * still yield one object.
	 */
	public synchronized static TouchButton get() {
		if (buttonObject == null) {
			buttonObject = new TouchButton();
		}
		return buttonObject;
	}

	/**
	 * Upper bound for caller slot numbers, matching the ten entries of the slot table.
	 */
	private static final int BUTTONS_MAX = 10;
	/**
	 * Shape codes stored per button; any code other than TYPE_CIRCLE or TYPE_HEX_VERTICAL is built
	 * as the horizontal hexagon by processType.
	 */
	public static int TYPE_CIRCLE = 0;
	public static int TYPE_HEX_VERTICAL = 1;
	public static int TYPE_HEX_HORIZONTAL = 2;

	/**
	 * NONE means steady, ADD means fading in, DELETE means fading out before the entry is flagged
	 * deleted.
	 */
	public enum AnimationType {
		NONE, ADD, DELETE
	};

	private String title = "";
	private String text = "";
	/**
	 * Set by the TouchView constructor to 5 one-pixel units; it is the horizontal gap on each side
	 * of the button centre between the right-aligned title and the left-aligned text.
	 */
	private static float textXoff = 0;
	private float textBottomOff = 0;
	private Context mContext = null;
	private TouchView view = null;
	/**
	 * Slot table: buttons[n] holds the TouchView list index for caller slot n, or -1 when nothing
	 * was ever added. Destroying a button sets the slot back to -1.
	 */
	private int[] buttons = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	final Path pathFrame = new Path();

	private TouchButton() {
		super();
	}

	public boolean addTouchButton(int number, MotionEvent event, float r, String ttl, String txt, int type, int clrFrame, boolean animated) {
		// Uses the event's first pointer position, truncated to whole pixels.
		return addTouchButton(number, (int)event.getX(), (int)event.getY(), r, ttl, txt, type, clrFrame, animated);
	}

	public boolean addTouchButton(int number, int x, int y, float r, String ttl, String txt, int type, int clrFrame, boolean animated) {
		// When a slot is refilled, its old button only begins fading out, so it is not yet
		// reusable; the new button takes another deleted entry or is appended, and both show
		// briefly together.
		if (number >= BUTTONS_MAX) return false;
		if (view != null) {
			if (buttons[number] != -1) {
				view.deleteButton(buttons[number]);
			}
			buttons[number] = view.addButton(ttl, txt, x, y, r, type, calcFrameColor(clrFrame), animated);
			return true;
		}
		return false;
	}

	/**
	 * Same as the overload above, except alpha becomes the button's underlay opacity; below 0.99 a
	 * black filled shape is drawn under the frame.
	 */
	public boolean addTouchButton(int number, int x, int y, float r, String ttl, String txt, int type, int clrFrame, boolean animated, float alpha) {
		if (number >= BUTTONS_MAX) return false;
		if (view != null) {
			if (buttons[number] != -1) {
				view.deleteButton(buttons[number]);
			}
			buttons[number] = view.addButton(ttl, txt, x, y, r, type, calcFrameColor(clrFrame), animated, alpha);
			return true;
		}
		return false;
	}

	public void moveButton(int number, int x, int y) {
		// Keeps the current radius; an empty slot or missing view makes this a no-op.
		if (number >= BUTTONS_MAX) return;
		if (view != null && buttons[number] != -1) {
			view.moveButton(buttons[number], x, y);
		}
	}

	public void moveButton(int number, int x, int y, int radius) {
		if (number >= BUTTONS_MAX) return;
		if (view != null && buttons[number] != -1) {
			view.moveButton(buttons[number], x, y, radius);
		}
	}

	public void destroyTouchButton(int number) {
		// Starts the fade-out and frees the slot at once, so later calls for this number are
		// ignored until it is added again.
		if (number >= BUTTONS_MAX) return;
		if (view != null && buttons[number] != -1) {
			view.deleteButton(buttons[number]);
			buttons[number] = -1;
		}
	}

	public void processMotionEvent(MotionEvent event) {
	}

	public void addTextLine(int number, TouchMulticontrol.Icon ic, String text) {
		// Stored lines appear only once the button's textesVisible flag is set, either immediately
		// or in the second ADD phase.
		if (number >= BUTTONS_MAX) return;
		if (view != null && buttons[number] != -1) {
			view.addTextLine(buttons[number], ic, text);
		}
	}

	public void resetTextes(int number) {
		if (number >= BUTTONS_MAX) return;
		if (view != null && buttons[number] != -1) {
			view.resetTextes(buttons[number]);
		}
	}

	/**
	 * Must called when control widget created.
	 * 
	 * @param context
	 * @return View to attach to parent layout
	 */
	public synchronized View createView(Context context) {
		// Calling this again replaces the view and clears the slot indexes stored for the old view.
		Arrays.fill(buttons, -1);
		view = new TouchView(context);
		mContext = context;
		if (view != null) {
			// Starts hidden; addButton makes the view visible and the animation hides it again
			// when no button is left.
			view.setVisibility(View.INVISIBLE);
		}
		return (View) view;
	}

	public void onUpdatePreferences() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Keeps hue and value and returns an opaque colour, because colorToHSV drops alpha; for
	 * example, pure red with saturation 1 becomes a pale red with saturation 0.5.
	 */
	private int calcFrameColor(int colorBase) {
		float[] hsv = {0.0F, 0.0F, 0.0F};
		Color.colorToHSV(colorBase, hsv);
		// halve the saturation
		hsv[1] *= 0.5F;
		return Color.HSVToColor(hsv);
	}

	//***************************************************************************
	// Touch buttons view
	private class TouchView extends View {

		Context mContext = null;
		/**
		 * Size of one device pixel in drawing units; all stroke widths, offsets and the text size
		 * scale from it.
		 */
		private float onePix = 1.0F;
		private float textSize = 18.0F;
		Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		/**
		 * The list indexes are what the slot table stores, so entries are never removed, only
		 * flagged deleted and reused.
		 */
		private ArrayList<TchButton> buttons = new ArrayList<TchButton>();

		//***************************************************************************
		// animation
		private AtomicBoolean animationRuns = new AtomicBoolean(false);
		private long tmBeginAnimation = 0;
		/**
		 * Length of each fade phase in milliseconds.
		 */
		private float fadingTime = 500;
		private long animPeriod = 50; // every 50 ms
		public boolean onPause = true;
		private int clrText;
		private Handler mAnimationHandler = new Handler();
		private Runnable doAnimation = new Runnable() {
			@Override
			public void run() {
				boolean stop = true;
				// Counts buttons not yet deleted, decremented when a fade-out finishes during this
				// tick.
				int num = 0;
				long time = System.currentTimeMillis();
				synchronized (buttons) {
					for (TchButton btn : buttons) {
						if (!btn.deleted) {
							num++;
						}
						if (btn.animated) {
							stop = false;
							long dt = time - btn.beginAnimationTime;
							// t runs from 1 down to 0 over a phase; for example, 200 ms in, t =
							// 0.6, so a DELETE fade gets alphaInt 153 and an ADD fade gets 102.
							float t = 1.0F - (float)dt / (float) fadingTime;
							if (btn.aType == AnimationType.DELETE) {
								if (dt >= fadingTime || t <= 0.0F) {
									btn.deleted = true;
									btn.beginAnimationTime = 0;
									num--;
									btn.aType = AnimationType.NONE;
									btn.animated = false;
								} else {
									btn.alphaInt = (int)(t * 255);
									btn.alpha = t;
								}
							} else if (btn.aType == AnimationType.ADD) {
								// ADD has up to two phases: first the frame and titles fade in; if
								// text lines exist, the clock restarts and they fade in over a
								// further 500 ms.
								if (dt >= fadingTime || t <= 0.0F) {
									// if btn has textes - animate them
									if (btn.textes.size() == 0 || btn.textesVisible) {
										btn.aType = AnimationType.NONE;
										btn.beginAnimationTime = 0;
										btn.animated = false;
									} else {
										btn.textesVisible = true;
										btn.beginAnimationTime = time;
									}
								} else {
									if (!btn.textesVisible) {
										btn.alphaInt = (int)((1.0F - t) * 255);
									} else {
										btn.textesAlpha = (int)((1.0F - t) * 255);
									}
									btn.alpha = 1.0F - t;
								}
							}
						}
					}
				}
				// Stops rescheduling once no button is animated; otherwise the runnable posts
				// itself again.
				if (stop) {
					synchronized (animationRuns) {
						mAnimationHandler.removeCallbacks(this);
						animationRuns.set(false);
					}
				} else {
					// schedule next update
					mAnimationHandler.postDelayed(this, animPeriod);
				}

				invalidate();

				// Hides the whole overlay when every entry is deleted or the list is empty.
				if (num <= 0) {
					setVisibility(View.INVISIBLE);
				}
			}
		};

		public TouchView(Context context) {
			super(context);

			mContext = context;

			Resources r = this.getResources();

			// Text size becomes 18 one-pixel units; textXoff is written here even though it is a
			// static field.
			onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
			textXoff = 5 * onePix;
			textSize = 18 * onePix;

			Typeface mFace;
			mFace = Typeface.create("sans", Typeface.NORMAL);
			clrText = r.getColor(R.color.text_color);

			textPaint.setTypeface(mFace);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTextSize(textSize);
			textPaint.setColor(clrText);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextScaleX(0.85F);
			// Stroke width only matters in the FILL_AND_STROKE pass that draws the black outline
			// behind text.
			textPaint.setStrokeWidth(onePix * 5);

			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(onePix * 6);
		}

		/**
		 * Returns the list index of the button: the first deleted entry is reset and reused,
		 * otherwise a new entry is appended; for example, with [live, deleted, live] it returns 1.
		 */
		public int addButton(String ttl, String txt, int x, int y, float radius, int type, int clrFrame, boolean animated) {
			setVisibility(View.VISIBLE);
			int num = 0;
			boolean found = false;
			synchronized (buttons) {
				for (TchButton btn : buttons) {
					if (btn.deleted) {
						found = true;
						btn.title = ttl;
						btn.text = txt;
						btn.clrFrame = clrFrame;
						btn.x = x;
						btn.y = y;
						btn.radius = radius;
						btn.alpha = 1.0F;
						btn.trgAlpha = 1.0F;
						btn.animated = animated;
						btn.buttonAlpha = 1.0F;
						if (animated) {
							btn.alphaInt = 0;
							btn.aType = AnimationType.ADD;
							btn.beginAnimationTime = System.currentTimeMillis();
						} else {
							btn.alphaInt = 255;
							btn.aType = AnimationType.NONE;
							btn.beginAnimationTime = 0;
						}
						// Animated buttons keep their text lines hidden until the second ADD
						// phase.
						btn.textesVisible = !animated;
						btn.textesAlpha = animated ? 0 : 255;
						btn.deleted = false;
						// A reused entry still holds its previous text lines, so they are cleared
						// here.
						btn.textes.clear();
						btn.type = type;
						btn.processType(x, y, radius, type);			
						break;
					} 
					num++;
				}
				if (!found) {
					buttons.add(new TchButton(ttl, txt, x, y, radius, type, clrFrame, animated));
					num = buttons.size() - 1;
				}
			}

			if (animated) {
				beginAnimation();
			}
			invalidate();

			return num;
		}

		/**
		 * Same as the overload above, but stores the given underlay opacity instead of 1.
		 */
		public int addButton(String ttl, String txt, int x, int y, float radius, int type, int clrFrame, boolean animated, float alpha) {
			setVisibility(View.VISIBLE);
			int num = 0;
			boolean found = false;
			synchronized (buttons) {
				for (TchButton btn : buttons) {
					if (btn.deleted) {
						found = true;
						btn.title = ttl;
						btn.text = txt;
						btn.clrFrame = clrFrame;
						btn.x = x;
						btn.y = y;
						btn.radius = radius;
						btn.alpha = 1.0F;
						btn.trgAlpha = 1.0F;
						btn.animated = animated;
						btn.buttonAlpha = alpha;
						if (animated) {
							btn.alphaInt = 0;
							btn.aType = AnimationType.ADD;
							btn.beginAnimationTime = System.currentTimeMillis();
						} else {
							btn.alphaInt = 255;
							btn.aType = AnimationType.NONE;
							btn.beginAnimationTime = 0;
						}
						btn.textesVisible = !animated;
						btn.textesAlpha = animated ? 0 : 255;
						btn.deleted = false;
						btn.textes.clear();
						btn.type = type;
						btn.processType(x, y, radius, type);			
						break;
					} 
					num++;
				}
				if (!found) {
					buttons.add(new TchButton(ttl, txt, x, y, radius, type, clrFrame, animated, alpha));
					num = buttons.size() - 1;
				}
			}

			if (animated) {
				beginAnimation();
			}
			invalidate();

			return num;
		}

		public void deleteButton(int number) {
			synchronized (buttons) {
				if (buttons.size() > number) {
					TchButton btn = buttons.get(number);
					if (btn != null && !btn.deleted) {
						btn.trgAlpha = 0.0F;
						long time = System.currentTimeMillis();
						// A fresh start, or a repeated delete while already fading out, restarts
						// the 500 ms fade-out from full opacity.
						if (!btn.animated || btn.aType == AnimationType.DELETE) {
							btn.beginAnimationTime = time;
						} else {
							// During an ADD fade the start time is shifted so the fade-out begins
							// at the current opacity: 200 ms into ADD (alpha 0.4) it becomes now −
							// 300, giving DELETE t = 0.4.
							btn.beginAnimationTime = time - ((long)fadingTime - (time - btn.beginAnimationTime));
						}
						btn.aType = AnimationType.DELETE;
						btn.animated = true;
						beginAnimation();
					}
				}
			}
		}

		/**
		 * Rebuilds the hex path for the new centre; the radius is unchanged.
		 */
		public void moveButton(int number, int x, int y) {
			synchronized (buttons) {
				if (buttons.size() > number) {
					TchButton btn = buttons.get(number);
					if (btn != null && !btn.deleted) {
						btn.x = x;
						btn.y = y;
						btn.processType(x, y, btn.radius, btn.type);
					}
				}
			}
		}

		public void moveButton(int number, int x, int y, int radius) {
			synchronized (buttons) {
				if (buttons.size() > number) {
					TchButton btn = buttons.get(number);
					if (btn != null && !btn.deleted) {
						btn.x = x;
						btn.y = y;
						btn.radius = radius;
						btn.processType(x, y, btn.radius, btn.type);
					}
				}
			}
		}

		public void addTextLine(int number, TouchMulticontrol.Icon ic, String text) {
			synchronized (buttons) {
				if (buttons.size() > number) {
					TchButton btn = buttons.get(number);
					if (btn != null && !btn.deleted) {
						btn.textes.add(text);
					}
				}
			}
		}

		public void resetTextes(int number) {
			synchronized (buttons) {
				if (buttons.size() > number) {
					TchButton btn = buttons.get(number);
					if (btn != null && !btn.deleted) {
						btn.textes.clear();
					}
				}
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			synchronized (buttons) {
				for (TchButton btn : buttons) {
					// draw only undeleted items
					if (!btn.deleted) {
						// first draw underlay
						if (btn.buttonAlpha < 0.99F) {
						    framePaint.setColor(Color.BLACK);
							// Underlay opacity is the button's underlay alpha times its fade
							// alpha; for example, 0.5 at full fade gives 127.
							framePaint.setAlpha((int) (btn.buttonAlpha * btn.alpha * 255));
							framePaint.setStyle(Paint.Style.FILL);
							if (btn.type == TYPE_CIRCLE) {
								canvas.drawCircle(btn.x, btn.y, btn.radius, framePaint);							
							} else if (btn.hexPath != null) {							
								canvas.drawPath(btn.hexPath, framePaint);
							}
							framePaint.setStyle(Paint.Style.STROKE);
						}
					    framePaint.setColor(btn.clrFrame);
						framePaint.setAlpha(btn.alphaInt);
	
						if (btn.type == TYPE_CIRCLE) {
							canvas.drawCircle(btn.x, btn.y, btn.radius, framePaint);							
						} else if (btn.hexPath != null) {							
							canvas.drawPath(btn.hexPath, framePaint);
						}
						float xOff = textXoff;
						// With a title, title and text sit on either side of the centre; without
						// one, the text is centred; both use a baseline half a text size below the
						// top of the shape.
						if (btn.title != null) {
							textPaint.setTextAlign(Paint.Align.RIGHT);
							drawTextLine(canvas, btn.x - textXoff, btn.y - btn.radius + textSize / 2.0F, btn.title, btn.alphaInt, textPaint);
							textPaint.setTextAlign(Paint.Align.LEFT);
						} else {
							textPaint.setTextAlign(Paint.Align.CENTER);
							xOff = 0;
						}
						if (btn.text != null) {
							drawTextLine(canvas, btn.x + xOff, btn.y - btn.radius + textSize / 2.0F, btn.text, btn.alphaInt, textPaint);
						}
						if (btn.textesVisible && btn.textes.size() != 0) {
							textPaint.setTextAlign(Paint.Align.CENTER);
							// Text lines use three quarters of the text size and stack upward from
							// the same baseline, one full text size apart.
							textPaint.setTextSize(textSize / 2.0F + textSize / 4.0F);
							xOff = 0;
							float yOff = 0;
							float y = btn.y - btn.radius + textSize / 2.0F;
							for (String str : btn.textes) {
								// While deleting, text lines follow the frame opacity, so they
								// fade out together.
								drawSimpleTextLine(canvas, btn.x + xOff, y - yOff, str, btn.aType == AnimationType.DELETE ? btn.alphaInt : btn.textesAlpha, textPaint);
								yOff += textSize;
							}
							// Restores the size for the next button's title and text.
							textPaint.setTextSize(textSize);
						}
					}
				}
			}
		}
		
		/**
		 * Draws twice: a black fill-and-stroke pass with a shadow forms the outline, then the text
		 * colour is filled on top with the shadow cleared.
		 */
		protected void drawSimpleTextLine(Canvas c, float x, float y, String txt, int alpha, Paint p) {
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			p.setColor(Color.BLACK);
			p.setAlpha(alpha);
			p.setShadowLayer(3 * onePix, 0, 0, Color.argb(alpha, 0, 0, 0));
			c.drawText(txt, x, y, p);
			p.setShadowLayer(0, 0, 0, Color.BLACK);
			p.setStyle(Paint.Style.FILL);
			p.setColor(clrText);
			p.setAlpha(alpha);
			c.drawText(txt, x, y, p);
		}

		protected void drawTextLine(Canvas c, float x, float y, String txt, int alpha, Paint p) {
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			p.setColor(Color.BLACK);
			p.setAlpha(alpha);
			p.setShadowLayer(3 * onePix, 0, 0, Color.argb(alpha, 0, 0, 0));
			// Splits at the first newline from index 1 onward, else at the first space from index
			// 0; for example, "Ok Go" draws "Ok" and then "Go" one text size lower, dropping the
			// split character.
			int pos = txt.indexOf('\n', 1);
			if (pos == -1) {
				pos = txt.indexOf(' ', ++pos);
			}
			if (pos == -1) {
				c.drawText(txt, x, y, p);
				p.setShadowLayer(0, 0, 0, Color.BLACK);
				p.setStyle(Paint.Style.FILL);
				p.setColor(clrText);
				p.setAlpha(alpha);
				c.drawText(txt, x, y, p);
			} else {
				c.drawText(txt, 0, pos, x, y, p);
				c.drawText(txt, pos + 1, txt.length(), x, y + textSize, p);
				p.setShadowLayer(0, 0, 0, Color.BLACK);
				p.setStyle(Paint.Style.FILL);
				p.setColor(clrText);
				p.setAlpha(alpha);
				c.drawText(txt, 0, pos, x, y, p);
				c.drawText(txt, pos + 1, txt.length(), x, y + textSize, p);				
			}
		}

		private void beginAnimation() {
			// schedule the first update
			if (!animationRuns.getAndSet(true)) {
				tmBeginAnimation = System.currentTimeMillis();
				mAnimationHandler.removeCallbacks(doAnimation);
				mAnimationHandler.postDelayed(doAnimation, 0);
			}
		}

		/**
		 * Per-entry drawing and fade state; every field is reset when addButton reuses a deleted
		 * entry.
		 */
		private class TchButton {
			String title = "";
			String text = "";
			int clrFrame = 0;
			float x = 0;
			float y = 0;
			float radius = 10;
			float frameWidth = 5;
			float alpha = 1.0F;
			/**
			 * Opacity 0–255 used for the frame, the title and the text.
			 */
			int alphaInt = 255;
			float trgAlpha = 1.0F;
			/**
			 * Opacity of the black underlay; 1 or more means no underlay is drawn.
			 */
			float buttonAlpha = 1.0F;
			long beginAnimationTime = 0;
			boolean animated = false;
			AnimationType aType = AnimationType.NONE;
			/**
			 * Set only when a DELETE fade finishes; flagged entries are skipped by drawing and the
			 * mutators and reused by addButton.
			 */
			boolean deleted = false;
			int type = TYPE_CIRCLE;
			Path hexPath = null;
			boolean textesVisible = false;
			int textesAlpha = 0;
			ArrayList<String> textes = new ArrayList<String>();
			
			public TchButton(String t, String text, int x, int y, float r, int type, int clr, boolean anim) {
				super();
				init(t, text, x, y, r, type, clr, anim);
			}
			
			public TchButton(String t, String text, int x, int y, float r, int type, int clr, boolean anim, float alpha) {
				super();
				buttonAlpha = alpha;
				init(t, text, x, y, r, type, clr, anim);
			}

			private void init(String t, String text, int x, int y, float r, int type, int clr, boolean anim) {
				this.title = t;
				this.text = text;
				this.x = x;
				this.y = y;
				this.type = type;
				radius = r;
				clrFrame = clr;
				if (anim) {
					aType = AnimationType.ADD;
					beginAnimationTime = System.currentTimeMillis();
					alphaInt = 0;
				} else {
					aType = AnimationType.NONE;
					alphaInt = 255;
					// Non-animated buttons show their text lines at full opacity from the start.
					textesVisible = true;
					textesAlpha = 255;
				}

				animated = anim;
				processType(x, y, r, type);
			}
			
			/**
			 * Circles are drawn straight from x, y and radius, so only hex types need a path. The
			 * path is rebuilt from the given values. moveButton calls this after changing x, y and
			 * radius.
			 */
			public void processType(int x, int y, float r, int type) {
				// check type
				if (type == TYPE_CIRCLE) {
					return;
				}
				
				if (hexPath == null) {
					hexPath = new Path();
				} else {
					hexPath.rewind();
				}
				if (hexPath != null) {
					if (type == TYPE_HEX_VERTICAL) {
						// Pointy-top hexagon: vertices at y ± r on the centre line and at x ±
						// r·sin 60°, y ± r/2; for r = 100 the side vertices sit about 86.6 right
						// or left and 50 up or down.
						float radX = (float)(r * Math.sin(Math.toRadians(60)));
						float radY = (float)(r * Math.cos(Math.toRadians(60)));
						hexPath.moveTo(x, y + r);
						hexPath.lineTo(x + radX, y + radY);
						hexPath.lineTo(x + radX, -radY + y);
						hexPath.lineTo(x, y - r);
						hexPath.lineTo(-radX + x, -radY + y);
						hexPath.lineTo(-radX + x, y + radY);
						hexPath.close();

					} else { // HORIZONTAL
						// Flat-top hexagon whose vertices lie on a circle of radius r centred on
						// (x, y).
						float radX = (float)(r * Math.sin(Math.toRadians(30)));
						// For r = 100, radX is 50 and radY is about 86.6, so the top and bottom
						// edges run from x − 50 to x + 50.
						float radY = (float)(r * Math.cos(Math.toRadians(30)));
						hexPath.moveTo(r + x, y);
						hexPath.lineTo(radX + x, -radY + y);
						hexPath.lineTo(-radX + x, -radY + y);
						hexPath.lineTo(x - r, y);
						hexPath.lineTo(-radX + x, radY + y);
						hexPath.lineTo(radX + x, radY + y);
						hexPath.close();
					}
				}
			}
		}
	}

}
