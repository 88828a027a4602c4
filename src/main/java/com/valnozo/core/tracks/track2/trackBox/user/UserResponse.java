package com.valnozo.core.tracks.track2.trackBox.user;

import com.valnozo.core.tracks.track2.trackBox.ApiError;

/**
 * Body of a user call: the user on success, the error otherwise.
 */
public class UserResponse {
    public UserData user;
    public ApiError error;
}
