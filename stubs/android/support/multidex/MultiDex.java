// Stand-in for the support multidex library (not served by Maven Central): on API 21 and later the runtime loads
// every dex file itself, so installing has nothing left to do.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
	private MultiDex() {
	}

	public static void install(Context context) {
	}
}
