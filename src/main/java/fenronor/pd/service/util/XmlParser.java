/*
 * Parses XML into a DOM and pulls route data out of it, in one of two ways. The String constructor
 * parses text into `document`, which the route getters (travel time, YOURS points and distance,
 * Google points) then read; if it was never set they return 0 or an empty list. The protected
 * constructor instead fetches XML from a URL built by MobilityService.serverUrl and, for each node
 * named nodeName, stores the text of each named child as one String[] row in `elements`. Every tag
 * name and log message is built at run time by decodeString from the encodedBytes table.
 */
package fenronor.pd.service.util;

import fenronor.pd.service.MobilityService;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * class contains XML parser.
 */
public class XmlParser {
	/**
	 * Non-static inner class, so creating one needs an enclosing XmlParser; it stores whatever
	 * values the caller passes as lat and lon.
	 */
	public class RoutePoint {
		public RoutePoint(double lat_, double lon_) {
			lat = lat_;
			lon = lon_;
		}

		public double lat;
		public double lon;
	}
	
	/** The node name. */
	String nodeName;
	
	/** The element names. */
	String[] elementNames;
	
	/** The elements. */
	ArrayList<String[]> elements = new ArrayList<String[]>();
	
	/** The document. */
	Document document;
	
	
	/**
	 * Instantiates a new xml parser.
	 */
	public XmlParser(){
		
	}
	
	/**
	 * create xml parser for given string
	 * @param xmlString
	 */
	public XmlParser(String xmlString){
		// A null string leaves document null, so every route getter falls back to 0 or an empty
		// list.
		if (xmlString != null) {
			try {
				// getBytes uses the platform default charset, so non-ASCII text depends on the
				// device setting.
				InputStream is = new ByteArrayInputStream(xmlString.getBytes());
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db;
				db = dbf.newDocumentBuilder();
				document = db.parse(is);
				// normalize merges adjacent text nodes, so the getFirstChild calls in the getters
				// see a whole text value.
				if (document != null)
					document.getDocumentElement().normalize();
			} catch (IOException e) {
				// Failures are logged and swallowed; if parse throws, document is never assigned
				// and stays null.
				Log.i(decodeString(-encodedBytes[40], encodedBytes[5], encodedBytes[5] | 0x40),
						decodeString(encodedBytes[3] + 1, encodedBytes[15], encodedBytes[15] | 0x3f) + e);
			} catch (SAXException e) {
				Log.i(decodeString(-encodedBytes[40], encodedBytes[5], encodedBytes[5] | 0x40),
						decodeString(encodedBytes[3] + 1, encodedBytes[15], encodedBytes[15] | 0x3f) + e);
			} catch (ParserConfigurationException e) {
				Log.i(decodeString(-encodedBytes[40], encodedBytes[5], encodedBytes[5] | 0x40),
						decodeString(encodedBytes[3] + 1, encodedBytes[15], encodedBytes[15] | 0x3f) + e);
			} catch (NullPointerException e) {
				Log.i(decodeString(-encodedBytes[40], encodedBytes[5], encodedBytes[5] | 0x40),
						decodeString(encodedBytes[3] + 1, encodedBytes[15], encodedBytes[15] | 0x3f) + e);
			}
		}
	}
	
	
	/**
	 * Instantiates a new xml parser.
	 *
	 * @param urlString the url string
	 * @param nodeName the node name
	 * @param elementNames the element names
	 */
	protected XmlParser(String urlString, String nodeName, String[] elementNames){

		// Stored before fetching, so GetNodeName and GetElementNames still answer when the fetch
		// fails.
		this.nodeName = nodeName;
		this.elementNames = elementNames;

		URL url;
		try {
			// A malformed URL is rethrown unchecked, unlike the fetch and parse failures below,
			// which are only printed.
			url = new URL(MobilityService.serverUrl(urlString));
		
		} catch (MalformedURLException e) {

			throw new RuntimeException(e);
		}

		try {

			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(new InputSource(url.openStream()));
			
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName(this.nodeName);

			// Example: two matching nodes and elementNames {a, b} give two rows of length 2 in
			// elements.
			for (int s = 0; s < nodeList.getLength(); s++) {

				Node node = nodeList.item(s);
				Element domElement = (Element) node;

				String[] elementValues = new String[elementNames.length];

				for (int ii = 0; ii < elementNames.length; ii++){
					NodeList valueElementList = domElement.getElementsByTagName(this.elementNames[ii]);
					// Takes the first matching descendant; if none exists valueElement is null,
					// the next line throws, and the catch ends the whole loop, keeping only rows
					// already added.
					Element valueElement    = (Element)valueElementList.item(0);
					NodeList textValueList  = valueElement.getChildNodes();
					// An element with no children gives an empty string rather than null.
					if (textValueList.item(0) != null)
						elementValues[ii] = textValueList.item(0).getNodeValue();
					else
						elementValues[ii] = "";
				}

				elements.add(elementValues);
			}               
		} catch (Exception e) {
			// Any failure is printed to standard output; elements keeps whatever rows were
			// complete.
			System.out.println(decodeString(encodedBytes[60] - 1, encodedBytes[15], encodedBytes[15] | 0x4e) + e);
		}

	}
	
	
	/**
	 * Gets the document.
	 *
	 * @return the document
	 */
	public Document getDocument(){
		return document;
	}

	
	/**
	 * Gets the route travel time.
	 *
	 * @return the route travel time
	 */
	public int getRouteTravelTime(){
		if (document != null){
			Node route  = document.getElementsByTagName(decodeString(encodedBytes[10], encodedBytes[54], 106)).item(0);
			// Reads the first matching element's first child text as an integer; a missing element
			// or non-numeric text throws, uncaught.
			return Integer.valueOf(route.getFirstChild().getNodeValue()).intValue();
		}
		return 0; 
	}
	
