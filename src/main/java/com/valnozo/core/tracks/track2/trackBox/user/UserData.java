package com.valnozo.core.tracks.track2.trackBox.user;

/**
 * User account as the track box server sends it; token authorizes later calls.
 */
public class UserData {
    public String token;
}
