// Stand-in for the appcompat AppCompatCallback (not served by Maven Central): the callback type AppCompatDelegate.create takes.
package android.support.v7.app;

public interface AppCompatCallback {
}
