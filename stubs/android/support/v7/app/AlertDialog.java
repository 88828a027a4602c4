// Stand-in for the appcompat AlertDialog (not served by Maven Central): its Builder is the framework AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

	public static class Builder extends android.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
