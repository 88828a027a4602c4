/*
 * Shows play, rewind, forward and, outside compact layout, a menu button, and turns taps on them
 * into media-button key broadcasts aimed at one chosen player package. onMeasure sets the button
 * bounds that both drawFrame and handleTap test against. A play tap records in playState the state
 * the player should reach and starts a fade loop on a Handler. That loop pulses the play icon's
 * alpha, polls AudioManager, and settles the icon once the player matches or a timeout passes. The
 * player package is static, shared by all instances, and persisted under MUSIC_PACKAGE in the
 * active preferences.
 */
package com.valnozo.core.views;

import com.valnozo.core.R;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valnozo.core.applauncher.AppLauncherDialogs;
import com.valnozo.core.applist.Cell;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.hexmenu.HexMenu;
import com.valnozo.util.AppUtils;
import com.valnozo.util.SizeListener;
import com.valnozo.util.ToolColors;
import com.valnozo.util.ToolView;

import java.util.concurrent.atomic.AtomicBoolean;

public class MediaControlView extends ToolView implements SizeListener, AppLauncherDialogs.ContextActionListener, HexMenu.OnActionListener {

	private static String logTag = "MediaControlView";

	private static String defaultMusicPackage = "com.google.android.music";
  protected static String musicPackage = defaultMusicPackage;

	private static float nightColorDim = 1.0f;

	/**
	 * Delay between fade animation frames posted by fadeRunnable.
	 */
	private static long animationIntervalMs = 50;

  AudioManager audioManager = null;

  /**
   * 0 means no cap; otherwise onMeasure limits the button radius to this value.
   */
  private int maxIconRadius = 0;
  /**
   * In compact layout the menu button is neither drawn nor tappable, and each button gets a filled
   * background in highlightColor.
   */
  private boolean compactLayout = false;
  private int highlightColor = 0xFF000000;

  public void setCompactLayout(boolean compactLayout, int highlightColor) {
        this.compactLayout = compactLayout;
        this.highlightColor = highlightColor;

    }

	private boolean nightMode = false;

  Rect playButtonBounds = new Rect();
  Rect rewindButtonBounds = new Rect();
  Rect forwardButtonBounds = new Rect();
  Rect menuButtonBounds = new Rect();

  final private MediaButton playButton;
  final private MediaButton forwardButton;
  final private MediaButton rewindButton;

  final private MediaButton menuButton;



  float onePixel = 1.0f;
  float padding = 7.0f;

