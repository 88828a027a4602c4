/*
 * Abstract base that carries an immutable interval and label for subclasses.
 */
package fenronor.mobility.internal;

public abstract class Source {
    final String label;
    final int interval;

    protected Source(int interval, String label) {
        this.interval = interval;
        this.label = label;
    }
}
