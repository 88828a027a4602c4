/*
 * Feeds synthetic GPS fixes into the platform's GPS test provider. The constructor registers and
 * enables that provider. start2 starts a worker thread that once a second, while fetching is
 * enabled, reads a position over HTTP as XML and posts positionUpdater to a Handler created on the
 * calling thread, which therefore needs a Looper. positionUpdater moves the fetched point by a
 * random offset and pushes it with setTestProviderLocation. stop removes the provider and sets
 * flags that end the loop.
 */
package com.valnozo.core.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GpsEmulator { 
    private static String TAG = "GPSEmulator";
    
    private LocationManager locationManager;
	private LocationListener listener;

	private Handler handler;
	
	private double latitude  = 0.0;
	private double longitude = 0.0;
	private double altitude  = 0.0;
	private double speed     = 0.0;
	private double bearing   = 0.0;
	
	/**
	 * Converts metres to degrees for the random offset; the last-position values of 1000 force the
	 * first call to updateDegreeScale to compute them.
	 */
	private double latDegreesPerMeter = 0.0;
	private double lonDegreesPerMeter = 0.0;
	private double lastLatitude = 1000;
	private double lastLongitude = 1000;

	private boolean fetchEnabled = false;
	private boolean stopped = false;
	
	private boolean preciseMode = false;
	
	private Runnable positionUpdater = new Runnable() {
        public void run() {
        	Location loc = new Location(LocationManager.GPS_PROVIDER);
        	double alt = 0;
        	double spd = 0;
        	double maxAccuracy = 100;
        	double minAccuracy = 300;
        	// Outside precise mode the error band is 100 to 300 m and altitude and speed stay 0;
        	// precise mode uses a tiny band and the fetched altitude and speed.
        	if (preciseMode) {
        		maxAccuracy = 0.01;
            	minAccuracy = 0.05;
            	alt = altitude;
            	spd = speed;
        	}
        	// coef lies in [0, 0.5), so totalMargin is the band midpoint moved by less than a
        	// quarter of the band width: with 100 and 300 and a coef of 0.2, it is 200 ± 20.
        	double coef = 0.5 * (Math.random() * Math.random());
        	double totalMargin = (minAccuracy + maxAccuracy) / 2.0;
        	if (Math.random() > 0.5)
        		totalMargin += (minAccuracy - maxAccuracy) * coef / 2.0;
        	else
        		totalMargin -= (minAccuracy - maxAccuracy) * coef / 2.0;
        	
        	// For example, 100 + 0.5 × 200 puts the point 200 m from the fetched position.
        	double radius = maxAccuracy + Math.random() * totalMargin;
        	
        	double partA = radius * Math.random();
        	// Splits the radius into north and east legs with partA² + partB² = radius², so the
        	// offset distance equals the radius.
        	double partB = Math.sqrt(radius*radius - partA*partA);

        	double lat = partA * latDegreesPerMeter;
        	double lon = lonDegreesPerMeter * partB;
        	
        	if (Math.random() > 0.5)
        		lat = latitude + lat;
        	else
        		lat = latitude - lat;

        	if (Math.random() < 0.5)
        		lon = longitude + lon;
        	else
        		lon = longitude - lon;

        	loc.setLatitude(lat);
        	loc.setLongitude(lon);
        	
        	loc.setAccuracy((float)totalMargin);
        	loc.setSpeed((float)spd);
        	loc.setBearing((float)bearing);

        	loc.setAccuracy((float)4.0);
        	
        	// Only a positive fetched altitude in precise mode is jittered; the scaled margin
        	// stays within 1.5 × 1.5 = 2.25 m of it.
        	if (alt > 0) {
        		double margin = 1.5;
            	if (Math.random() > 0.5)
            		margin *= (1.0 + coef);
            	else
            		margin *= (coef - 1.0);
            	
            	margin *= Math.random();
            	
            	if (Math.random() > 0.5)
            		loc.setAltitude(margin + alt);
            	else
            		loc.setAltitude(alt - margin);
        	}
        	
        	long time = System.currentTimeMillis();
        	Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        	c.setTimeInMillis(time);
        	int hours = c.get(Calendar.HOUR_OF_DAY);
        	int sat = c.get(Calendar.DAY_OF_MONTH);
            loc.setTime(time);

        	if (!stopped) {
        		Log.d(TAG, "generated speed: " + loc.getSpeed());
        		try {
	        		// makeComplete is not public API, so it is reached by reflection; any lookup
	        		// or call failure is only printed and the location is still pushed.
	        		Method method = Location.class.getMethod("makeComplete");
					if (method != null) {
						method.invoke(loc);
					}
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, loc);
        	}
        }
    };

	
	public GpsEmulator(Context ctx) {
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false,
        		false, false, true, true, true, 0, 5);
        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER,
        		0, null, System.currentTimeMillis());	
    }
	
	public void start2(LocationListener ll) {
		listener  = ll;
		// Created on the caller's thread so that positionUpdater later runs there rather than on
		// the worker.
		handler = new Handler();
		
		Thread thr = new Thread() {
			public void run() {
				runLoop();
			}
		};
		thr.start();
		
		System.out.println("start() of GPS emulator is finishing");
	}

	public void stop() {
		// After the provider is removed, the stopped flag keeps positionUpdater from pushing
		// further fixes.
		locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        stopped = true;
        fetchEnabled = false;
		listener = null;
		Log.d(TAG, "stop");
	}
	
	public void setOptions(boolean fetch, boolean precise) {
		fetchEnabled = fetch;
		preciseMode = precise;
	}
	
	private void runLoop() {
		while (!stopped) {
			if (fetchEnabled) {
				fetchPosition();
				handler.post(positionUpdater);
			}
			try {
				// An interrupt or other failure during the sleep ends the loop, just as stop does.
				Thread.sleep(1000);
			} catch (Exception e) {
				break;
			}
		}
		
		// Drops any updates still queued for the Handler.
		handler.removeCallbacksAndMessages(null);
		Log.d(TAG, "threadFunc stoped");
	}	
	
	private boolean fetchPosition() {
		boolean result = false;
		try {
			URL url = new URL("http://192.168.1.66:8000/request");

			URLConnection con = url.openConnection();
			
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		    fact.setValidating(false);
		    fact.setExpandEntityReferences(false);
		    DocumentBuilder builder = fact.newDocumentBuilder();

		    Node node = null;
		    Document doc = builder.parse(con.getInputStream());
		    NodeList list = doc.getChildNodes();
		    
		    // Only top-level children of the document are checked, so the root element itself must
		    // be named pos (case ignored).
		    for (int i=0; i<list.getLength(); i++) {
		    	node = list.item(i);
		    	if (node.getNodeName().equalsIgnoreCase("pos")) {
		    		NamedNodeMap attributes = node.getAttributes();
		    		
		    		Node attr = attributes.getNamedItem("lat");
		    		if (attr != null)
		    			latitude = Double.parseDouble(attr.getNodeValue().replaceAll(",", "."));
		    		attr = attributes.getNamedItem("lon");
		    		if (attr != null)
		    			longitude = Double.parseDouble(attr.getNodeValue().replaceAll(",", "."));
		    		attr = attributes.getNamedItem("alt");
		    		if (attr != null)
		    			altitude = Double.parseDouble(attr.getNodeValue().replaceAll(",", "."));
		    		
		    		attr = attributes.getNamedItem("speed");
		    		if (attr != null)
		    			speed = Double.parseDouble(attr.getNodeValue().replaceAll(",", "."));
		    		attr = attributes.getNamedItem("bear");
		    		if (attr != null)
		    			bearing = Double.parseDouble(attr.getNodeValue().replaceAll(",", "."));
		    		
		    		break;
		    	}
		    }
		    updateDegreeScale();
		    result = true;
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private void updateDegreeScale() {
		// Recomputes only after a move of more than one degree, since the scale changes slowly
		// with position.
		if ((Math.abs(latitude - lastLatitude) > 1) || (Math.abs(longitude - lastLongitude) > 1)) {
			lastLatitude  = latitude;
			lastLongitude = longitude;
			
			Location loc1 = new Location("test");
			loc1.setLatitude(latitude);
			loc1.setLongitude(longitude);
			
			Location loc2 = new Location("test");
			loc2.setLatitude(latitude + 0.1);
			loc2.setLongitude(longitude);

			// Measures 0.1° northward; about 11,100 m gives roughly 9.0e-6 degrees per metre. The
			// east step shrinks toward the poles, so the longitude scale grows with latitude.
			latDegreesPerMeter = 0.1 / loc1.distanceTo(loc2);
			
			loc2.setLatitude(latitude);
			loc2.setLongitude(longitude + 0.1);
			
			lonDegreesPerMeter = 0.1 / loc1.distanceTo(loc2);
		}
	}
}