	public List<RoutePoint> getYOURSRouteElements() {
		List<RoutePoint> list = new ArrayList<XmlParser.RoutePoint>();
		if (document != null) {
			NodeList nodes = document.getElementsByTagName(decodeString(30, encodedBytes[25], 89));
			Node element = nodes.item(0);
			String s = element.getFirstChild().getNodeValue();
			if (s != null) {
				// Splits the text into tokens on one separator; each token is then split at the
				// first occurrence of a second separator.
				StringTokenizer st = new StringTokenizer(s, decodeString(encodedBytes[15], -encodedBytes[7], encodedBytes[15]));
				if (st != null) {
					while (st.hasMoreTokens()) {
						String ptStr = st.nextToken();
						int endLat = ptStr.indexOf(decodeString(encodedBytes[15], -encodedBytes[7], -encodedBytes[70])); 
						// Tokens lacking the second separator are skipped silently.
						if (endLat != -1) {
							String lat = ptStr.substring(0,  endLat);
							String lon = ptStr.substring(endLat + 1);
							// The text after the separator is passed as the constructor's lat
							// argument and the text before it as lon.
							list.add(new RoutePoint(new Double(lon).doubleValue(), new Double(lat).doubleValue()));
						}
					}					
				}
			}
		}
		return list;		
	}
	public double getYOURSDistance() {
		double dst = 0.0;
		if (document != null) {
			NodeList nodes = document.getElementsByTagName(decodeString(encodedBytes[25] - 1, -encodedBytes[55], 90));
			Node element = nodes.item(0);
			String s = element.getFirstChild().getNodeValue();
			if (s != null) {
				dst = Double.valueOf(s);
			}
		}
		// Scales by 1000 and rounds to the nearest whole number, e.g. 12.3456 becomes 12346.0; the
		// long from Math.round is widened back to double.
		return Math.round(dst*1000.0);
	}
	
	/**
	 * Gets the google route elements.
	 *
	 * @return the google route elements
	 */
	public List<RoutePoint> getGoogleRouteElements(){
		List<RoutePoint> list = new ArrayList<XmlParser.RoutePoint>();
		if (document != null){
			
			// A chain of first-match lookups from the root down to the placemark list; any missing
			// element throws NullPointerException, which is not caught here.
			Element kmlElement = (Element)document.getElementsByTagName(decodeString(-encodedBytes[61], -encodedBytes[40], baseOffset + 4)).item(0);
			Element docElement = (Element)kmlElement.getElementsByTagName(decodeString(encodedBytes[3] - 1, -encodedBytes[33], baseOffset - 2)).item(0);
			NodeList placemarkList = docElement.getElementsByTagName(decodeString(40, -encodedBytes[28], baseOffset + 5));

			for (int ii = 0; ii < placemarkList.getLength(); ii++){
				// For index 0 an extra point is read through a different child tag than the loop
				// body uses, so the first placemark yields two points; three placemarks give four
				// points.
				if (ii == 0){
					Element placemarker = (Element)placemarkList.item(ii);
					Element lineElement = (Element)placemarker.getElementsByTagName(decodeString(baseOffset + 2, encodedBytes[43], encodedBytes[43] | 0x60)).item(0);
					Element latElement = (Element)lineElement.getElementsByTagName(decodeString(encodedBytes[15], -encodedBytes[33], baseOffset - 2)).item(0);
					Element lonElement = (Element)lineElement.getElementsByTagName(decodeString(encodedBytes[52], -encodedBytes[33], baseOffset - 2)).item(0);
					
					// Coordinates come from the first child text of each element; non-numeric text
					// throws NumberFormatException from the Double constructor.
					String lon = lonElement.getFirstChild().getNodeValue();
					String lat = latElement.getFirstChild().getNodeValue();
					
					list.add(new RoutePoint(new Double(lat).doubleValue(), new Double(lon).doubleValue()));
				}

				Element placemarker = (Element)placemarkList.item(ii);
				Element lineElement = (Element)placemarker.getElementsByTagName(decodeString(67, encodedBytes[25] - 1, (encodedBytes[25] - 1) | 0x50)).item(0);
				Element latElement = (Element)lineElement.getElementsByTagName(decodeString(encodedBytes[15], -encodedBytes[33], baseOffset - 2)).item(0);
				Element lonElement = (Element)lineElement.getElementsByTagName(decodeString(encodedBytes[52], -encodedBytes[33], baseOffset - 2)).item(0);
				
				String lon = lonElement.getFirstChild().getNodeValue();
				String lat = latElement.getFirstChild().getNodeValue();
				
				list.add(new RoutePoint(new Double(lat).doubleValue(), new Double(lon).doubleValue()));
			}
		}
		return list;
    }

