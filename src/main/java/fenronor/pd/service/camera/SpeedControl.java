/*
 * Turns camera-database lookups into driver feedback: a CamerasDataBase loaded from the given
 * camera file answers distance and alert queries, and checkAlert reacts to an active alert with a
 * speed-limit image toast, an alert sound and a log line sent to the server. checkAlert suppresses
 * repeats for the same camera for 60 seconds, and the toast has its own 4-second throttle, so the
 * sound can play while the toast is skipped. The media player and its playing flag are static, so
 * every instance shares one sound at a time. Times come from SystemClock.elapsedRealtime, which
 * keeps counting through device sleep.
 */
package fenronor.pd.service.camera;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class SpeedControl {

	/**
	 * Bit flags meant to be combined with |, such as AUDIO_ALERT_FLAG | VISUAL_ALERT_FLAG = 0x09;
	 * here they are only stored and returned through getAlerts and setAlerts.
	 */
	public static final int NO_ALERTS 			= 0x00;
	public static final int AUDIO_ALERT_FLAG 	= 0x01;
	public static final int TTS_ALERT_FLAG 		= 0x02;
	public static final int VIBRATION_ALERT_FLAG= 0x04;
	public static final int VISUAL_ALERT_FLAG 	= 0x08;

	private int alerts = NO_ALERTS;	
	private long lastToastTime = 0;
	/**
	 * Holds -1 when no camera has alerted recently; otherwise it holds the database index of the
	 * camera last announced.
	 */
	private int lastAlertId = -1;
	private long lastAlertTime = 0;
	private Context context;
	private CamerasDataBase cameraDataBase;
    /**
     * Its text is appended to the sound resource name in audioAlert(Context), so setCameraName
     * decides which sound that overload plays.
     */
    private String cameraName = decryptString(-encodedData[3], 245, encodedData[8]);
	
	public SpeedControl(Context context, String camerasFileName)
	{
		this.context = context;
		// The database is created once per instance from the file name and is only reloaded when
		// update is called.
		cameraDataBase = new CamerasDataBase(this.context, camerasFileName);
		if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0)
			Log.i(decryptString(seed-3, 279,  encodedData[16]), decryptString(encodedData[133], 98,  encodedData[189])+camerasFileName);
	}
    public void setCameraName(String cName){
        this.cameraName =cName;
    }
	public void update() {
		cameraDataBase.update();
	}

	public int getAlerts(){
		return alerts;
	}
	
	public void setAlerts(int Alerts)
	{
		alerts = Alerts;
	}
	
	public boolean checkIfCameraNear(double lat, double lon, double distance)
	{
		return cameraDataBase.checkCamerasDistance(lat, lon, distance);
	}
	
	/**
	 * Queries the database with the position, direction and controlSpeed flag, then fires feedback
	 * only for a camera that differs from the last one announced. The context argument, not the
	 * stored field, is used for the toast and sound.
	 */
	public boolean checkAlert(Context context, double lat, double lon, int dirType, int direction, boolean controlSpeed)
	{
		CamerasDataBase.Alert alert = cameraDataBase.checkCamerasForAlert(lat, lon, dirType, direction, controlSpeed);
		// Forgets the last camera after 60 seconds: if camera 7 alerted at 0 s, it stays silent at
		// 30 s, but at 61 s 60,000 ms + 0 is below now, the id resets to -1, and camera 7 alerts
		// again.
		if( lastAlertTime + 60 * 1000 < SystemClock.elapsedRealtime() )
			lastAlertId = -1;
		if (alert.active) 
		{
			if( alert.cameraIndex != lastAlertId )
			{
				showSpeedToast(context, 200, alert.speedLimit);
				audioAlert(context);
				lastAlertId = alert.cameraIndex;
				lastAlertTime = SystemClock.elapsedRealtime();

                // Sends longitude, latitude and direction type, each prefixed by a decoded label,
                // once for each new alert.
                MobilityService.SendLogToServer(decryptString(encodedData[133],encodedData[20],encodedData[18]) + lon +
						decryptString(encodedData[0], seed | 193,encodedData[33] ) + lat+
						decryptString(encodedData[0] ,encodedData[0] -1,encodedData[67] ) + dirType);
			}
		}
		// The result mirrors alert.active even when repeat suppression kept the toast and sound
		// from firing.
		if( alert.active )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	private void showSpeedToast(Context context, int duration, double speedLimit)
    {
		// At most one toast per 4 seconds: after a toast at 10,000 ms, a call at 13,500 ms returns
		// early and one at 14,001 ms shows.
		if(lastToastTime + 4000 > SystemClock.elapsedRealtime())
    		return;

		lastToastTime = SystemClock.elapsedRealtime();

        Toast toast = new Toast(context);
        LinearLayout Toastview = new LinearLayout(context);
        Toastview.setOrientation(LinearLayout.VERTICAL);

        ImageView imageview = new ImageView(context);
			
		// Limits of 50 to 110 in steps of 10 each select their own drawable, looked up by name in
		// the app's package through MobilityService.getResourseIdByName; any other value,
		// including 0, falls to the final branch.
		if(speedLimit == 50) {
			imageview.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),  decryptString(encodedData [ 9 ], 256, encodedData [ 45 ]),  decryptString(encodedData [ 48 ], 148 , - encodedData [ 17 ])));
		}
		else if(speedLimit == 60){
			imageview.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),  decryptString(encodedData [ 9 ], 256, encodedData [ 45 ]),  decryptString(encodedData [ 48 ], seed | 67 , - encodedData [ 17 ])));
		}
		else if(speedLimit == 70){
			imageview.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),  decryptString(encodedData [ 9 ], 256, encodedData [ 45 ]),  decryptString(encodedData [ 48 ], 173 , - encodedData [ 17 ])));
		}
		else if(speedLimit == 80){
			byte get_egd = encodedData [ 48 ];
			imageview.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),
					decryptString(encodedData [ 9 ], 256, encodedData [ 45 ]),  decryptString(get_egd ,  get_egd |0xD1,-encodedData [ 17 ]  )));
		}
		else if(speedLimit == 90){
			imageview.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),  decryptString(encodedData [ 9 ], 256, encodedData [ 45 ]),  decryptString(encodedData [ 48 ], 240 , - encodedData [ 17 ])));
		}
		else if(speedLimit == 100){
			imageview.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),  decryptString(encodedData [ 9 ], 256, encodedData [ 45 ]),  decryptString(encodedData [ 48 ], - encodedData [ 293 ] , - encodedData [ 202 ])));
		}
		else if(speedLimit == 110){
			imageview.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),  decryptString(encodedData [ 9 ], 256, encodedData [ 45 ]),  decryptString(encodedData [ 48 ], - encodedData [ 65 ] , - encodedData [ 202 ])));
		}
		else{
			imageview.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),  decryptString(encodedData [ 9 ], 256, encodedData [ 45 ]),  decryptString(encodedData [8] , seed | 134 , -encodedData [ 32 ])));
		}
		// The animation is also resolved by resource name and attached to the image before the
		// toast is shown.
		imageview.setAnimation(AnimationUtils.loadAnimation(context, MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),  decryptString(encodedData [ 291 ], - encodedData [ 225 ] ,  encodedData [ 44 ]), decryptString((seed & 0x54) , 263, encodedData [ 8 ]))));
		Toastview.addView(imageview);
        toast.setView(Toastview);
        // A duration of 1 equals Toast.LENGTH_LONG; the custom layout replaces the default toast
        // text view.
        toast.setDuration(1);
        toast.show();
    }

    public void audioAlert(Context context) {
        // A new sound starts only when no player exists or the last one is no longer playing, so
        // an alert that arrives during playback is dropped rather than queued.
        if (null == mediaPlayer || !playing) {

            try {
                // MediaPlayer.create returns null when the resource cannot be prepared, which this
                // guard handles, and any exception is swallowed so a failed sound never breaks the
                // alert path.
                mediaPlayer = MediaPlayer.create(context,
                        MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),
                                decryptString(encodedData [ 67 ],33 + 225, encodedData [ 20 ]),
                                decryptString( encodedData[ 8 ], 265, encodedData [ 20 ])+this.cameraName));
                if (mediaPlayer != null) {
                    mediaPlayer.setScreenOnWhilePlaying(true);
                    playing = true;


                    mediaPlayer
                            .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // Clearing the flag before release lets the next call build a
                                    // fresh player; the static field still points at the released
                                    // player, so the gate above relies on playing, not on null.
                                    playing = false;
                                    mediaPlayer.release();
                                }

                            });
                    mediaPlayer.start();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Works like the other overload except that the sound-name suffix comes from the argument
     * instead of cameraName.
     */
    public void audioAlert(Context context,String camera) {
        if (null == mediaPlayer || !playing) {

            try {
                mediaPlayer = MediaPlayer.create(context,
                        MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),
                                decryptString(encodedData [ 67 ],33 + 225, encodedData [ 20 ]),
                                decryptString( encodedData[ 8 ], 265, encodedData [ 20 ])+camera ));
                if (mediaPlayer != null) {
                    mediaPlayer.setScreenOnWhilePlaying(true);
                    playing = true;


                    mediaPlayer
                            .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    playing = false;
                                    mediaPlayer.release();
                                }

                            });
                    mediaPlayer.start();
                }
            } catch (Exception e) {
            }

        }
    }
	/**
	 * Acts only while a sound plays; release ends playback and frees the player, and clearing
	 * playing means a later completion or stop will not release it twice.
	 */
	public void audioAlertStop(Context context) {
		if (null != mediaPlayer && playing) {
				playing = false;

				mediaPlayer.release();

		}
	}

	private void vibrate2( Context context,long milliseconds) {
		byte get_egd = encodedData [ 20 ];
		// Looks up the vibrator service by its decoded name and vibrates for the given number of
		// milliseconds.
		Vibrator v = (Vibrator) context.getSystemService(decryptString(get_egd, get_egd | 0x44, encodedData [ 45 ]));
        v.vibrate(milliseconds);
	}

	/**
	 * Static, so the one-sound-at-a-time rule spans every SpeedControl instance in the process.
	 */
	private static MediaPlayer mediaPlayer = null;
	private static boolean playing = false;


    private void reset(){

    }
    private static final byte[] encodedData = {  59,  120,  7,  -14,  -50,  8,  -11,  -13,  3,  18,  7,  -4,  -35,  -17,  3,  -18,  12,  -23,  11,  -1,  0,  -8,  -6,  -9,  -10,  12,  -27,  -19,  12,  -27,  17,  -6,  -15,  2,  -22,  -40,  -4,  44,  -2,  -2,  -21,  8,  -23,  -4,  1,  5,  -25,  -2,  6,  -5,  -4,  -4,  -3,  -17,  3,  -18,  12,  -3,  38,  -1,  -5,  -77,  63,  -1,  -5,  -52,  33,  4,  -4,  1,  5,  -25,  -2,  6,  -5,  -4,  -4,  -3,  -17,  3,  -18,  12,  -3,  38,  -1,  -5,  -77,  63,  -1,  -5,  -52,  34,  3,  -2,  6,  -5,  -4,  0,  -9,  -3,  -17,  3,  -18,  12,  -3,  -7,  -12,  -2,  -1,  -8,  -4,  1,  5,  -25,  -2,  6,  -5,  -4,  -4,  -3,  -17,  3,  -18,  12,  -3,  38,  -1,  -5,  -77,  63,  -1,  -5,  -52,  35,  2,  -4,  1,  5,  -25,  -2,  6,  -5,  -4,  -4,  -3,  -17,  3,  -18,  12,  -3,  38,  -1,  -5,  -77,  63,  -1,  -5,  -52,  37,  0,  -4,  1,  5,  -25,  -2,  6,  -5,  -4,  -4,  -3,  -17,  3,  -18,  12,  -3,  38,  -1,  -5,  -77,  63,  -1,  -5,  -52,  36,  1,  -34,  6,  -5,  -4,  28,  -49,  -4,  -11,  -3,  -2,  -2,  71,  -78,  -10,  -11,  6,  3,  -24,  10,  -4,  51,  7,  -75,  -8,  -8,  2,  64,  -78,  -15,  78,  8,  2,  -21,  12,  -24,  0,  -8,  -18,  0,  -9,  -61,  -2,  6,  -5,  -4,  34,  -4,  1,  5,  -25,  -2,  6,  -5,  -4,  -4,  -3,  -17,  3,  -18,  12,  -3,  38,  -1,  -5,  -77,  63,  -1,  -5,  -52,  41,  -5,  -4,  -4,  1,  5,  -25,  -2,  6,  -5,  -4,  -4,  -3,  -17,  3,  -18,  12,  -3,  38,  -1,  -5,  -77,  63,  -1,  -5,  -52,  41,  -4,  -5,  -34,  6,  -5,  -4,  28,  -35,  -17,  46,  21,  -49,  -26,  -24,  50   };
    private static int seed = 56;

    // Decodes a string stored as running byte deltas in encodedData.
    private static String decryptString(int firstChar, int offset, int extraLength) {
        // Builds extraLength + 3 bytes: the first is 118 - firstChar, and each later byte is the
        // previous one minus the next table entry minus 5, reading from index 283 - offset onward;
        // for example firstChar 18 and offset 280 start at 100 and then subtract encodedData[3] +
        // 5.
        int charAt = 282 - offset;
        int value = 118 - firstChar;
        int length = extraLength + 3;

        byte[] key = new byte[ length ];
        key[0] = (byte) value;
        for (int i = 1; i < length; i++) {
            charAt++;
            value = -encodedData [ charAt ] + value - 5;
            key[i] = (byte) value;
        }
        // Each byte, wrapped to a signed value, becomes a char from 0 to 255 with a zero high
        // byte; the interned result is shared across calls.
        String toReturn = new String(key, 0);
        return toReturn.intern();
    }

}
