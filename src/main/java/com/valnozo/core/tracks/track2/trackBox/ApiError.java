package com.valnozo.core.tracks.track2.trackBox;

/**
 * Error reported by the track box server, or made locally when a call fails.
 */
public class ApiError {
    public String code;
    public String message;
    public String details;

    public ApiError(String code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
