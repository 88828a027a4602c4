/*
 * Unchecked exception for timer errors, built from a message alone.
 */
package com.valnozo.toolcore.events.timer;

public class TimerException extends RuntimeException {
    public TimerException(String message) {
        super(message);
    }
}
