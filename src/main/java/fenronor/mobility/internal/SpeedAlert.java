/*
 * Checks a position, speed and heading against the camera records in a GeoZoneIndex. When a camera
 * is close, lies ahead and its limit is exceeded, it shows a toast with a limit-specific image,
 * plays a sound and logs the event. Alerts are throttled: the same camera is not re-alerted within
 * 60 s of the last alert, and a toast appears at most every 4 s. Playback uses a static
 * MediaPlayer and playing flag shared by all instances, so a new clip starts only when none is
 * marked as playing.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public final class SpeedAlert {
    private static char[] encryptedChars = {};
    private static long cipherKey = -1256671071261045009L;
    /**
     * Suffix appended to the sound resource name by playAlertSound; setTag replaces it.
     */
    public String tag = decrypt(6, '\0', 0).intern();
    private GeoZoneIndex index;
    private MobilityService service;
    private static MediaPlayer player = null;
    private static boolean playing = false;
    private long lastToastTime = 0;
    /**
     * -1 means no camera is blocked from re-alerting; it is otherwise compared with Cell.index.
     */
    private int lastAlertIndex = -1;
    private long lastAlertTime = 0;
    public int alertCount = 0;

    public SpeedAlert(final MobilityService service, final String custom) {
        this.service = service;
        this.index = new GeoZoneIndex(this.service, custom);
    }

    public final void setTag(final String tag) {
        this.tag = tag;
    }

    /**
     * Clears the index cache, then reloads the index from the source it already holds.
     */
    public final void reset() {
        final GeoZoneIndex index = this.index;
        if (index.cache != null) {
            index.cache.clear();
        }
        index.load(index.source);
    }

    public final boolean isNearCamera(final double latitude, final double longitude, final double startingPoint) {
        return this.index.isNearAnyZone(latitude, longitude, startingPoint);
    }

    // Decodes an obfuscated string from the embedded character table.
    private static String decrypt(final int length, final char key, final int offset) {
        // Each character XORs the table entry at offset + position with position times cipherKey
        // and with key, truncated to 16 bits; callers pick different offsets and lengths in the
        // same table.
        final char[] chars = new char[length];
        for (int position = 0; position < length; position++) {
            chars[position] = (char) (encryptedChars[offset + position] ^ position * cipherKey ^ key);
        }
        return new String(chars);
    }

    /**
     * speed is multiplied by 3.6, so 25 becomes 90. When b is true a camera alerts only above 110%
     * of its limit, so a limit of 50 needs more than 55. Returns true only when some camera was
     * found ahead and exceeded.
     */
    public final boolean alertForCamera(final MobilityService mobilityService, final double latitude, final double longitude, final int speed
            , final int heading, final boolean b) {
        final GeoZoneIndex index = this.index;
        final double speedKmh = 3.6 * speed;
        GeoZoneIndex.Cell isNearSafetyZone;
        search: {
            if (index.cameras != null) {
                // Look for a camera close by, facing the direction of travel, whose limit is exceeded.
                for (int i = 0; i < index.cameras.length; i++) {
                    boolean ahead;
                    if (GeoZoneIndex.distance(index.new GeoPoint(longitude, latitude),
                            index.new GeoPoint(index.cameras[i].longitude, index.cameras[i].latitude)) < GeoZoneIndex.alertDistance) {
                        // The camera's type is compared with heading in degrees. A difference of
                        // 45 or less, or 315 or more, counts as aligned, which covers wrap-around:
                        // heading 350 against type 10 gives 340, so it is aligned.
                        final int headingDifference = Math.abs(heading - index.cameras[i].type);
                        ahead = !(headingDifference > 45 && headingDifference < 315);
                        final double deltaLongitude = index.cameras[i].longitude - longitude;
                        final double deltaLatitude = index.cameras[i].latitude - latitude;
                        // The dot product of the heading vector (cos, sin) with the offset to the
                        // camera, divided by the distance, is the cosine of the angle between
                        // them; below 0.8 the camera is not ahead. A camera exactly at the
                        // position gives NaN, the comparison is false, and the heading result
                        // stands.
                        if ((Math.cos(heading * Math.PI / 180.0) * deltaLongitude
                                + Math.sin(heading * Math.PI / 180.0) * deltaLatitude)
                                / Math.sqrt(deltaLongitude * deltaLongitude + deltaLatitude * deltaLatitude) < 0.8) {
                            ahead = false;
                        }
                    }
                    else {
                        ahead = false;
                    }
                    if (ahead && speedKmh > (b ? index.cameras[i].speedLimit * 1.1 : index.cameras[i].speedLimit)) {
                        final double cameraLimit = index.cameras[i].speedLimit;
                        isNearSafetyZone = index.new Cell(true, cameraLimit, i);
                        // The first qualifying camera in array order is chosen; later cameras are
                        // not checked.
                        break search;
                    }
                }
            }
            // No match gives flag false; its value 90.0 and index 0 are not used because flag
            // gates every use.
            isNearSafetyZone = index.new Cell(false, 90.0, 0);
        }
        int n;
        // Once 60 s have passed since the last alert, lastAlertIndex is cleared so the same camera
        // can alert again; within 60 s a different camera still alerts.
        if (this.lastAlertTime + 60000L < SystemClock.elapsedRealtime()) {
            n = 1;
        }
        else {
            n = 0;
        }
        if (n != 0) {
            this.lastAlertIndex = -1;
        }
        if (isNearSafetyZone.flag && isNearSafetyZone.index != this.lastAlertIndex) {
            final double speedLimit = isNearSafetyZone.value;
            // Only the toast is throttled to every 4 s; sound, index tracking and logging below
            // still run on every alert.
            if (this.lastToastTime + 4000L <= SystemClock.elapsedRealtime()) {
                this.lastToastTime = SystemClock.elapsedRealtime();
                final Toast view_toast = new Toast(mobilityService);
                final LinearLayout linearLayout = new LinearLayout(mobilityService);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                final ImageView imageView = new ImageView(mobilityService);
                // Exact double equality picks the image; any limit other than 50 to 110 in steps
                // of 10 falls through to the last image.
                if (speedLimit == 50.0) {
                    imageView.setImageResource(MobilityService.getResourceId(mobilityService.getApplicationContext().getPackageName(), decrypt(8, '\0', 32).intern(), decrypt(26, '\0', 40).intern()));
                }
                else if (speedLimit == 60.0) {
                    imageView.setImageResource(MobilityService.getResourceId(mobilityService.getApplicationContext().getPackageName(), decrypt(8, '\0', 32).intern(), decrypt(26, '\ua747', 66).intern()));
                }
                else if (speedLimit == 70.0) {
                    imageView.setImageResource(MobilityService.getResourceId(mobilityService.getApplicationContext().getPackageName(), decrypt(8, '\0', 32).intern(), decrypt(26, '\0', 92).intern()));
                }
                else if (speedLimit == 80.0) {
                    imageView.setImageResource(MobilityService.getResourceId(mobilityService.getApplicationContext().getPackageName(), decrypt(8, '\0', 32).intern(), decrypt(26, '\ua3bd', 118).intern()));
                }
                else if (speedLimit == 90.0) {
                    imageView.setImageResource(MobilityService.getResourceId(mobilityService.getApplicationContext().getPackageName(), decrypt(8, '\0', 32).intern(), decrypt(26, '\u2b4e', 144).intern()));
                }
                else if (speedLimit == 100.0) {
                    imageView.setImageResource(MobilityService.getResourceId(mobilityService.getApplicationContext().getPackageName(), decrypt(8, '\0', 32).intern(), decrypt(27, '\ue41e', 170).intern()));
                }
                else if (speedLimit == 110.0) {
                    imageView.setImageResource(MobilityService.getResourceId(mobilityService.getApplicationContext().getPackageName(), decrypt(8, '\0', 32).intern(), decrypt(27, '\u0fdd', 197).intern()));
                }
                else {
                    imageView.setImageResource(MobilityService.getResourceId(mobilityService.getApplicationContext().getPackageName(), decrypt(8, '\0', 32).intern(), decrypt(18, '\u99f4', 224).intern()));
                }
                imageView.setAnimation(AnimationUtils.loadAnimation(mobilityService, MobilityService.getResourceId(mobilityService.getApplicationContext().getPackageName(), decrypt(4, '\ude36', 242).intern(), decrypt(6, '\ufdf6', 246).intern())));
                linearLayout.addView(imageView);
                view_toast.setView(linearLayout);
                view_toast.setDuration(Toast.LENGTH_LONG);
                view_toast.show();
            }
            this.playAlertSound(mobilityService);
            this.lastAlertIndex = isNearSafetyZone.index;
            this.lastAlertTime = SystemClock.elapsedRealtime();
            // The log line holds longitude, latitude and the raw speed argument, not the km/h
            // value.
            MobilityService.log(decrypt(14, '\0', 6).intern() + longitude + decrypt(5, '\0', 20).intern() + latitude + decrypt(7, '\0', 25).intern() + speed);
        }
        return isNearSafetyZone.flag;
    }

    private void playAlertSound(final MobilityService mobilityService) {
        // A player that exists but has finished, with playing false, is replaced by a new one.
        if (SpeedAlert.player == null || !SpeedAlert.playing) {
            try {
                // The resource name is a fixed prefix plus the current tag.
                SpeedAlert.player = MediaPlayer.create(mobilityService, MobilityService.getResourceId(mobilityService.getApplicationContext().getPackageName(), decrypt(3, '\0', 252).intern(), decrypt(3, '\u0f7f', 255).intern() + this.tag));
                if (SpeedAlert.player != null) {
                    SpeedAlert.player.setScreenOnWhilePlaying(true);
                    SpeedAlert.playing = true;
                    SpeedAlert.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public final void onCompletion(final MediaPlayer mediaPlayer) {
                            // After release the static reference stays non-null, but playing is
                            // false, so the next call creates a fresh player.
                            SpeedAlert.playing = false;
                            SpeedAlert.player.release();
                        }
                    });
                    SpeedAlert.player.start();
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Same playback steps as playAlertSound, but the resource suffix comes from the argument
     * instead of tag.
     */
    public final void playAlertSoundFor(final MobilityService mobilityService, final String s) {
        if (SpeedAlert.player == null || !SpeedAlert.playing) {
            try {
                SpeedAlert.player = MediaPlayer.create(mobilityService, MobilityService.getResourceId(mobilityService.getApplicationContext().getPackageName(), decrypt(3, '\0', 252).intern(), decrypt(3, '\u0f7f', 255).intern() + s));
                if (SpeedAlert.player != null) {
                    SpeedAlert.player.setScreenOnWhilePlaying(true);
                    SpeedAlert.playing = true;
                    SpeedAlert.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public final void onCompletion(final MediaPlayer mediaPlayer) {
                            SpeedAlert.playing = false;
                            SpeedAlert.player.release();
                        }
                    });
                    SpeedAlert.player.start();
                }
            }
            catch (Exception ex) {}
        }
    }

    public static void stopSound() {
        // Does nothing unless a clip is marked as playing; clearing the flag lets the next play
        // call create a new player.
        if (SpeedAlert.player != null && SpeedAlert.playing) {
            SpeedAlert.playing = false;
            SpeedAlert.player.release();
        }
    }
}
