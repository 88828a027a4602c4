package fenronor.mobility.internal;

import fenronor.pd.service.userstate.UserStateItem;

public interface UserStateItemListener {
	void onStateChanged(UserStateItem item, Object... args);
}
