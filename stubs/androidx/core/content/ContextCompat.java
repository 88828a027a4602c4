// Stand-in for androidx.core ContextCompat (not served by Maven Central): permission checks hand on to the
// framework Context.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
