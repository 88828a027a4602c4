/*
 * Converts a WGS84 latitude/longitude in degrees into one display format at a time, and stores the
 * result as text in public fields that callers read after the call. convert dispatches on a type
 * code to one of these: decimal, degree-minute or degree-minute-second text, MGRS, UTM (switching
 * to UPS near the poles), or a grid reference after a datum shift to OSGB36. Each conversion
 * returns a status code and writes only its own group of fields, so the other groups keep their
 * last values. The converter objects are static and created by the constructor, so every instance
 * shares them.
 */
package com.valnozo.lib.geo;

public class GeoCoordConvertor {
    private static final double PI = Math.PI;
    /**
     * UTM latitude limits in radians, -80° and 84°; outside them toUTM produces UPS values
     * instead.
     */
    private static final double MIN_UTM_LAT = -1.3962634015954636;
    private static final double MAX_UTM_LAT = 1.4660765716752369;
    
    private static final String TAG = "GeoCoordConvertor";
    
    public static final int CONVERT_NO_ERROR = 0;
    public static final int CONVERT_LL_UPS_ERROR = 1;
    public static final int CONVERT_LL_UTM_ERROR = 2;
    public static final int CONVERT_WRONG_TYPE = 3;
    
    
    /**
     * One WGS84 ellipsoid model, handed to the MGRS, UTM and UPS converters built in the
     * constructor.
     */
    private static GlobeWGS84 ellWGS84 = new GlobeWGS84();
    /**
     * Static, so each new instance replaces the converters that every instance uses; they are null
     * until the first instance is built.
     */
    private static MGRSCoordConverter mgrs = null;
    private static UTMCoordConverter utm = null;
    private static UPSCoordConverter ups = null;
    private static OSGBCoordConverter osgb = null;
    
    public double latitude = 0;
    public double longitude = 0;

    public String  mgrsFull = "";
    public String  mgrsZone = "";
    public String  mgrsSquare = "";
    public String  mgrsNorthing = "";
    public String  mgrsEasting = "";
    /**
     * Set to true by toUTM when the point fell outside the UTM band and UPS values filled the utm
     * fields.
     */
    public boolean isUPS = false;

    public String  utmFull = "";
    public String  utmZone = "";
    public String  utmHemisphere = "";
    public String  utmLatitudeBand = "";
    public String  utmNorthing = "";
    public String  utmEasting = "";

    /**
     * Unsigned text from the last toLatLon call; the hemisphere is carried only by sLatSuffix and
     * sLngSuffix.
     */
    public String latLonLatitude = "";
    public String sLatSuffix = "";
    public String latLonLongtitude = "";
    public String sLngSuffix = "";
        
    /**
     * Hemisphere letters used as the toLatLon suffixes; they are protected, so a subclass can
     * replace them.
     */
    protected String strNorthLat = "N";
    protected String strSouthLat = "S";
    protected String strEastLon  = "E";
    protected String strWestLon  = "W";

	public  boolean		isOSGB = false;
	public  String		osgbFull = "";
	public  String      osgbZone = "";
	public  String      osgbNorthing = "";
	public  String      osgbEasting = "";

    
    public GeoCoordConvertor() {
    	mgrs = new MGRSCoordConverter(ellWGS84);
    	utm = new UTMCoordConverter(ellWGS84);
    	ups = new UPSCoordConverter(ellWGS84);
    	osgb = new OSGBCoordConverter();
    }
    
    /**
     * Takes degrees. A type outside 0 to 5 returns CONVERT_WRONG_TYPE and leaves every field
     * unchanged. Type 2 maps to toLatLon format 3, MGRS and UTM receive radians, and height is
     * used only by type 5.
     */
    public long convert(double latitude, double longitude, double height, int type) {
    	long error_code = CONVERT_WRONG_TYPE; 
    	switch(type) {
    	case 0:
    		error_code = toLatLon(latitude, longitude, 0);
    		break;
    	case 1:
    		error_code = toLatLon(latitude, longitude, 1);
    		break;
    	case 2:
    		error_code = toLatLon(latitude, longitude, 3);
    		break;
    	case 3:
    		error_code = toMGRS(Math.toRadians(latitude), Math.toRadians(longitude));
    		break;
    	case 4:
    		error_code = toUTM(Math.toRadians(latitude), Math.toRadians(longitude));
    		break;
    	case 5: {
    		LatLonHeight ll = new LatLonHeight(latitude, longitude, height);
    		// Shifts the WGS84 point to the OSGB36 datum before projecting it, so toOSGB receives
    		// radians on that datum.
    		ll = osgb.convertWGS84toOSGB36(ll);
    		error_code = toOSGB(ll.latitude.radians, ll.longitude.radians);
    		}
    		break;
    	default:
    	}
    	return error_code;
    	
    }

