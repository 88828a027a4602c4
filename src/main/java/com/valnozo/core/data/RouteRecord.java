/*
 * An immutable route entry. The string constructor takes the key, the count text, the label, the
 * timestamp text and the source, in that order, and marks the record invalid when either number
 * fails to parse.
 */
package com.valnozo.core.data;

public class RouteRecord {
	public final String key;
	public final String label;
	public final String source;
	public final int    count;
	public final long   timestamp;
	public final boolean valid;

	public RouteRecord(String k, String sc, String l, String st, String s) {
		int sc_int = 0;
		long lts = 0;
		
    	key = new String(k);
    	label = new String(l);
    	source = new String(s);
    	boolean ret = true;
    	try {
			sc_int = Integer.parseInt(sc);
			// If the count parses but this fails, the parsed count is kept and the timestamp stays
			// 0.
			lts    = Long.parseLong(st);
		} catch (NumberFormatException e) {
			ret = false;
		}
		finally {
			valid = ret;
		}
		
		count = sc_int;
	    timestamp    = lts;
	}

	public RouteRecord(String k, int sc, String l, long st, String s) {
		key = new String(k);
    	label = new String(l);
    	source = new String(s);
	
    	count = sc;
	    timestamp    = st;
	    valid = true;
	}

}
