/*
 * Callback receiving the StateModel that changed, with optional caller data passed as varargs.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.userstate.StateModel;

public interface StateListener {

	void onStateChanged(StateModel state, Object... userData);
	
}
