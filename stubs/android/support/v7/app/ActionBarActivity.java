// Stand-in for the appcompat ActionBarActivity (not served by Maven Central): the older name of AppCompatActivity.
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
