/*
 * Supplies the current time in milliseconds through one method.
 */
package fenronor.mobility.internal;

public interface TimeSource {
    long getTimeMillis();
}