    /**
     * Expects radians on the OSGB36 datum, as convert supplies them, with precision 5. On failure
     * all four osgb strings are cleared and the converter's code is returned.
     */
    public long toOSGB(double latitude, double longitude) {
    	long error_code = osgb.convertGeodeticToOSGB(latitude, longitude, 5);
        if (error_code == 0) {
        	error_code = 0;
        	osgbFull = osgb.getOSGBString();
            osgbZone = osgb.GZD; 
            osgbNorthing = osgb.northing;
            osgbEasting = osgb.easting;
        	
        } else {
        	osgbFull = "";
        	osgbZone = "";
            osgbNorthing = "";
            osgbEasting = "";
        }
    	return error_code;
    }
    
    /**
     * Expects radians. Unlike toOSGB, a failed conversion leaves the mgrs fields holding the
     * previous result and returns the converter's code.
     */
    public long toMGRS(double latitude, double longitude) {
    	long error_code = mgrs.convertGeodeticToMGRS(latitude, longitude, 5);
    	if (error_code == 0) {
        	error_code = 0;
        	
        	mgrsFull = mgrs.getMGRSString();
        	mgrsZone = mgrs.GZD; 
        	mgrsSquare = mgrs.square;
        	mgrsNorthing = mgrs.northing;
        	mgrsEasting = mgrs.easting;
        	
        } 
        	
    	return error_code;
    }
    
    /**
     * Expects radians. Returns the converter's own non-zero code if it reports failure, or
     * CONVERT_LL_UPS_ERROR / CONVERT_LL_UTM_ERROR if it throws.
     */
    public long toUTM(double latitude, double longitude) {
    	long error_code = CONVERT_NO_ERROR;
    	
    	// Strictly below -80° or above 84° is UPS; the exact limits themselves stay in UTM.
    	if ((latitude < MIN_UTM_LAT) || (latitude > MAX_UTM_LAT))
    		//out of utm bounds
    		try {

                error_code = ups.convertGeodeticToUPS(latitude, longitude);
                if (error_code == 0) {
                    error_code = 0;
                	
                	isUPS = true;
                	StringBuilder buf = new StringBuilder();
                	// UPS has no zone, so utmFull starts with the hemisphere letter, and utmZone
                	// and utmLatitudeBand are set empty.
                	buf.append(" ").append("com.valnozo.geo.const.North".equals(ups.Hemisphere)? "N" : "S");
                	buf.append(" ").append(ups.Easting).append("E");
                	buf.append(" ").append(ups.Northing).append("N");
                	
                    utmFull = buf.toString();
                    
                	utmZone = "";
                	utmHemisphere = "com.valnozo.geo.const.North".equals(ups.Hemisphere)? "N" : "S";
                	buf.setLength(0);
                	utmLatitudeBand = "";
                	utmNorthing = String.valueOf(ups.Northing);
                	utmEasting = String.valueOf(ups.Easting);
                }
    		} catch (Exception e){
    			error_code = CONVERT_LL_UPS_ERROR;
    		}
    	else
    		//in utm bounds
    		try {
    			error_code = utm.convertGeodeticToUTM(latitude, longitude);
                if (error_code == 0) {
                    error_code = CONVERT_NO_ERROR;
                    // Rounded before the long casts below, so an easting of 499999.7 becomes
                    // 500000 rather than being truncated to 499999.
                    utm.Easting = Math.round(utm.Easting);
                    utm.Northing = Math.round(utm.Northing);
                    StringBuilder buf = new StringBuilder();
                    // For example, zone 33 in the north with easting 500000 and northing 5500000
                    // gives "33 N 500000E 5500000N".
                    buf.append(utm.Zone);
                	buf.append(" ").append("com.valnozo.geo.const.North".equals(utm.Hemisphere)? "N" : "S");
                	buf.append(" ").append((long)utm.Easting).append("E");
                	buf.append(" ").append((long)utm.Northing).append("N");
                	
                    utmFull = buf.toString();

                    buf.setLength(0);
        			// Zone number followed by the MGRS latitude band letter, so zone 33 with band
        			// U gives "33U".
        			buf.append(String.valueOf(utm.Zone));
        			buf.append(mgrs.getLatitudeBandLetter(latitude));
                    utmZone = buf.toString();
                	utmHemisphere = "com.valnozo.geo.const.North".equals(utm.Hemisphere)? "N" : "S";
                	
                	buf.setLength(0);
                	buf.append(mgrs.getLatitudeBandLetter(latitude));
                	utmLatitudeBand = buf.toString();
                	utmNorthing = String.valueOf((long)utm.Northing);
                	utmEasting = String.valueOf((long)utm.Easting);
                }
    		} catch (Exception e){
    			error_code = CONVERT_LL_UTM_ERROR;
    		}
    	

    	return error_code;
    }
    
