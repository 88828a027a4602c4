package com.valnozo.core.tracks.track2.trackBox.user;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

// user login, logout, request for new password and set new password
public interface ITrackBoxUser {

    /**
     * This method tries to register the new user
     *
     * @param email email registered by new user
     * @param password password for new user
     * @param firstName first name of new user
     * @param lastName last name of new user
     */
    @FormUrlEncoded
    @POST("/api/users")
    Call<ResponseBody> create(@Field("email") String email,
                              @Field("password") String password,
                              @Field("name") String firstName,
                              @Field("surname") String lastName);

    /**
     * This method tries to login user to the server
     *
     * @param email user register email
     * @param password user password
     */
    @FormUrlEncoded
    @POST("/api/authenticate")
    Call<ResponseBody> login(@Field("email") String email,
                             @Field("password") String password);

    /**
     * This method tries to logout user from the server
     */
    @PUT("/api/users/logout")
    Call<ResponseBody> logout(@Header("Authorization") String token);

    /**
     * This method tries to send request message to the server
     * @param email name of user who registered at this system
     * @param subject subject of request
     * @param message content of request
     */
    @FormUrlEncoded
    @POST("/api/users/password")
    Call<ResponseBody> changePassword(@Field("email") String email,
                                      @Field("subject") String subject,
                                      @Field("message") String message);

    /**
     * This method sends token to server to change password
     *
     * @param token user verification token
     * @param password user new password
     */
    @FormUrlEncoded
    @PUT("/api/users/newpass")
    Call<ResponseBody> newPassword(@Field("token") String token,
                                   @Field("password") String password);

    /**
     * This sends UserData data to update on the server
     *
     * @param userData user data object
     */
    @PUT("/api/users")
    Call<ResponseBody> update(@Body UserData userData);

    /**
     * This method deletes the user from the server
     *
     * @param email user name (email)
     * @param password user password
     */
    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "/api/users/{sid}", hasBody = true)
    Call<ResponseBody> delete(@Header("Authorization") String token,
                              @Field("email") String email,
                              @Field("password") String password);

    /**
     * This method tries to login device to the server
     *
     * @param id device id
     */
    @FormUrlEncoded
    @POST("/api/device")
    Call<ResponseBody> deviceLogin(@Field("id") String id);

    /**
     * This method adds the new device to user account
     *
     * @param email user email
     * @param id device id
     */
    @FormUrlEncoded
    @POST("/api/device/add")
    Call<ResponseBody> addDevice(@Header("Authorization") String token,
                                 @Field("email") String email,
                                 @Field("device") String id);

    /**
     * This method returns user statistic
     *
     * @param email user name (email)
     */
    @GET("/api/user/stats/{id}")
    Call<ResponseBody> getStatistic(@Path("id") String email);
}
