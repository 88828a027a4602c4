package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MobilityServiceTest {

    private Application app;
    private MobilityService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void start() {
        service = Robolectric.buildService(MobilityService.class).create().startCommand(0, 1).get();
    }

    private void fix(double lat, double lon, float speed, float bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startedServiceTracksLocationAndRecordsFixes() {
        start();
        fix(52.52, 13.40, 12, 90);
        fix(52.521, 13.401, 12, 90);
        assertTrue(service.tracking);
        assertEquals(2, service.fixes);
        assertEquals(52.521, service.deviceState.getLastLocation().getLatitude(), 1e-9);
    }

    @Test
    public void drivingThenWalkingAwayIsTakenAsParking() {
        start();
        for (int i = 0; i < 8; i++) {
            fix(52.510 + i * 0.001, 13.40, 12, 0);
        }
        assertEquals(1, service.mainAlgorithm.getState());
        for (int i = 1; i <= 5; i++) {
            fix(52.517, 13.40 + i * 0.001, 1.2f, 90);
        }
        assertEquals(3, service.mainAlgorithm.getState());
        assertEquals(52.517, service.mainAlgorithm.getParkingSpotLat(), 1e-6);
        // only GPS fixes came: the distance the network fixes give stays unknown
        assertEquals(-1, service.mainAlgorithm.getLastKnownNetworkDistanceFromCar());
    }


    @Test
    public void speedingPastACameraAlertsAndGoesOnTracking() throws Exception {
        // lon;lat;type;limit;direction type;direction;place;number: a 50 km/h camera facing north
        FileOutputStream out = app.openFileOutput(MobilityService.CAMERAS_FILE, 0);
        out.write("13.40;52.515;4;50;1;0;Main Street;1\n".getBytes());
        out.close();
        start();
        // the alert's toast waits for 4 s of uptime
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < 4; i++) {
            fix(52.510 + i * 0.001, 13.40, 20, 0);
        }
        // the alert's image for the camera's limit
        assertNotNull(((ImageView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getDrawable());
        assertEquals(4, service.fixes);
    }
}
