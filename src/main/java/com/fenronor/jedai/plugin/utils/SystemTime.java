/*
 * Declares the wall-clock, elapsed-time and timezone-offset reads that implementations supply.
 */
package com.fenronor.jedai.plugin.utils;

public interface SystemTime {
    long currentTimeMillis();
    long elapsedRealtime();
    int getCurrentTimezoneOffset();
}
