// Stand-in for the appcompat AppCompatActivity (not served by Maven Central): a support-v4 FragmentActivity whose
// support action bar hands on to the framework action bar of the window.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

	private ActionBar supportActionBar;

	public ActionBar getSupportActionBar() {
		if (supportActionBar == null && getActionBar() != null) {
			supportActionBar = new ActionBar(this, getActionBar());
		}
		return supportActionBar;
	}
}
