/*
 * Supplies wall-clock milliseconds from System.currentTimeMillis, which shifts if the device clock
 * is changed.
 */
package fenronor.mobility.internal;

/**
 * TimeSource relying on System#currentTimeMillis()
 */
public final class SystemTimeProvider implements TimeSource {

    @Override
    public final long getTimeMillis() {
        return System.currentTimeMillis();
    }
}
