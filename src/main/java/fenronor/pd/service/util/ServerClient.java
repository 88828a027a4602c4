/*
 * Sends GET and POST requests through Apache HttpClient: each method builds a URL, passes it
 * through MobilityService.serverUrl, sets a timeout parameter on a new DefaultHttpClient and reads
 * a status 200 body into a String. Base addresses, parameter names and log text come from
 * decodeString reading encodedStrings, so the table and every argument triple must stay in step.
 * Failures surface as null or empty return values, plus either the static mExceptionCode or
 * MobilityService's exception counter and mExceptionStr, depending on the method.
 */
package fenronor.pd.service.util;

import fenronor.pd.service.MobilityService;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ServerClient {
	private static final String WEBSITE_ADDR = "http://www.vendor.example/";
	public static final String KEEP_ALIVE_ADDR = "http://203.0.113.2/";
	public static final String TEST_SERVER_ADDR = "http://203.0.113.4/";
	public static final String HYPERLOCAL_SERVER_ADDR = "http://203.0.113.1/";
	public static final String TRAFFIC_SERVER_ADDR = "http://203.0.113.5/";
	public static final String PARKING_LOTS_SERVER = "http://203.0.113.3/poi/parking_lots.php?";
	private static final String YOURS_ROUTE_ADDR = "http://www.yournavigation.org/api/1.0/gosmore.php?format=kml&X-Yours-client:www.vendor.example";
	private static final String IP_SERVER_ADDR = "http://203.0.113.6/";
	private static final byte[] encodedStrings = { 95,92,-88,-65,-14,-1,-2,7,0,-19,9,-15,11,-13,-7,-1,12,12,-35,17,-21,-3,0,81,-37,-46,9,-3,67,-53,-20,-15,-6,15,-15,80,-51,-38,14,-15,-9,87,-31,27,-14,-2,2,64,-71,2,10,-10,4,-17,68,-72,9,-6,6,-12,-8,-1,-39,-53,19,-4,-13,-6,9,-8,-1,76,-75,-7,76,-85,12,-11,8,-7,-7,5,69,-69,-17,15,-20,9,70,-84,11,-13,-1,-5,-4,82,-86,3,77,-86,10,1,67,-85,12,-15,-6,15,-15,66,12,-51,-38,14,-15,-9,87,-31,27,-2,-39,-53,19,-4,-13,-6,9,-8,-1,76,-31,27,-80,6,9,-21,53,-72,-5,-1,59,-14,-72,-5,-1,58,-13,-14,-2,2,52,9,-2,-8,-1,4,-6,-2,-5,5,-11,5,0,-5,-8,-4,8,-14,-2,2,52,9,-2,-74,-2,-2,71,-77,8,-8,1,2,11,-23,11,0,4,-21,9,-8,-1,62,-67,-5,9,54,-52,-17,5,56,-4,1,-4,-1,-58,-10,-6,4,-4,-5,11,53,-68,6,-10,47,-41,-11,-5,3,10,-21,53,-48,-4,-1,68,-52,41,-46,-24,-8,1,-3,68,-56,-11,1,2,-11,-8,56,-63,-2,-2,71,-53,-15,11,-8,-10,6,55,-55,-14,0,69,-66,-8,9,-21,53,-66,3,-20,-3,53,10,9,-72,9,-26,18,-15,51,-50,10,-17,0,3,-4,-82,55,-14,-2,2,52,9,-2,-4,-1,-9,7,-6,-1,1,-5,-1,-7,5,-8,-3,4,-69,-14,-1,-2,7,0,-19,9,-8,-1,76,-86,-7,7,9,41,24,-14,-2,2,64,-55,-14,-1,-2,7,0,-19,9,-8,-1,62,-72,9,-6,6,-12,-8,-1,-14,-2,2,52,9,-2,-8,-1,4,-6,-2,-5,5,-5,-3,-8,8,-6,0,-9,6,-67,-1,4,56,-67,13,-19,5,0,-7,5,6,-15,-5,-7,-1,67,-68,6,-10,47,-39,-53,19,-4,-13,-6,9,-8,-1,76,-31,27,-17,15,-20,9,-37,-7,-1,-14,-2,2,52,9,-2,-74,-2,-2,71,-77,8,-8,1,2,11,-23,11,0,4,-21,9,-8,-1,62,-67,-5,9,54,-52,-17,5,56,-4,1,-4,-1,-58,-10,-6,4,-4,-5,11,53,-68,6,-10,47,-41,-11,-5,3,10,-21,53,-48,-4,-1,68,-52,41,-46,-24,-8,1,-3,68,-56,-11,1,2,-11,-8,56,-63,-2,-2,71,-53,-15,11,-8,-10,6,55,-55,-14,0,-20,-11,8,66,-52,-21,-13,-1,-5,-4,82,-69,-17,15,-20,9,70,-14,-2,2,52,9,-2,-8,-1,4,-6,-3,-4,5,-5,-1,-5,3,-6,-3,-7,7,-72,9,-21,64,-13,-80,6,-5,-1,47,-14,-2,2,52,9,-2,-5,-3,3,-6,-3,3,-6,0,-11,9,-6,0,-10,7,-66,-8,-5,-1,47,-14,-2,2,52,9,-2,-74,-2,-2,71,-53,-15,11,-8,-10,6,55,-55,-14,0,60,-6,4,-39,-53,19,-4,-13,-6,9,-8,-1,76,-75,-7,76,-73,0,-17,-2,9,-7,5,69,-70,1,-21,17,63,-72,-14,1,0,75,-86,10,1,67,-85,12,-15,-6,15,-15,66,12,-51,-38,14,-15,-9,87,-31,27,-14,-2,2,52,9,-2,-8,-1,4,-6,-2,-1,1,-6,0,-8,6,-6,-1,-9,7,-20,-15,-6,15,-15,45,-43,1,2,-11,-8,9,-21,65,-14 };
	/**
	 * Only read, as arithmetic input for decodeString arguments.
	 */
	private static int keySeed = 94;

	/**
	 * Set by the three-argument-server getDataFromServerSingle: 0 success, 1 protocol error, 2 I/O
	 * on execute, 3 or 4 getContent failure, 5 read failure, 6 missing status line, otherwise the
	 * HTTP status. It is shared static state, so concurrent calls overwrite each other's value.
	 */
	public static int mExceptionCode;
	
	/**
	 * Both calls resolve to the boolean overload, so content fills its log-tag parameter. The
	 * traffic-server result is discarded, and only the other server's response is returned.
	 */
	public static String getDataFromServerBoth(String fileName, String content, int timeout){
		getDataFromServer(fileName, content, timeout, true);
		return getDataFromServer(fileName, content, timeout, false);
	}
	
	/**
	 * The flag selects which decoded base address is prefixed to fileName before delegating.
	 */
	public static String getDataFromServerSingle(String fileName, String content, int timeout, boolean traffic){
		if (traffic)
			return getDataFromServerSingle(decodeString(encodedStrings[52], encodedStrings[618], 131), fileName, content, timeout);
		else
			return getDataFromServerSingle(decodeString(encodedStrings[52], -encodedStrings[173], 162), fileName, content, timeout);
	}
	
	
	public static String getDataFromServerSingle(String serverAddr, String fileName, String content, int timeout){
		String urlStr = serverAddr + fileName;

	    HttpClient httpclient = new DefaultHttpClient();
	    HttpGet httpget = new HttpGet(MobilityService.serverUrl(urlStr));
	    // The decoded parameter name receives the timeout as an Integer.
	    httpclient.getParams().setParameter(decodeString(encodedStrings[52], -encodedStrings[601], (-encodedStrings[601]) | 0x116), Integer.valueOf(timeout));
	    // Reset only after the client is built, so the codes below describe this call.
	    mExceptionCode = 0;
	    HttpResponse response=null;
	    try{
	    	response = httpclient.execute(httpget);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			mExceptionCode =1;
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			mExceptionCode =2;
			return null;
		}	    

		HttpEntity entity = response.getEntity();

		// The null check on the status line comes first, since getStatusCode is called on it.
		if (response.getStatusLine() != null && response.getStatusLine().getStatusCode()==200 && entity != null) {
			InputStream instream = null;
			try {
				instream = entity.getContent();
			} catch (IllegalStateException e) {
				mExceptionCode =3;
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				mExceptionCode = 4;
				e.printStackTrace();
				return null;
			}

			int nextChar;
			StringBuffer fileString = new StringBuffer();
			try {
				// Each byte becomes one char, so multi-byte encodings are not combined into single
				// characters.
				while ((nextChar = instream.read()) != -1)
					fileString.append((char) nextChar);
			} catch (IOException e) {
				mExceptionCode = 5;
				e.printStackTrace();
				return null;
			}

			// fileString is never null here, so a 200 response with an entity always returns its
			// body, possibly empty.
			if (fileString != null)
				return fileString.toString();
		}
		// Every earlier error path returned, so the code is still 0 here. A 200 with a null entity
		// stores 200, and a 404 stores 404.
		if (mExceptionCode == 0){
			if (response.getStatusLine() != null){				
				mExceptionCode = response.getStatusLine().getStatusCode();							
			} 
			else
				mExceptionCode = 6;								
		}
		return null;
	}

	
	/**
	 * fileContent is read for the log line before the null check below, so a null map throws
	 * before the try. The response is not read, and the timeout parameter is set to a fixed 30000
	 * rather than to the timeout argument.
	 */
	public static void sendDataToServer(String fileName, Map<String, String> fileContent, String htag, int timeout) {
		Log.i(htag, decodeString(encodedStrings[319] + 1, keySeed & 0x1ef, 179)
				+ fileContent.get(decodeString(encodedStrings[10], encodedStrings[10] | 0x52, 275)));
		
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(decodeString(encodedStrings[52], encodedStrings[98], 627), 30000);

		HttpPost httppost = new HttpPost(MobilityService.serverUrl(fileName));

		try {
			if (fileContent != null) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						fileContent.size());

				Set<Entry<String, String>> entries = fileContent.entrySet();
				for (Entry<String, String> entry : entries) {
					nameValuePairs.add(new BasicNameValuePair(entry.getKey(),
							entry.getValue()));
				}

				// Entries become form-encoded name=value pairs in map iteration order.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
			httpclient.execute(httppost);
		} catch (Exception e) {
			Log.e(decodeString(encodedStrings[319] + 1, -encodedStrings[89], encodedStrings[12]),
					decodeString(encodedStrings[71], encodedStrings[319] + 1, 609) + e);
		}
	}
	
	/**
	 * Returns null for a non-200 status, a missing entity or any exception. Otherwise it decodes
	 * each 256-byte chunk separately with the charset name given by decodeString.
	 */
	public static String getDataFromServer(String fileName, String content, String htag, int timeout) {
		String fullUrl = fileName + content;
		String fileString = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet(MobilityService.serverUrl(fullUrl));
			httpclient.getParams().setParameter(decodeString(encodedStrings[52], encodedStrings[98], 627), timeout);

			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();

			if (response.getStatusLine().getStatusCode()==200 && entity != null) {
				InputStream instream = entity.getContent();

				StringBuffer bufstr = new StringBuffer();

				int rc = 0;
				byte[] data = new byte[256];
				while (-1 != (rc = instream.read(data))) {
					bufstr.append(new String(data, 0, rc, decodeString(-encodedStrings[183], encodedStrings[1], 656)));
					data = new byte[256];
				}
			
				fileString = bufstr.toString();
			}
		} catch (Exception e) {
			// The logging is wrapped so that a failure while building or writing the message
			// cannot escape.
			try {
				Log.e(htag, decodeString(encodedStrings[71], encodedStrings[665] - 1, encodedStrings[95] + 1) + fullUrl
						+ decodeString(encodedStrings[71], encodedStrings[95] + 1, 287) + e);
			} catch (Throwable t) {
			}
		} catch (Throwable t) {
		}

		return fileString;
	}
	
	/**
	 * Tries execute up to 10 times without delay, stopping at the first call that returns any
	 * response, whatever its status. Each failure bumps MobilityService.mExceptions and records
	 * the error plus the active network type name in mExceptionStr. Returns "" rather than null
	 * when nothing is read.
	 */
	public static String getDataFromServer(String fileName, String htag, int timeout, boolean traffic){
		String fullUrl;
		if (traffic)
			fullUrl = decodeString(encodedStrings[52], encodedStrings[618], 131) +fileName;
		else
			fullUrl = decodeString(encodedStrings[52], -encodedStrings[173], (-encodedStrings[173]) | 0x20) +fileName;
		
		// Debug logging happens only when the DEBUG_LOGCAT_OUTPUT bit is set in mDebugMode.
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i(decodeString(encodedStrings[319] + 1, -encodedStrings[89], encodedStrings[12]),
					decodeString(encodedStrings[71], encodedStrings[35], 642) + fullUrl);
		String fileString = "";
		HttpResponse httpRsp = null;
		for (int i = 0; i < 10; i++) { // Perform 10 tries to connect to server				
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(MobilityService.serverUrl(fullUrl));
				httpclient.getParams().setParameter(decodeString(encodedStrings[52], encodedStrings[98], 627),
						timeout);
				httpRsp = httpclient.execute(httpget);

				break;
			} catch (Exception e1) {
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
					Log.e(htag, decodeString(encodedStrings[71], encodedStrings[665] - 1, encodedStrings[95] + 1) + fullUrl
						+ decodeString(encodedStrings[71], encodedStrings[95] + 1, 287)
						+ e1);
				MobilityService.mExceptions++;
				// Log network status - WiFi ? 3G ?
				try {
					// Errors here, such as a null connectivity service, are swallowed so the retry
					// loop continues.
					ConnectivityManager connectivityManager = (ConnectivityManager) MobilityService.myContext
							.getSystemService(decodeString(encodedStrings[10], -encodedStrings[89], 667));
					NetworkInfo activeNetInfo = connectivityManager
							.getActiveNetworkInfo();
					String activeNet = "";
					if (null != activeNetInfo)
						activeNet = activeNetInfo.getTypeName();
					if (null != httpRsp)
						MobilityService.mExceptionStr = decodeString(encodedStrings[319] + 1, -encodedStrings[89], 653)
								+httpRsp.getStatusLine().getStatusCode() 
								+decodeString(encodedStrings[71], encodedStrings[71] + 2, 368)
								+ activeNet;
					else 
						MobilityService.mExceptionStr = decodeString(encodedStrings[319] + 1, -encodedStrings[89], 653)
								+e1 
								+decodeString(encodedStrings[71], encodedStrings[71] + 2, 368)
								+ activeNet;
				} catch (Exception e2) {
				}
				
			}
		}
		
		try {
			// httpRsp stays null if all 10 tries threw, which leads straight to the "" result.
			if (httpRsp != null && httpRsp.getStatusLine().getStatusCode()==200) {
				HttpEntity entity = httpRsp.getEntity();
				
				if (entity != null) {
					InputStream instream = entity.getContent();
					int nextChar;
					StringBuffer bufstr = new StringBuffer();
					while ((nextChar = instream.read()) != -1)
						bufstr.append((char) nextChar);
	
					fileString = bufstr.toString();
				}
			}
		} catch (Exception e1) {
			// fileString is assigned only after a complete read, so a failure mid-stream returns
			// "" and drops any partial body.
			return fileString;
		}

		return fileString;

	}
	
	/**
	 * Uses the same argument triple as the non-traffic branch of the boolean getDataFromServer, so
	 * it yields the same base address.
	 */
	public static String getServerAddress(){
		return decodeString(encodedStrings[52], -encodedStrings[173], (-encodedStrings[173]) | 0x20);
	}

	public static String getRouteFromYOURS(String lat1, String lon1, String latTo,
			String lonTo, String routeType, int timeout, String outType) {
		// Coordinates and outType are concatenated as given, without URL encoding, between decoded
		// query fragments.
		String fullUrl = decodeString(encodedStrings[52], encodedStrings[8], encodedStrings[8] | 0x1f8) + lat1
				+ decodeString(encodedStrings[88], keySeed - 4, 111) + lon1
				+ decodeString(encodedStrings[88], keySeed - 4, 539) + latTo
				+ decodeString(encodedStrings[88], keySeed - 4, 136) + lonTo
				+ decodeString(encodedStrings[88], keySeed - 1, 390) + outType
				+ decodeString(encodedStrings[88], encodedStrings[71], 409);

		String fileString = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(MobilityService.serverUrl(fullUrl));
		try {
			httpclient.getParams().setParameter(decodeString(encodedStrings[52], encodedStrings[98], 627),
					timeout);

			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();

			if (response.getStatusLine().getStatusCode()==200 && entity != null) {
				InputStream instream = entity.getContent();

				int nextChar;
				StringBuffer bufstr = new StringBuffer();
				while ((nextChar = instream.read()) != -1)
					bufstr.append((char) nextChar);

				fileString = bufstr.toString();
			}
		} catch (Exception e) {

		} catch (Throwable t) {

		}

		// null means a non-200 status, a missing entity or a swallowed exception.
		return fileString;

	}

	public static String getParkingLots(LatLngBounds bounds){
		// The query is built from the southwest and northeast latitudes, then the two longitudes,
		// each after its own decoded separator.
		String fileName = decodeString(encodedStrings[8], encodedStrings[8] | 0x5b, encodedStrings[8]) + bounds.southwest.latitude
				+ decodeString(encodedStrings[88], keySeed - 4, 141)
				+  bounds.northeast.latitude + decodeString(encodedStrings[88], keySeed - 4, 534)
				+ bounds.southwest.longitude + decodeString(encodedStrings[88], keySeed - 4, 529)
				+ bounds.northeast.longitude ;
		Log.i(decodeString(32, encodedStrings[1], 271), fileName) ;
		// Delegates to the four-String-style overload with a decoded base, a decoded log tag and a
		// 30000 timeout, so failures return null.
		String ret = getDataFromServer(decodeString(encodedStrings[52], encodedStrings[136], 329), fileName,
				decodeString(29, 93, -encodedStrings[75]), 30000);
		Log.i(decodeString(32, encodedStrings[1], 271), ret) ;
		
		return ret;
	}	
	
	
    // Builds an obfuscated string from the running differences stored in encodedStrings
    private static String decodeString(int start, int lengthDelta, int offset)
    {
        // The first byte is 108-start and the length is 96-lengthDelta, which must be at least 1.
        // Each later byte subtracts source[index]+2, with index starting at 670-offset and
        // advanced before each read. For (32, 92, 271): length 4, first byte 76, and indices 400
        // to 402 are read. Reading past the table end throws ArrayIndexOutOfBoundsException.
        int value = 108 - start;
        byte[] source = encodedStrings;
        int index = 670 - offset;
        int length = 96 - lengthDelta;
        byte[] ret = new byte[length];
        int last = length - 1;
        int i;
        if (source == null)
        {
            i = 0;
            value = -index + value - 2;
        }
        else
        {
            i = 0;
        }
        for (;;)
        {
            ret[i] = (byte) value;
            index++;
            if (i == last)
            {
                return new String(ret, 0).intern();
            }
            i++;
            value = -source[index] + value - 2;
        }
    }
	
}
