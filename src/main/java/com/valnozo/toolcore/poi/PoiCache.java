/*
 * Keeps points of interest in memory for area queries, either in a spatial TimerSource index (the
 * default, since useIndex starts true) or in a HashMap keyed by getKey. update merges each
 * incoming item into an existing one at the same position or adds it, and stores a new item's
 * distance from the given location as value field 0. nearby loads from storage on first use,
 * trying poi.json and then parkings.poi, and returns the items inside a box around the location.
 * save writes indexed items to parkings.poi, the file loadParkings reads back with Gson.
 */
package com.valnozo.toolcore.poi;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.valnozo.toolcore.events.timer.TimerSource;
import com.valnozo.toolcore.geo.BoundingBox;
import com.valnozo.toolcore.parking.ParkingLot;
import com.valnozo.toolcore.util.JsonFields;
import com.valnozo.toolcore.util.StorageUtils;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiCache {
	/**
	 * Holds items only when useIndex is false; in index mode the index plays the same role.
	 */
	private final HashMap<Long, PoiItem> items = new HashMap<Long, PoiItem>();
	private float nearRange = 1000f;
	private float farRange = 3000f;
	
	/**
	 * Set once a storage file has been handled, so in map mode nearby stops reloading on later
	 * calls; loadParkings also sets it when its file can't be read.
	 */
	private boolean loaded = false;
	/**
	 * Created by the first buildIndex call and null until items are added or loaded; every access
	 * to it synchronizes on the index object.
	 */
	private TimerSource index = null;

	private final Context context;
	private boolean useIndex = true;
	
	public PoiCache(Context context){
		this.context = context;
		
	}
	
	public void update(List<PoiItem> lots, Location location){
		if (lots == null || lots.size() == 0) return;
		
		if (useIndex){
			// The bounds must cover the new lots before they are inserted, so buildIndex runs
			// first and may create or resize the index.
			buildIndex(lots);
			updateIndex(lots, location);
		} else {
			for (PoiItem sItem : lots){
				PoiItem dItem = items.get(sItem.getKey());
				if (dItem == null){
					// Field 0 holds the distance from the current location, which
					// PoiRecord.Comparators.byValue sorts on; with no location it is left unset.
					if (location != null)
						sItem.setValue(0, sItem.distanceTo(location.getLatitude(), location.getLongitude()));
					items.put(sItem.getKey(), sItem);
				} else {
					dItem.merge(sItem);
				}
			}
		}
		
	}
	
	private void updateIndex(List<PoiItem> lots, Location location) {
		synchronized (index){
			for (PoiItem sItem : lots){
				// Lookup is by exact E6 position, so an item at the same coordinates as a stored
				// one is merged into it instead of added.
				PoiItem dItem = index.find(sItem.getLonE6(), sItem.getLatE6(), null);
				if (dItem == null){
					if (location != null)
						sItem.setValue(0, sItem.distanceTo(location.getLatitude(), location.getLongitude()));
					index.add(sItem);
				} else {
					dItem.merge(sItem);
				}
			}
		}		
	}

	/**
	 * Determine current cache index area by all PoiItems
	 */
	private void buildIndex(List<PoiItem> lots) {
    	// Starting at the opposite extremes lets the first item set all four bounds; a single item
    	// at lon 2,000,000 and lat 48,000,000 gives a zero-size box at that point.
    	long minLatE6 = Long.MAX_VALUE;
    	long minLonE6 = Long.MAX_VALUE;
    	long maxLatE6 = Long.MIN_VALUE;
    	long maxLonE6 = Long.MIN_VALUE;
    	
    	for (PoiItem item : lots){
    		long lon = item.getLonE6(); 
    		long lat = item.getLatE6();
    		if (minLonE6 > lon) { minLonE6 = lon; }
    		if (minLatE6 > lat) { minLatE6 = lat; }
    		if (maxLonE6 < lon) { maxLonE6 = lon; }
    		if (maxLatE6 < lat) { maxLatE6 = lat; }
    	}
    	
		// Each axis keeps the wider of the new extent and the current box, so the result is their
		// union; resize runs only when some lot lies outside the current box.
		boolean needRebuild = false;

		if (index != null){
			synchronized (index){
				BoundingBox box = index.getBounds();
				// northWest carries the minimum longitude and maximum latitude, and southEast
				// carries the maximum longitude and minimum latitude.
				if (minLonE6 < box.northWest.lonE6)	{ needRebuild = true; } else { minLonE6 = box.northWest.lonE6; }
				if (minLatE6 < box.southEast.latE6)	{ needRebuild = true; } else { minLatE6 = box.southEast.latE6; }
				if (maxLonE6 > box.southEast.lonE6)	{ needRebuild = true; } else { maxLonE6 = box.southEast.lonE6; }
				if (maxLatE6 > box.northWest.latE6)	{ needRebuild = true; } else { maxLatE6 = box.northWest.latE6; }

				if (needRebuild){
					index.resize(minLonE6,  minLatE6,  maxLonE6,  maxLatE6);
				}
			}
		} else {
			index = new TimerSource(minLonE6,  minLatE6,  maxLonE6,  maxLatE6);
		}
	}
	
	/**
	 * Return PoiItem controlled by given key, null otherwise
	 * 
	 * @param key unique item's key based on latitude and longitude
	 */
	public PoiItem get(long key){
		// The key packs the position, so it is decoded back to coordinates for a positional lookup
		// in index mode.
		long latE6 = PoiRecord.decodeLatitude(key);
		long lonE6 = PoiRecord.decodeLongitude(key);
		return useIndex? (index != null ? index.find(lonE6, latE6, null) : null) : items.get(key);
	}
	
	/**
	 * Selects Parkings near current location and range in meters
	 */
	public List<PoiItem> nearby(Location location, float range){
		
		if (useIndex){
			if (index == null){
				loadFile("poi.json");
				if (!loaded)
					loadParkings();
			}
			// Returns null, not an empty list, when neither storage file produced an index.
			if (index == null) return null;
		} else {
			if (items.size() == 0 && !loaded){
				loadFile("poi.json");
				if (!loaded)
					loadParkings();
			}
		}
		
		BoundingBox area = new BoundingBox(location, range);
		long start = System.currentTimeMillis();
		
		ArrayList<PoiItem> results;
		if (useIndex){
			// The arguments are minimum longitude, minimum latitude, maximum longitude and maximum
			// latitude, taken from the box corners.
			results = (ArrayList<PoiItem>) index.query(area.northWest.lonE6, area.southEast.latE6, area.southEast.lonE6, area.northWest.latE6); 
		} else {
			results = new ArrayList<PoiItem>();
			for (PoiItem item : items.values()){
				if (area.contains(item.getLatitude(), item.getLongitude()))
					results.add(item);
			}
		}
		long finish = System.currentTimeMillis();
		
		return results;
	}

	
	
	private void loadParkings(){
		String json = null;

		File storage = StorageUtils.getStorageDir(context);
		if (storage == null) return;
		File cacheFile = new File(storage, "parkings.poi");
		
		FileInputStream inFile = null;

		try {
			inFile = new FileInputStream(cacheFile);
			FileChannel channel = inFile.getChannel();
			// Maps the whole file read-only and decodes it with the platform default charset.
			MappedByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
			json = Charset.defaultCharset().decode(byteBuffer).toString();
		} catch (FileNotFoundException e1) {
			Log.e("PoiCache", e1.getMessage());
		} catch (IOException e1) {
			Log.e("PoiCache", e1.getMessage());
		} finally {
			 if (inFile!=null){
			    try {
			    	inFile.close();
				} catch (IOException e1) {
					Log.e("PoiCache", e1.getMessage());
				}
			 }
		}

		// A missing or unreadable file still marks the cache loaded, so map mode does not retry it
		// on every nearby call.
		if (json == null) { loaded = true; return; }

		JsonParser parser = new JsonParser();
		JsonArray array = parser.parse(json).getAsJsonArray();
		ArrayList<PoiItem> lots = new ArrayList<PoiItem>();
		
		if (array != null) {
			Gson gson = new Gson();
			
			for (int i = 0; i < array.size(); i++) {
				ParkingLot lot;
				try {
					lot = gson.fromJson(array.get(i), ParkingLot.class);
					// An entry that fails to bind is logged and skipped; the other entries are
					// still loaded.
					if (useIndex)
						lots.add(lot);
					else
						items.put(lot.getKey(), lot);
				} catch (JsonSyntaxException e) {
					Log.e("PoiCache", e.getMessage());
				}
			}
			loaded = true;
		}
		
		if (useIndex && lots.size() > 0) {
			buildIndex(lots);
			// No caller location exists here, so the distances in field 0 are measured from the
			// centre of the index bounds.
			updateIndex(lots, index.getBounds().getCenter());
		}

	}
	
	private void loadFile(String filename){
		
		if (filename == null) filename = "poi.json";
		
		String jsonStr = null;
		long time = System.currentTimeMillis();

		File storage = StorageUtils.getStorageDir(context);
		if (storage == null){
			return;
		}
		
		File cacheFile = new File(storage, filename);
		
		FileInputStream inFile = null;

		try {
			inFile = new FileInputStream(cacheFile);
			FileChannel channel = inFile.getChannel();
			MappedByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
			jsonStr = Charset.defaultCharset().decode(byteBuffer).toString();
		} catch (FileNotFoundException e1) {
			Log.e("PoiCache", e1.getMessage());

		} catch (IOException e1) {
			Log.e("PoiCache", e1.getMessage());
		} finally {
			 if (inFile!=null){
			    try {
			    	inFile.close();
				} catch (IOException e1) {
					Log.e("PoiCache", e1.getMessage());
				}
			 }
		}
		
		// Missing or unreadable file leaves the cache unloaded, so nearby falls back to the
		// parkings.poi cache.
		if (jsonStr == null) {return;}

		JSONArray jo = null;
		try {
			jo =new JSONArray(jsonStr);
		} catch (JSONException e1) {
		}

		if (jo != null) {
		
			ArrayList<PoiItem> lots = new ArrayList<PoiItem>();
			int count = 0;
			
			for (int i = 0; i < jo.length(); i++){
				try {
					JSONObject o =  jo.getJSONObject(i);
					int lat = 0;
					int lon = 0;
					ParkingLot lot;
					try {
						
						// Coordinates are read as strings and then parsed; a missing field leaves
						// 0, and a non-numeric one skips the entry.
						String str = JsonFields.getString("latE6", o, null);
						if (str != null)
							lat = Integer.parseInt(str);
						str = JsonFields.getString("lonE6", o, null);
						if (str != null)
							lon = Integer.parseInt(str);
					} catch (NumberFormatException e) {
						Log.e("PoiCache", e.getMessage());
						continue;
					}
					
					try {
						lot = new ParkingLot(lat, lon, o);
						if (lot != null){
							if (useIndex)
								lots.add(lot);
							else
								items.put(lot.getKey(), lot);
							count++;
						}
					} catch (NumberFormatException e) {
					}
	    			
				} catch (JSONException e) {
					// An element that is not a JSON object ends the loop, so entries after it are
					// dropped while earlier ones are kept.
					break;
				}
				
			}
			
			if (useIndex && lots.size() > 0) {
				buildIndex(lots);
				updateIndex(lots, index.getBounds().getCenter());
			}
			
			// Set whenever the text parsed as a JSON array, even if no entry produced a lot.
			loaded = true;
		}

	}	
	
	private void writeFile(){
		
		File storage = StorageUtils.getStorageDir(context);
		if (storage == null) {
			return;
		}
		if (index == null) {
			return;
		}
		Gson gson = new Gson();
		
		ArrayList<ParkingLot> lots = new ArrayList<ParkingLot>();
		int n = 0;
		// n rises by two per item and the loop stops once it exceeds lim, so at most 501 items are
		// written; after the 501st, n is 1002.
		int lim = 1000;
		List<PoiItem> items = index.getItems();
		if (items == null) {
			return;
		}
		for (PoiItem item : items){
			// Each indexed item is cast to ParkingLot so that Gson serialises the lot's fields.
			lots.add((ParkingLot) item);
			n++; n++;
			if (n > lim)
				break;
		}
		String jsonStr = gson.toJson(lots);
		
		File cacheFile = new File(storage, "parkings.poi");
		FileWriter inFile = null;
		
		
		try {
			// FileWriter replaces any earlier content of parkings.poi, which loadParkings reads on
			// a later load.
			cacheFile.createNewFile();
			inFile = new FileWriter(cacheFile);
			inFile.write(jsonStr);
			inFile.flush();
			inFile.close();
		} catch (IOException e1) {
			Log.e("PoiCache", e1.getMessage());
		}
	}
	
	public void save() {
		writeFile();
	}

	

	

	
	
	
}