    /**
     * Works on the absolute value, so 12.75 gives 12 degrees, 45 minutes and 0.0 seconds,
     * producing "12º45'0.0\"". Seconds are truncated to two decimals, not rounded.
     */
    private String toDegMinSec(double coord) {
        double val = Math.abs(coord);
        
        StringBuilder builder = new StringBuilder();
        
        int deg = (int)Math.floor(val);
        int min = (int)Math.floor((val-deg)*60);
        float sec = (float) ((((val-deg)*60d)-min)*60);
        sec = (int)(sec*100f)/100f;

        builder.append(deg).append("º").append(min).append("'").append(sec).append("\"");
        return builder.toString();
    }

    /**
     * For example, 12.75 gives "12º45.0'". Minutes are truncated to six decimals in float, and the
     * text before the apostrophe is cut to 11 characters.
     */
    private String toDegMin(double coord) {
        double val = Math.abs(coord);
        
        StringBuilder builder = new StringBuilder();
        
        int deg = (int)Math.floor(val);
        float min = (float) (val-deg) * 60f;
        min = (long)(min*1000000)/1000000f;

        builder.append(deg).append("º").append(min);
        if(builder.length() > 11) {
            builder.setLength(11);
        }        
        builder.append("'");
        return builder.toString();
    }

    /**
     * Strips trailing zeros, cuts the text to 11 characters, then strips again because the cut can
     * expose new zeros: 51.47790000001 becomes 51.47790000 and then 51.4779.
     */
    private String toDeg(double coord) {
        double val = Math.abs(coord);
        
        StringBuilder builder = new StringBuilder();
        
        builder.append(val);
        while(builder.length() > 0 && builder.charAt(builder.length()-1) == '0') {
            builder.setLength(builder.length()-1);
        }
        if(builder.length() > 11) {
            builder.setLength(11);
        }
        while(builder.length() > 0 && builder.charAt(builder.length()-1) == '0') {
            builder.setLength(builder.length()-1);
        }
        
        builder.append("º");
        return builder.toString();
    }

    /**
     * Formats 0, 1 and 3 select toDeg, toDegMin and toDegMinSec. Any other format leaves both
     * strings as they were, but the suffixes are still set.
     */
    public long toLatLon(double latitude, double longitude, int format) {
    	long error_code = CONVERT_NO_ERROR;
    	
    	switch(format) {
    		case 0:
    			latLonLatitude = toDeg(latitude);
    			latLonLongtitude = toDeg(longitude);
    			break;
    		case 1:
    			latLonLatitude = toDegMin(latitude);
    			latLonLongtitude = toDegMin(longitude);
    			break;
    		case 3:
    			latLonLatitude = toDegMinSec(latitude);
    			latLonLongtitude = toDegMinSec(longitude);
    			break;
    	}
    	// Zero latitude counts as north, and zero longitude as east.
    	if (latitude<0)
    		sLatSuffix = strSouthLat;
    	else	
    		sLatSuffix = strNorthLat;

    	if (longitude<0)
    		sLngSuffix = strWestLon;
    	else	
    		sLngSuffix = strEastLon;
    		
    	return error_code;
    }
    

}
