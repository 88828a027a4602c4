/*
 * Holds a context and a Geocoder that the constructor creates for the default locale, alongside a
 * shared static list, a busy flag and a queue; the class has no methods beyond the constructor.
 */
package com.valnozo.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class GeocoderCache {
	private Context context = null;
	private Geocoder geocoder = null;
	public Address address = null;

	static String noAddressMessage = "No address found";
	private static ArrayList<Object> cache = new ArrayList<Object>();
	private AtomicBoolean busy = new AtomicBoolean(false);
	private ArrayList<Object> queue = new ArrayList<Object>();
	

	public GeocoderCache(Context c){
		context = c;
		geocoder = new Geocoder(context, Locale.getDefault());
	}

}