	/**
	 * Gets the node name.
	 *
	 * @return the node name
	 */
	public String GetNodeName(){
		return nodeName;
	}

	/**
	 * Gets the element names.
	 *
	 * @return the element names
	 */
	public String[] GetElementNames(){
		return this.elementNames;
	}

	/**
	 * Gets the elements.
	 *
	 * @return the elements
	 */
	public ArrayList<String[]> GetElements(){
		// Returns the field itself, so changes by a caller are seen by this parser.
		return this.elements;
	}
	
	/**
	 * Read only by decodeString; each string is the running sum over a run of these bytes.
	 */
	private static final byte[] encodedBytes = 
	{ 0x17, 0x64, 0x40, 0x4F, (byte) 0xF0, 0x0E, (byte) 0xF9, (byte) 0xEA, 0x10, (byte) 0xEA, 0x02, 0x03, 
		(byte) 0xF0, (byte) 0xFF, (byte) 0xF3, 0x00, 0x05, (byte) 0xFC, (byte) 0xE8, 0x08, 
		(byte) 0xF0, (byte) 0xFD, 0x10, (byte) 0xFA, (byte) 0xDF, 0x0C, 0x0C, (byte) 0xFC, 
		(byte) 0xED, 0x08, (byte) 0xF8, 0x01, (byte) 0xFA, (byte) 0xEC, 0x07, (byte) 0xFB, 
		(byte) 0xFE, (byte) 0xED, 0x00, 0x00, (byte) 0xEE, 0x0E, (byte) 0xEC, 0x09, (byte) 0xFC, (byte) 0xEC, 0x06, (byte) 0xFD, 
		(byte) 0xF4, (byte) 0xF0, (byte) 0xFA, (byte) 0xCF, 0x2B, 0x0C, 0x0D, (byte) 0xF1, 
		0x00, (byte) 0xF4, (byte) 0xB4, 0x20, 0x2E, (byte) 0xE6, 0x08, (byte) 0xF0, 0x0A, (byte) 0xF0, 0x01, (byte) 0xFA, (byte) 0xAD, 0x18, 
		(byte) 0xDE, 0x04, (byte) 0xF1, (byte) 0xF6, 0x08, (byte) 0xFE, (byte) 0xEF, (byte) 0xF9, 0x0E, (byte) 0xF0, 0x01, (byte) 0xFA, (byte) 0xF4, (byte) 0xFD, 0x25, (byte) 0xFB, 
		(byte) 0xFD, (byte) 0xEB, (byte) 0xB6, 0x52, (byte) 0xED, 0x06, (byte) 0xEF, (byte) 0xB3, 0x4B, (byte) 0xEC, 0x0C, (byte) 0xFC, (byte) 0xF1, 0x00, (byte) 0xF4, (byte) 0xB4, 
		0x53, (byte) 0xF0, (byte) 0xFA, (byte) 0xAF, (byte) 0xFC, (byte) 0xE8, 0x0C, (byte) 0xFD, (byte) 0xE6, 0x08, (byte) 0xFE, (byte) 0xEF, (byte) 0xF9, 0x0E, (byte) 0xF0, 0x01, 
		(byte) 0xFA };
	
	/**
	 * Static and not final; several call sites derive their charAdjust argument from it.
	 */
	private static int baseOffset = 100;

	/**
	 * Builds a string from encodedBytes: each character is the running sum of
	 * the table bytes (plus 5 per step), starting at charAdjust + 10.
	 */
	private static String decodeString(int stringPos, int positionAdjust, int charAdjust) {
		// The first character is charAdjust + 10, each next one adds the table byte at bytePos
		// plus 5, and the length is 23 - positionAdjust; with stringPos 0, reading starts at table
		// index 4.
		int bytePos = stringPos + 4;
		int out = -1;
		int value = charAdjust + 10;
		int stringLength = 23 - positionAdjust;
		byte[] bytes = encodedBytes;
		// positionAdjust must be below 23: a length of 0 throws ArrayIndexOutOfBoundsException on
		// the first store, and a negative length throws NegativeArraySizeException.
		byte[] target = new byte[stringLength];
		int last = stringLength - 1;
		if (bytes == null) {
			value = bytePos + value + 5;
			bytePos++;
		}

		while (true) {
			out++;
			// The cast keeps only the low 8 bits of the running value.
			target[out] = (byte) value;
			if (out == last) {
				// The hibyte-0 String constructor maps each byte to the char (byte & 0xff); intern
				// returns the canonical shared instance.
				return new String(target, 0).intern();
			}
			value = bytes[bytePos] + value + 5;
			bytePos++;
		}
	}

}
