// Stand-in for the androidx.appcompat AppCompatActivity (not served by Maven Central): a framework Activity whose
// support action bar is the framework action bar, set from a Toolbar as appcompat does.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	public ActionBar getSupportActionBar() {
		return getActionBar() == null ? null : new ActionBar(getActionBar());
	}
}
