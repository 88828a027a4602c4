/*
 * Retrofit endpoints for one stored track: delete it, fetch its metadata, or download its raw
 * data, each authenticated by the token passed in the Authorization header and returning the body
 * unparsed.
 */
package com.valnozo.core.tracks.track2.trackBox;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ITrackBox {

    @DELETE("/api/tracks/{id}")
    Call<ResponseBody> deleteTrack(@Header("Authorization") String token,
                                   @Path("id") String trackId);

    @GET("/api/tracks/meta/{id}")
    Call<ResponseBody> getTrack(@Header("Authorization") String token,
                                @Path("id") String trackId);

    /**
     * The id goes in the query string here.
     */
    @GET("/api/tracks/blob")
    Call<ResponseBody> getTrackBlob(@Header("Authorization") String token,
                                    @Query("id") String trackId);
}