	private Typeface typeface = null;
	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);;

	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);;

	private float textSize = 18.0f;

	protected int currentState = 0;
	protected int lastState = 0;
	protected float buttonSpacing = 0.0f;
	protected RectF drawArea = new RectF();

	int baseColor = ToolColors.colorBlue;
	int textColor = Color.WHITE;
	int disabledColor = Color.GRAY;
	
	int secondTextColor = Color.LTGRAY;
	int unitColor = Color.WHITE;

	public boolean bigAddress = false;

	private float[] hsvBuffer = new float[3];

  public MediaControlView(Context context) {
		super(context);

		// Both fields are static, so the fallback package chosen here applies to every instance; a
		// saved MUSIC_PACKAGE preference still overrides it below.
		if (!AppUtils.isPackageInstalled(context, defaultMusicPackage)) {
			defaultMusicPackage = "com.android.music";
			musicPackage = defaultMusicPackage;
		}

    audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);

    playButton = new MediaButton(context, 50, 0);
    forwardButton = new MediaButton(context, 50, 1);
    rewindButton = new MediaButton(context, 50, 2);
    menuButton = new MediaButton(context, 50, 3);

    // The initial play state mirrors whether any audio is playing now: 0 when playing, 1
    // otherwise.
    if (audioManager != null && audioManager.isMusicActive()) {
      playButton.setState(0);
      playState = 0;
    }
    else {
      playButton.setState(1);
      playState = 1;
    }

		SharedPreferences pref = ProfileManager.getActivePrefs(this.context);

		if (pref != null)
    {
      MediaControlView.musicPackage = pref.getString("MUSIC_PACKAGE", defaultMusicPackage);
    }
	}

  public MediaControlView(Context context, int maxIconRadius) {
    this(context);
    this.maxIconRadius = maxIconRadius;
  }

  public boolean isMusicPackage(String packageName) {
    // Exact content match against the static package; a null argument throws NullPointerException.
    return packageName.contentEquals(MediaControlView.musicPackage);
  }

  public void setCurrentMusicPackage(String packageName) {
    if (!packageName.contentEquals(MediaControlView.musicPackage)) {
      // The pause goes out before musicPackage is replaced, so it reaches the player being left.
      // It is sent only if no toggle was already pending, because setMusicActive returns the
      // previous flag.
      if (audioManager != null && audioManager.isMusicActive()) {
        playState = 1;
        playButton.setState(0);

        if (!setMusicActive(true)) {
          sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);

        }
      }
      MediaControlView.musicPackage = packageName;

      SharedPreferences pref = ProfileManager.getActivePrefs(context);
      if (pref != null)
      {
        SharedPreferences.Editor editor = pref.edit();
        if(editor != null)
        {
          editor.putString("MUSIC_PACKAGE", MediaControlView.musicPackage);
          // commit writes the preference synchronously on this thread.
          editor.commit();
        }
      }
    }
  }

  @Override
  protected void drawFrame(Canvas canvas) {
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();

    drawArea.set(0, 0, width, height);

    int c = unitColor;
    // While a toggle is pending, the play icon's alpha follows the fading alpha value; e.g. 128
    // gives a half-transparent icon.
    if (musicActive) {
      c = Color.argb((int)alpha, Color.red(unitColor), Color.green(unitColor), Color.blue(unitColor));
    }

    // compactLayout doubles as the selected flag, so compact buttons get a disc filled with
    // highlightColor.
    playButton.drawButton(canvas, unitColor, c, compactLayout, highlightColor);
    forwardButton.drawButton(canvas, unitColor, unitColor, compactLayout, highlightColor);
    rewindButton.drawButton(canvas, unitColor, unitColor, compactLayout, highlightColor);

    if (!compactLayout)
      menuButton.drawButton(canvas, unitColor, unitColor, compactLayout, highlightColor);

  }

  @Override
  protected void onLongPress() {
  }

  @Override
  protected void drawStatic(Canvas canvas) {
    drawFrame(canvas);
  }

  @Override
	public void refresh() {

	}

  /**
   * Change night mode.
   * Redraw display with steady properties.
   * @param night
   */
  @Override
	public void setNightMode(boolean night) {
	    nightMode = night;

	    reset();
	}

  @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec,heightMeasureSpec);

		Resources resources = getResources();

    applyDimensions(resources);

		int nw = getMeasuredWidth();
		int nh = getMeasuredHeight();

    drawArea.set(0, 0, nw, nh);

    // nh/2 is integer division. The radius leaves a margin of 4 onePixel units, and the centre
    // shifts down by the same amount; nh 100 with onePixel 1 gives radius 46 and cy 54.
    int radius = (int) (nh/2 - 4*onePixel);

    if (maxIconRadius != 0 && radius > maxIconRadius) {
      radius = maxIconRadius;
    }

    int cy = (int) (nh/2 + 4 * onePixel);
    int cx = (int) (nw/2);

    // Compact layout centres play on cx and puts rewind and forward 2.5 radii either side with
    // half-radius gaps. With cx 200 and radius 46, rewind spans 39..131, play 154..246 and forward
    // 269..361.
    if (compactLayout) {
      playButtonBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
      rewindButtonBounds.set((int) (cx - 3.5 * radius), cy - radius, (int) (cx - 1.5 * radius), cy + radius);
      forwardButtonBounds.set((int) (cx + 1.5 * radius), cy - radius, (int) (cx + 3.5 * radius), cy + radius);
    }
    else {
      // Four slots two radii wide with 0.6-radius gaps, spanning 9.8 radii centred on cx; menu
      // bounds are set only in this layout.
      playButtonBounds.set((int) (cx - 2.3 * radius), cy - radius, (int) (cx - 0.3 * radius), cy + radius);
      rewindButtonBounds.set((int) (cx - 4.9 * radius), cy - radius, (int) (cx - 2.9 * radius), cy + radius);
      forwardButtonBounds.set((int) (cx + 0.3 * radius), cy - radius, (int) (cx + 2.3 * radius), cy + radius);
      menuButtonBounds.set((int) (cx + 2.9 * radius), cy - radius, (int) (cx + 4.9 * radius), cy + radius);
    }

    playButton.setBounds(playButtonBounds);
    forwardButton.setBounds(forwardButtonBounds);
    rewindButton.setBounds(rewindButtonBounds);
    menuButton.setBounds(menuButtonBounds);
}

	protected void applyDimensions(Resources resources)	{
    onePixel = AppUtils.identity(resources.getDimension(R.dimen.one_pixel_real));

    int toolH = getMeasuredHeight();

    // Text size scales with view height: a 100 px tall view gives 40 with bigAddress and 31.25
    // without.
    if (bigAddress) textSize = toolH/2.5f; else textSize = toolH/3.2f;

		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setStrokeWidth(2);

		if (typeface == null) {
			typeface =  Typeface.create("sans", Typeface.BOLD);
		}
		textPaint.setTypeface(typeface);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);

		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(textSize);
		textPaint.setTextScaleX(0.92f);

    buttonSpacing = 7 * onePixel;
		
		padding = 7 * onePixel;

		viewMode = 1;
	}

	protected void applyColors(Resources resources) {
		unitColor = resources.getColor(R.color.unit_color);
		textColor = resources.getColor(R.color.text_color);
    disabledColor = Color.GRAY;

		secondTextColor = resources.getColor(R.color.second_text_color);

		SharedPreferences pref = ProfileManager.getCurrentPrefs(context);
		if (pref != null)
    {
			int colorOrange = ToolColors.colorOrange;
      // A saved units colour replaces the resource colour, defaulting to orange when the key is
      // absent.
      unitColor = pref.getInt("PREF_UNITS_COLOR", colorOrange);
    }

		// Night dimming uses nightColorDim, which reset() loads from preferences before calling
		// this.
		if (nightMode) {
			unitColor = AppUtils.darkenColor(unitColor,  nightColorDim);
			textColor = AppUtils.darkenColor(textColor, nightColorDim);
			disabledColor = AppUtils.darkenColor(disabledColor, nightColorDim);
			secondTextColor = AppUtils.darkenColor(secondTextColor, nightColorDim);
		}
	}

  /**
   * Target player state for a pending toggle: 0 expects playback and 1 expects pause. The fade
   * loop compares it with AudioManager.
   */
  private int playState = 0;

	protected void handleTap(float x, float y) {
    if (playButtonBounds.contains((int)x, (int)y)) {
      if (audioManager != null) {
        int keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;

        // The key is chosen from the live player state, and playState is set to the opposite state
        // that the tap should produce.
        if (audioManager.isMusicActive()) {
          keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
          playState = 1;
          playButton.setState(0);
        } else {
          playState = 0;
          playButton.setState(1);
        }

          // setMusicActive returns the previous pending flag. A tap while a toggle is still
          // pending therefore updates playState and the icon but sends no key.
          if ( !setMusicActive(true))
            sendMediaKey(keyCode);
      }
    }
    else if (rewindButtonBounds.contains((int)x, (int)y)) {
      sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }
    else if (forwardButtonBounds.contains((int)x, (int)y)) {
      sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }
    else if (!compactLayout && menuButtonBounds.contains((int)x, (int)y)) {
      confirmToolMenu(menuButtonBounds.exactCenterX(), menuButtonBounds.exactCenterY());
    }
  }

  // sends a press and a release of the media key to the selected music package
  protected void sendMediaKey(int code)
  {
    // Down and up share one timestamp, so the press has zero duration.
    long eventtime = SystemClock.uptimeMillis();

    Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
    KeyEvent downEvent = new KeyEvent(eventtime, eventtime,
        KeyEvent.ACTION_DOWN, code, 0);
    downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);

    // setPackage restricts delivery to the selected player's receivers.
    downIntent.setPackage(musicPackage);
    context.sendOrderedBroadcast(downIntent, null);

    Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
    KeyEvent upEvent = new KeyEvent(eventtime, eventtime,
        KeyEvent.ACTION_UP, code, 0);
    upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
    upIntent.setPackage(musicPackage);
    context.sendOrderedBroadcast(upIntent, null);
  }

  private float downX = 0.0f;
  private float downY = 0.0f;
  private boolean touchDown = false;

  private Handler pressHandler = new Handler();

  /**
   * Fires after longPressTimeout; clearing touchDown stops the following ACTION_UP from also
   * counting as a tap.
   */
  private Runnable pressRunnable = new Runnable() {
		
		@Override
		public void run() {
      touchDown = false;
			onLongPress();
		}
	}; 

  private long pressStartTime = 0;

	@Override
	protected boolean handleTouch(MotionEvent event) {
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      pressHandler.removeCallbacks(pressRunnable); // Unregister previous pressRunnable handlers.
      pressHandler.postDelayed(pressRunnable, longPressTimeout); // Start listening for long press.
      downX = event.getX();
      downY = event.getY();

      touchDown = true;

      break;
    case MotionEvent.ACTION_CANCEL:
          pressHandler.removeCallbacks(pressRunnable); // Unregister previous pressRunnable handlers.
          touchDown = false;
      break;
    case MotionEvent.ACTION_UP:
          pressHandler.removeCallbacks(pressRunnable); // Unregister previous pressRunnable handlers.
          // A tap uses the ACTION_DOWN coordinates, and counts only if no long press or
          // slop-exceeding move cancelled the gesture.
          if (touchDown)
          {
          handleTap(downX, downY);
          }
          touchDown = false;

          break;

      case MotionEvent.ACTION_MOVE:
        // Moving more than scrollSlop on either axis cancels both the tap and the long press.
        if (Math.abs((double) (downX - event.getX())) > (double) scrollSlop ||
        Math.abs((double) (downY - event.getY())) > (double) scrollSlop)
        {
          pressHandler.removeCallbacks(pressRunnable); // Unregister previous pressRunnable handlers.
          touchDown = false;
        }
          break;

      }

    // Returns false for every event.
    return false;
	}

  @Override
	public void reset() {

    boolean redraw = false;

		// oldMode is compared with the stored night mode so that invalidate runs only when that
		// mode changes.
		boolean oldMode = nightMode;
		
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {

			// check night mode
			nightMode = pref.getBoolean("PREF_NIGHT_MODE", false);
			hapticEnabled = pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);

			if (nightMode != oldMode) {
				redraw = true;
			}
		}
		SharedPreferences profilePref = ProfileManager
				.getCurrentPrefs(context);
		if (profilePref != null) {
			baseColor = profilePref.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
			// Loaded before applyColors, which uses it for night dimming.
			nightColorDim = profilePref.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);

			if (nightMode)
				baseColor = AppUtils.darkenColor(baseColor, nightColorDim);

            bigAddress = profilePref.getBoolean("PREF_BIG_ADDRESS", false);

            Resources resources = getResources();
			applyColors(resources);
			applyDimensions(resources);
		}

		if (redraw) {
			invalidate();
		}
	}

  private boolean musicActive = false;
  private int pollCounter = 0;
  private int pollInterval = 3;
  private long pendingSince = 0;
  private static long pendingTimeoutMs = 10000;

  /**
   * Returns the flag as it was before, so callers can tell whether a toggle was already pending.
   * With no AudioManager nothing changes.
   */
  public boolean setMusicActive(boolean active)
  {
    boolean oldMode = musicActive;

    if (audioManager != null)
    {
      musicActive = active;

      // Only a false-to-true change restarts polling, the timeout clock and the fade.
      if (!oldMode && musicActive) {
        pollCounter = 0;
        pendingSince = SystemClock.uptimeMillis();
        startFade();
      }
    }

    return oldMode;
  }

  /**
   * fadeRate is the alpha lost per second; fadeSpeed is the alphaLevel change per second.
   */
  private int fadeRate = 128;
  private int fadeSpeed = 300;

  private float alpha = 0;
  private int alphaLevel = 0;
  private int fadeDirection = 0;


  public boolean paused = false;

  private synchronized void startFade() {
    // getAndSet ensures that only one fadeRunnable chain runs at a time.
    if (!fadeRunning.getAndSet(true)) {
      alpha = 255.0f;
      fadeDirection = 1;
      // alphaLevel starts at 1 or more so the loop keeps running after musicActive clears.
      if (alphaLevel == 0) alphaLevel = 1;
      lastFrameTime = System.currentTimeMillis();

      fadeHandler.removeCallbacks(fadeRunnable);

      fadeHandler.postDelayed(fadeRunnable, 0);
    }
  }
  private AtomicBoolean fadeRunning = new AtomicBoolean(false);

  private long lastFrameTime = 0;

  private Handler fadeHandler = new Handler();

  private Runnable fadeRunnable = new Runnable() {

    @Override
    public void run() {
      long now = System.currentTimeMillis();

      // When no toggle is pending, a rising alphaLevel is first switched to falling. On any other
      // such pass the loop stops, alphaLevel is cleared and alpha is restored to 255.
      if (!musicActive) {
          if (alphaLevel > 0 && fadeDirection > 0) {
            fadeDirection = -1;
            if (alphaLevel > 255) alphaLevel = 255;
          }
          else {
            synchronized (fadeRunning) {
              fadeHandler.removeCallbacks(this);
              fadeRunning.set(false);
              alpha = 255.0f;
              alphaLevel = 0;
            }
          }
      }

      if ( (musicActive || alphaLevel > 0) && !paused && fadeRunning.get()) {
        // e is seconds since the last frame. At 50 ms, alpha drops by 6.4 and alphaLevel moves by
        // 15, so alpha wraps from below 0 back to 255 about every 2 s.
        float e = ((float)(now - lastFrameTime))/1000.0f;

        alpha = alpha - fadeRate * e;
        if (alpha < 0) alpha = 255;

        alphaLevel = (int)(alphaLevel + e * fadeSpeed * fadeDirection);
        if (alphaLevel > 255) alphaLevel = 255;
        if (alphaLevel < 0) alphaLevel = 0;

        fadeHandler.postDelayed(this, animationIntervalMs);
      }

      // The player state is checked about every fourth frame, roughly every 200 ms at 50 ms
      // frames. The pending toggle clears once the player reaches the expected state, or after
      // pendingTimeoutMs, when the icon takes the player's real state.
      if (++pollCounter > pollInterval) {
        pollCounter = 0;

        boolean active = audioManager.isMusicActive();

        if ((playState == 0 && active)  || (playState == 1 && !active)) {
          musicActive = false;
        } else if (SystemClock.uptimeMillis() - pendingSince > pendingTimeoutMs) {
          musicActive = false;
          playState = active ? 0 : 1;
        }

        // The icon changes only after the toggle has settled or timed out.
        if (!musicActive) playButton.setState(playState);
      }

      // Redraws on every pass so drawFrame picks up the new alpha and icon state.
      invalidate();

      lastFrameTime = now;
    }
  };

  /**
   * Logs artist and track from player metadata broadcasts. One action uses its own prefixed extra
   * names; every other action uses the plain artist and track keys.
   */
  private BroadcastReceiver metadataReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      Log.v("tag ", action + " / " + intent.getStringExtra("command"));

      String artist;
      String track;

      if (action.equals("com.amazon.mp3.metachanged")) {
        artist = intent.getStringExtra("com.amazon.mp3.artist");
        track = intent.getStringExtra("com.amazon.mp3.track");
      } else {
        artist = intent.getStringExtra("artist");
        track = intent.getStringExtra("track");
      }

      Log.v("tag", artist+":"+intent.getStringExtra("album")+":"+track);
    }

  };

  @Override
  public void onItemChosen(Cell item) {

  }

    @Override
    public boolean onAction(HexMenu menu, int action, int actionId, int iconKey) {
        return false;
    }

    @Override
    public void setBorderWidth(float width) {
    }
}
