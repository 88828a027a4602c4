package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.userstate.ActivityStateModel;
import fenronor.pd.service.userstate.EventSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity state detector that fuses data from its sources to a new activity state event
 */
public final class ActivityStateDetector extends EventHandler {

    private static long key = -2547289724639203465L;

    public ActivityStateDetector(final EventDispatcher dispatcher,
	    final UserStateUpdater deviceState, final ServiceDeviceState settings) {
	super(dispatcher, deviceState, settings);
	final List<EventSource> events = new ArrayList<EventSource>();
	events.add(EventSource.MOTION_SCORE);
	events.add(EventSource.WALKING_SCORE);
	register(events);
    }

    @Override
    public final void onEvent(final EventSource eventSource, final Object... param) {
	final long now = System.currentTimeMillis();
	// activity score is the weighted sum of the incoming features
	float walkingScore = 0.0f;
	if (eventSource == EventSource.WALKING_SCORE) {
	    walkingScore += (Float) param[0] * 0.6f;
	    if (deviceState.wasWalking()) {
		// boost the walking score
		walkingScore += 0.5f;
	    }
	}
	float carScore = 0.0f;
	if (eventSource == EventSource.MOTION_SCORE) {
		carScore += (Float) param[0] * 0.5f;
		carScore += deviceState.getStateScore() * 0.6f;
		LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG,
			decode("").intern(), deviceState.getStateScore());
	}
	float newScore = walkingScore + carScore;
	final ActivityStateModel a = new ActivityStateModel(now, newScore,
		eventSource == EventSource.MOTION_SCORE ? UserStateActivityType.DRIVING : UserStateActivityType.WALKING);
	dispatcher.onStateChanged(a, param);
    }

    // decodes an obfuscated string; the first four decoded chars are the mask
    private static String decode(final String encoded) {
	final char[] chars = CharCipher.apply(key, encoded.toCharArray());
	for (int i = 4; i < chars.length; i++) {
	    chars[i] = (char) (chars[i] ^ chars[i % 4] ^ (i - 4) * key);
	}
	return new String(chars, 4, chars.length - 4);
    }
}
