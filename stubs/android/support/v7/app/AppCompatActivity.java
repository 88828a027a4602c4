package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity (not on Maven Central): a plain framework
 * Activity. Smallest version for the launcher; the main-screen part owns the full stand-in.
 */
public class AppCompatActivity extends Activity {
}
