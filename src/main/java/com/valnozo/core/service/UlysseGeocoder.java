/*
 * Reverse geocodes a latitude and longitude by sending a GET request to a remote geocoding service
 * that answers in XML, then streaming the reply through a SAX handler. reverseGeocode opens the
 * connection, gives the XML reader an entity resolver and the handler, parses, and wraps the
 * handler's single Address in a list. The handler keeps one flag per tracked element and gathers
 * text into a shared builder while a flag is set. When the element closes, it copies that text
 * into the matching Address field.
 */
package com.valnozo.core.service;

import android.location.Address;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UlysseGeocoder {
	
	/**
	 * Sent as the last query parameter of every request; being static, it is shared by all
	 * instances.
	 */
	private static String sMapK = "YOUR_MAPS_API_KEY";
	
	/**
	 * Element names the handler matches case-insensitively; opening a Placemark starts a new
	 * Address, and status with its nested code carries the reply's status code.
	 */
	private static final String TAG_PLACEMARK = "Placemark";
	private static final String TAG_ADDRESS_DETAILS = "AddressDetails";
	private static final String TAG_ADMIN_AREA_NAME = "AdministrativeAreaName";
	private static final String TAG_SUBADMIN_AREA_NAME = "SubAdministrativeAreaName";
	private static final String TAG_LOCALITY_NAME = "LocalityName";
	private static final String TAG_THOROUGHFARE_NAME = "ThoroughfareName";
	private static final String TAG_COUNTRY_CODE = "CountryNameCode";
	private static final String TAG_COUNTRY_NAME = "CountryName";
	private static final String TAG_POSTAL_CODE_NUMBER = "PostalCodeNumber";
	private static final String TAG_ADDRESS_LINE = "address";
	private static final String TAG_STATUS = "status";
	private static final String TAG_STATUS_CODE = "code";
	
	
	/**
	 * Returns null when anything in the parse block throws, because the exception is caught while
	 * addressList is still null; errors while building the URL or connecting reach the caller. If
	 * the reply has no Placemark, the list holds one null entry.
	 */
	public List<Address> reverseGeocode(double latitude, double longitude) throws ProtocolException, 
		IOException, MalformedURLException, IllegalAccessError {
		
		HttpURLConnection connection;
		ArrayList<Address> addressList = null;
		// Coordinates go in as latitude,longitude through Double.toString, e.g. 48.85 and 2.35
		// give q=48.85,2.35, and the key is appended last.
		URL serverUrl = new URL("http://maps.google.com/maps/geo?q=" + Double.toString(latitude) + "," +  Double.toString(longitude) +
				"&output=xml&oe=utf8&sensor=true&key=" + sMapK);
		connection = (HttpURLConnection) serverUrl.openConnection();
		connection.setRequestMethod("GET");
	    connection.setDoOutput(true);
	    // A read that waits longer than 10000 ms, ten seconds, throws inside the try below, so the
	    // method returns null.
	    connection.setReadTimeout(10000);
	    connection.connect();

	    try {
			InputStreamReader isr = new InputStreamReader(connection.getInputStream());
			InputSource source = new InputSource(isr);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xr = parser.getXMLReader();
			// never resolve external entities from the response
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity resolves to an empty stream, so the parser reads
					// nothing from the referenced location.
					return new InputSource(new StringReader(""));
				}
			});
			GoogleReverseGeocodeXmlHandler handler = new GoogleReverseGeocodeXmlHandler();
			xr.setContentHandler(handler);
			// Parsing is synchronous: all handler callbacks run before parse returns, so
			// getAddress below sees the final state.
			xr.parse(source);
			addressList = new ArrayList<Address>();
			addressList.add(handler.getAddress());
	    } catch (Exception e) {
	    }
		return addressList;
	}

	/**
	 * Inner class, so it reads the outer tag constants directly; SAX calls startDocument first,
	 * which creates the builder the other callbacks share.
	 */
	private class GoogleReverseGeocodeXmlHandler extends DefaultHandler {
		private boolean inStatus = false;
		private boolean inStatusCode = false;
		private boolean inLocalityName = false;
		private boolean inThoroughfare = false;
		private boolean inSubAdminAreaName = false;
		private boolean inAdminAreaName = false;
		private boolean inCountryName = false;
		private boolean inCountryCode = false;
		private boolean inPostalCodeNumber = false;
		private boolean inAddressLine = false;
		private boolean inAddressDetails = false;
		private boolean inFeatureName = false;
		private boolean inPremises = false;
		/**
		 * Set when the first Placemark closes; after that, endElement and characters change
		 * nothing.
		 */
		private boolean finished = false;
		private String statusCode = "200";
		private Address currAddress = null;
		private StringBuilder builder;

		public Address getAddress() {
			return currAddress;
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);

			// Text is kept only inside a tracked element and before the first Placemark ends; a
			// chunk whose first character is a newline or space is dropped whole, which discards
			// indentation between tags.
			if ((inLocalityName || inThoroughfare || inSubAdminAreaName
					|| inAdminAreaName || inCountryName || inCountryCode
					|| inPostalCodeNumber || inAddressLine
					|| inAddressDetails || inFeatureName || inPremises 
					|| inStatusCode) && !finished) {
				if (ch[start] != '\n' && ch[start] != ' ') {
					builder.append(ch, start, length);
				}
			}
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// Each Placemark gets a fresh Address in the device's default locale and clears the
			// field flags so none carry over from earlier elements.
			if (localName.equalsIgnoreCase(TAG_PLACEMARK)) {
				currAddress = new Address(Locale.getDefault());
				inLocalityName = false;
				inThoroughfare = false;
				inSubAdminAreaName = false;
				inAdminAreaName = false;
				inCountryName = false;
				inCountryCode = false;
				inPostalCodeNumber = false;
				inAddressLine = false;
				inAddressDetails = false;
				inFeatureName = false;
				inPremises = false;
			} else {
				if (localName.equalsIgnoreCase(TAG_STATUS)) {
					inStatus = true;
				} else if (localName.equalsIgnoreCase(TAG_STATUS_CODE)) {
					// A code element counts only when it is nested inside status.
					if (inStatus) {
						inStatusCode = true;
					}
				} else if (localName.equalsIgnoreCase(TAG_ADDRESS_LINE)) {
					inAddressLine = true;
				} else if (localName.equalsIgnoreCase(TAG_ADDRESS_DETAILS)) {
					inAddressDetails = true;
				} else if (localName.equalsIgnoreCase(TAG_COUNTRY_CODE)) {
					inCountryCode = true;
				} else if (localName.equalsIgnoreCase(TAG_COUNTRY_NAME)) {
					inCountryName = true;
				} else if (localName.equalsIgnoreCase(TAG_ADMIN_AREA_NAME)) {
					inAdminAreaName = true;
				} else if (localName.equalsIgnoreCase(TAG_SUBADMIN_AREA_NAME)) {
					inSubAdminAreaName = true;
				} else if (localName.equalsIgnoreCase(TAG_LOCALITY_NAME)) {
					inLocalityName = true;
				} else if (localName.equalsIgnoreCase(TAG_THOROUGHFARE_NAME)) {
					inThoroughfare = true;
				} else if (localName.equalsIgnoreCase(TAG_POSTAL_CODE_NUMBER)) {
					inPostalCodeNumber = true;
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
			if (!finished) {
				// Status code text is captured here because the chain below has no branch for
				// code.
				if (name.equalsIgnoreCase(TAG_STATUS_CODE)) {
					statusCode = builder.toString();
					inStatusCode = false;
				}

				if (name.equalsIgnoreCase(TAG_STATUS)) {
					inStatus = false;
				} else if (name.equalsIgnoreCase(TAG_COUNTRY_CODE)) {
					currAddress.setCountryCode(builder.toString());
					inCountryCode = false;
				} else if (name.equalsIgnoreCase(TAG_COUNTRY_NAME)) {
					currAddress.setCountryName(builder.toString());
					inCountryName = false;
				} else if (name.equalsIgnoreCase(TAG_ADMIN_AREA_NAME)) {
					currAddress.setAdminArea(builder.toString());
					inAdminAreaName = false;
				} else if (name.equalsIgnoreCase(TAG_SUBADMIN_AREA_NAME)) {
					currAddress.setSubAdminArea(builder.toString());
					inSubAdminAreaName = false;
				} else if (name.equalsIgnoreCase(TAG_LOCALITY_NAME)) {
					currAddress.setLocality(builder.toString());
					inLocalityName = false;
				} else if (name.equalsIgnoreCase(TAG_THOROUGHFARE_NAME)) {
					currAddress.setThoroughfare(builder.toString());
					inThoroughfare = false;
				} else if (name.equalsIgnoreCase(TAG_POSTAL_CODE_NUMBER)) {
					currAddress.setPostalCode(builder.toString());
					inPostalCodeNumber = false;
				} else if (name.equalsIgnoreCase(TAG_ADDRESS_LINE)) {
					// The address text goes to line index 0, so a later address element overwrites
					// it.
					currAddress.setAddressLine(0, builder.toString());
					inAddressLine = false;
				} else if (name.equalsIgnoreCase(TAG_PLACEMARK)) {
					finished = true;
				}

				// Clearing after every end tag keeps one element's text out of the next, e.g. once
				// LocalityName is stored, the following ThoroughfareName starts from an empty
				// builder.
				if (builder != null) {
					builder.setLength(0);
				}
			}
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// Each parse starts with a new, empty builder.
			builder = new StringBuilder();
		}
	}
}
