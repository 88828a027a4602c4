// Stand-in for the support multidex library (not served by Maven Central): an Application that installs MultiDex
// before anything else runs.
package android.support.multidex;

import android.app.Application;
import android.content.Context;

public class MultiDexApplication extends Application {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
}
