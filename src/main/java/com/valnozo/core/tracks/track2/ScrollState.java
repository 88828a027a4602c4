/*
 * Three scroll states: stopped, moving up and moving down.
 */
package com.valnozo.core.tracks.track2;

public enum ScrollState {
    STOP,
    UP,
    DOWN
}
