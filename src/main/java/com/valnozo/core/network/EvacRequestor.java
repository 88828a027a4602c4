/*
 * Builds an XML CreateOrder request from caller-supplied contact, pickup and destination details,
 * posts it over HTTPS on a background thread, and reads the XML reply to decide the outcome. The
 * constructor fixes every request field and a timestamp up front. request() creates the Handler
 * that later receives the success callback, so it must run on a thread with a Looper. The worker
 * thread writes the filled template, then pulls the reply through parse, readFeed, readEntry and
 * readText, and the first meta entry's error_code decides success, which is reported only through
 * the public state field.
 */
package com.valnozo.core.network;

import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import com.valnozo.lib.Utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EvacRequestor 
{

    private static String TAG = "EvacRequestor";
	
    private static final String LOCATION_SERVER = "https://evac-orders.example/market/api/1.4/index.php";
    
    private long timeout = 15;
    private boolean timeToStop = false;

    public static int STATE_READY = 0;
    public static int STATE_SEND = 1;
    public static int STATE_PROCESS = 2;
    public static int STATE_TIMEOUT = 3;
    public static int STATE_SENT_OK = 4;
    
    /**
     * Starts at STATE_READY and moves to STATE_SEND once the output stream is open. It ends at
     * STATE_SENT_OK, set on the handler's thread, or at STATE_TIMEOUT, set on the worker thread
     * for any failure and not only for timeouts.
     */
    public int state = STATE_READY;
	
	private static String id = "YOUR_EVAC_UID";

	/**
	 * The twelve %s slots are filled by writeStream in this order: request time, uid, phone, name,
	 * source lat, lon and address, destination lat, lon and address, description, and evacTime.
	 */
	private static final String REQUEST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<request>\n<meta>\n<type>CreateOrder</type>\n" +
            "<date>%s</date>\n" +
            "<uid>%s</uid>\n" +
            "<devise_name>Android</devise_name>\n" +
            "<devise_version>1.0</devise_version></meta>\n" +
            "<data>\n" +
            "<client><phone_number>%s</phone_number><name>%s</name></client>\n" +
            "<location>\n" +
            "<lat>%s</lat>\n" +
            "<lon>%s</lon>\n" +
            "<address>%s</address>\n" +
            "</location>\n" +
            "<dest>\n" +
            "<lat>%s</lat>\n" +
            "<lon>%s</lon>\n" +
            "<address>%s</address>\n" +
            "</dest>\n" +
            "<description>%s</description>\n" +
            "<date>%s</date>\n"+
            "</data>\n</request>";

	public final String phone;
	public final String name;
	public final String latSrc;
	public final String lonSrc;
	public final String addressFrom;
	public final String latDest;
	public final String lonDest;
	public final String addressTo;

	public final String note;
	public final String evacTime;
	
	public final String reqTime;

	/**
	 * Each Location is reduced to decimal strings; a null loc or dest leaves both coordinates of
	 * that point empty, so their lat and lon elements are sent empty.
	 */
	public EvacRequestor(String phone, String name, Location loc, String address, Location dest, String destAddress, String note, String time) 
	{
		this.phone = phone;
		this.name = name;
		
		this.addressFrom = address;
		this.addressTo = destAddress;
		
		this.note = note;
		this.evacTime = time;

		if(loc != null)
		{
			this.latSrc = Double.toString(loc.getLatitude());
			this.lonSrc = Double.toString(loc.getLongitude());
		}
		else
		{
			this.latSrc = "";
			this.lonSrc = "";
		}
		if(dest != null)
		{
			this.latDest = Double.toString(dest.getLatitude());
			this.lonDest = Double.toString(dest.getLongitude());
		}
		else
		{
			this.latDest = "";
			this.lonDest = "";
		}
		
		// Fields are not zero-padded, and Calendar.MONTH is zero-based, hence the +1; a month
		// index of 2 and minute 5 are written as "3" and "5".
		long currentTime = System.currentTimeMillis();
        Calendar cal = Utils.getCalendar(currentTime);

        StringBuilder sb = new StringBuilder();
        sb.append(cal.get(Calendar.YEAR)).append("-").append(cal.get(Calendar.MONTH)+1).append("-").append(cal.get(Calendar.DAY_OF_MONTH)).append(" ");
        sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(":").append(cal.get(Calendar.MINUTE)).append(":").append(cal.get(Calendar.SECOND));

        reqTime = sb.toString();
	}

	// Escapes user-supplied text so it cannot break the XML request.
	private static String escapeXml(String s)
	{
		// A null result is rendered by String.format as the literal text "null".
		if(s == null)
			return null;
		// The ampersand must be replaced first; done later, the "&lt;" produced for "<" would
		// become "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private void writeStream(OutputStream out) throws IOException
    {
		// Coordinates are inserted unescaped because they are either Double.toString output or
		// empty strings.
		String answer = String.format(REQUEST_TEMPLATE, reqTime, id, escapeXml(phone), escapeXml(name), latSrc, lonSrc, escapeXml(addressFrom), latDest, lonDest, escapeXml(addressTo), escapeXml(note), escapeXml(evacTime));
        // getBytes() uses the platform default charset, which on Android is UTF-8, matching the
        // declared encoding.
        out.write(answer.getBytes());
    }

	private Handler handler;

	public void request() 
	{
		// The Handler binds to the calling thread's Looper; constructing it on a thread without
		// one throws.
		handler = new Handler();
		(new Thread()
		{
			public void run()
			{
				threadFunc();
			}
		}).start();
		// This line runs immediately after the thread starts, before the network exchange has
		// completed.
		System.out.println("request of evac finished");
	}

	private void threadFunc() 
	{
		boolean ok = requestEvac();
		// Clears anything still queued on the handler, so that only this outcome's runnable is
		// pending.
		handler.removeCallbacksAndMessages(null);
		if(ok)
			handler.post(requestSent);
		else
			state = STATE_TIMEOUT;
		Log.d(TAG, "threadFunc stoped");
	}

	
	/**
	 * Runs on the thread that called request(), not on the worker thread.
	 */
	private Runnable requestSent = new Runnable()
	{
		public void run() 
		{
			state = STATE_SENT_OK;
		}
	};
	
	private boolean requestEvac()
	{
		HttpURLConnection conn = null;
		try
		{
			URL url = new URL(LOCATION_SERVER);
			conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds. When either expires, a SocketTimeoutException,
            // which is an IOException, makes the method return false.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);
            conn.setDoInput(true);

        	// With doOutput set, HttpURLConnection sends the body as a POST.
        	OutputStream out = new BufferedOutputStream(conn.getOutputStream());
        	state = STATE_SEND;
            writeStream(out);
            out.close();

			// The cast holds because readFeed builds an ArrayList. getInputStream throws an
			// IOException for HTTP error statuses, which yields false.
			ArrayList<Meta> list = (ArrayList<Meta>) parse(conn.getInputStream());

			// Only the first meta entry is checked, and a reply without one counts as success. A
			// missing or empty error_code makes parseInt throw a NumberFormatException, which the
			// generic catch turns into false.
			if (list != null && !list.isEmpty()) {
				Meta meta_item = list.get(0);
				int result = Integer.parseInt(meta_item.error_code);
				if (result != 0)
					return false;
			}
			return true;
		}
		catch(MalformedURLException e) {}
		catch(IOException ex)
		{
			Log.e(TAG, "evac request failed", ex);
			return false;
		}
		catch(Exception ex)
		{
			Log.e(TAG, "evac request failed", ex);
			return false;
		}
		finally
		{
			// Runs on every path, including the early return for a non-zero code.
			if(conn != null)
				conn.disconnect();
		}
		
        // Reached only after a MalformedURLException, whose handler is empty.
        return false;
	}
	
	
	/**
	 * A null namespace passed to require means the namespace is not checked.
	 */
	private static final String ns = null;

    public List parse (InputStream in)
            throws XmlPullParserException, IOException 
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration; nextTag then
            // positions on the root start tag.
            parser.setInput(in, null);
            parser.nextTag();
            return readFeed(parser);
        }

        private List readFeed (XmlPullParser parser)
            throws XmlPullParserException, IOException
        {
            List entries = new ArrayList();

            // A root other than <response> throws XmlPullParserException, which requestEvac's
            // catch turns into false.
            parser.require(XmlPullParser.START_TAG, ns, "response");

            // Stops at the root's end tag. Each meta child is parsed, and any other child is
            // skipped together with its whole subtree.
            while (parser.next() != XmlPullParser.END_TAG) 
            {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                String name = parser.getName();

                if (name.equals("meta"))
                {
                    entries.add(readEntry(parser));
                }
                else {
                    skip(parser);
                }
            }
            return entries;
        }
    
        private Meta readEntry (XmlPullParser parser)
                throws XmlPullParserException, IOException 
            {
                parser.require(XmlPullParser.START_TAG, ns, "meta");

                String error_code = null;
                String error_msg = null;

                // If a tag repeats, its last value wins; an absent tag leaves that field null.
                while (parser.next() != XmlPullParser.END_TAG) 
                {
                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                    String name = parser.getName();

                    if (name.equals("error_code"))
                    {
                        error_code = readCode(parser, "error_code");
                    }
                    else if (name.equals("error_message"))
                    {
                        error_msg = readCode(parser, "error_message");
                    }
                    else 
                    {
                        skip(parser);
                    }
                }
                return new Meta (error_code, error_msg);
            }

            
            // Processes error tags in the feed.
            private String readCode (XmlPullParser parser, String tagName)
                    throws IOException, XmlPullParserException 
                {
                    parser.require(XmlPullParser.START_TAG, ns, tagName);
                    String result = readText(parser);
                    parser.require(XmlPullParser.END_TAG, ns, tagName);
                    return result;
                }

                // Extracts the text value of the current tag.
                private String readText (XmlPullParser parser)
                    throws IOException, XmlPullParserException 
                {
                    String result = "";
                    // For an empty element, next() returns END_TAG at once and "" is returned.
                    // After text, nextTag moves to the end tag that readCode requires.
                    if (parser.next() == XmlPullParser.TEXT) 
                    {
                        result = parser.getText();
                        parser.nextTag();
                    }
                    return result;
                }
    

            private void skip (XmlPullParser parser)
                    throws XmlPullParserException, IOException {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    throw new IllegalStateException();
                }
                // Counts nesting from the current start tag. For <a><b/></a>: b opens, giving 2, b
                // closes, giving 1, and a closes, giving 0. It stops on a's end tag, so the
                // caller's next() continues with the sibling.
                int depth = 1;
                while (depth != 0) {
                    switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                    }
                }
            }

	/**
	 * Holds the error_code and error_message text of one meta element exactly as read. Either
	 * value is null when its tag is absent. Instances come only from readEntry.
	 */
	public static class Meta 
	{
		public final String error_code;
		public final String error_msg;

		
		private Meta(String error_code, String error_msg) 
		{
			this.error_code = error_code;
			this.error_msg = error_msg;
		}
	}
}
