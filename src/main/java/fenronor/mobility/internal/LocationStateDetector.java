/*
 * Turns point-of-interest events into location state events. The constructor registers the handler
 * for POI_SCORE and POI_VISIT, and onEvent expects exactly two parameters: a score and a POI. The
 * POI's type string is matched case-insensitively against a fixed sequence of decoded names to
 * pick a UserStateLocationType, and an absent or unmatched type is logged and dropped. Otherwise a
 * LocationStateModel with the current time, the score and the matched type goes to the dispatcher
 * along with the original parameters.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.poi.POI;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;
import fenronor.pd.service.userstate.EventSource;
import fenronor.pd.service.userstate.LocationStateModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The location state engine that turns POI events into location state events
 * 
 */
public final class LocationStateDetector extends EventHandler {

    /**
     * Source table for decode; each call reads one contiguous slice, e.g. offset 90 with length 6
     * covers indices 90 to 95.
     */
    private static char[] encoded = {};
    private static long key = -2573685934695019534L;

    /**
     * Location state detector
     * 
     * @param dispatcher
     *            to events manipulation, bus
     * @param deviceState
     *            The device state
     * @param settings
     *            The current settings
     */
    public LocationStateDetector(final EventDispatcher dispatcher, final UserStateUpdater deviceState,
	    final ServiceDeviceState settings) {
	super(dispatcher, deviceState, settings);
	final List<EventSource> events = new ArrayList<EventSource>();
	events.add(EventSource.POI_SCORE);
	events.add(EventSource.POI_VISIT);
	register(events);
    }

    @Override
    public final void onEvent(final EventSource eventSource, final Object... params) {
	// Both malformed-input checks log the same decoded message (indices 0 to 46) and return
	// without dispatching anything.
	if (params == null) {
	    LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode(47, '\u0564', 0).intern());
	    return;
	}
	if (params.length != 2) {
	    LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode(47, '\u0564', 0).intern());
	    return;
	}

	// params 0 is the score of the POI
	final POI poi = (POI) params[1];
	// The cast throws ClassCastException if the second parameter is not a POI, and a null second
	// parameter fails here on getType.
	final String type = poi.getType();

	// create the location type
	UserStateLocationType poiType;

	if (type == null) {
	    poiType = UserStateLocationType.ALL;
	} else if (type.toLowerCase().equals(decode(6, '\0', 90).intern().toLowerCase())) {
	    poiType = UserStateLocationType.SCHOOL;
	} else if (type.toLowerCase().equals(decode(13, '\0', 96).intern().toLowerCase())) {
	    poiType = UserStateLocationType.MALL;
	} else if (type.toLowerCase().equals(decode(8, '\0', 109).intern().toLowerCase())) {
	    poiType = UserStateLocationType.DOG_PARK;
	} else if (type.toLowerCase().equals(decode(16, '\u25d2', 117).intern().toLowerCase())) {
	    poiType = UserStateLocationType.PLACE_OF_WORSHIP;
	} else if (type.toLowerCase().equals(decode(14, '\u8a1a', 133).intern().toLowerCase())) {
	    poiType = UserStateLocationType.POLICE_STATION;
	} else if (type.toLowerCase().equals(decode(11, '\0', 147).intern().toLowerCase())) {
	    poiType = UserStateLocationType.PARKING_LOT;
	} else if (type.toLowerCase().equals(decode(16, '\uda0a', 158).intern().toLowerCase())) {
	    poiType = UserStateLocationType.FOOTBALL_STADIUM;
	} else if (type.toLowerCase().equals(decode(3, '\0', 174).intern().toLowerCase())) {
	    poiType = UserStateLocationType.GYM;
	} else if (type.toLowerCase().equals(decode(7, '\uad3d', 177).intern().toLowerCase())) {
	    poiType = UserStateLocationType.AIRPORT;
	} else if (type.toLowerCase().equals(decode(6, '\u6dc3', 184).intern().toLowerCase())) {
	    poiType = UserStateLocationType.SPORTS;
	} else if (type.toLowerCase().equals(decode(15, '\u7de4', 190).intern().toLowerCase())) {
	    poiType = UserStateLocationType.RAILWAY_STATION;
	} else if (type.toLowerCase().equals(decode(5, '\0', 205).intern().toLowerCase())) {
	    poiType = UserStateLocationType.HOTEL;
	} else if (type.toLowerCase().equals(decode(10, '\0', 210).intern().toLowerCase())) {
	    poiType = UserStateLocationType.UNIVERSITY;
	} else if (type.toLowerCase().equals(decode(8, '\0', 220).intern().toLowerCase())) {
	    poiType = UserStateLocationType.HOSPITAL;
	} else if (type.toLowerCase().equals(decode(12, '\u1a6e', 228).intern().toLowerCase())) {
	    poiType = UserStateLocationType.FUEL_STATION;
	} else if (type.toLowerCase().equals(decode(4, '\0', 240).intern().toLowerCase())) {
	    poiType = UserStateLocationType.GOLF;
	} else {
	    poiType = UserStateLocationType.ALL;
	}

	// ALL serves as the no-match marker for both a null type and an unrecognised one; such events
	// are logged (indices 47 to 89) and never reach the dispatcher.
	if (poiType == UserStateLocationType.ALL) {
	    LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR,
		    decode(43, '\0', 47).intern());
	    return;
	}

	// calculate the score
	float score = 0.0f;
	// Only POI_SCORE contributes a score, unboxed from params[0]; a POI_VISIT event is dispatched
	// with score 0.
	if (eventSource == EventSource.POI_SCORE) {
	    score += (Float) params[0];
	}
	final LocationStateModel model = new LocationStateModel(
		System.currentTimeMillis(), score, poiType);
	// The original parameter array is forwarded, so listeners still receive the POI.
	dispatcher.onStateChanged(model, params);

    }

    // decodes an obfuscated string from the encoded table
    private static String decode(final int length, final char mask, final int offset) {
	final char[] chars = new char[length];
	for (int i = 0; i < length; i++) {
	    // Each char is the table entry XORed with i times key and with mask, and the char cast
	    // keeps only the low 16 bits of the long result; at index 0 the key term is zero, so only
	    // the mask applies.
	    chars[i] = (char) (encoded[offset + i] ^ i * key ^ mask);
	}
	return new String(chars);
    }
}
