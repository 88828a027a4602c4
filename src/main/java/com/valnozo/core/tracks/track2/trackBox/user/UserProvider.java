/*
 * Keeps one shared Retrofit client for the ITrackBoxUser endpoints, together with the signed-in
 * user and their token. The user result adapters parse a successful response into UserResponse and
 * store its user and token on the provider before calling back, and logout sends that stored
 * token. The status adapter reports only success or a failure message.
 */
package com.valnozo.core.tracks.track2.trackBox.user;

import android.util.Log;

import com.valnozo.core.tracks.track2.trackBox.ApiError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserProvider {
    private ITrackBoxUser api = null;
    /**
     * volatile lets the double-checked locking in getInstance2 publish a fully constructed
     * instance to other threads.
     */
    private static volatile UserProvider instance = null;
    public static String logTag = "UserProvider";

    /**
     * The adapters here call back with either a user and a null error, or a null user and an
     * error.
     */
    public interface UserResultCallback {
        void onResult(UserData user, ApiError error);
    }

    UserData currentUser = null;
    /**
     * Null until a user response succeeds; logout sends it as the Authorization header exactly as
     * stored.
     */
    public String token = null;

    private UserProvider() {
        // Rejects any construction after the singleton exists.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
        // This Gson serves only the Retrofit converter; the response adapters parse bodies with a
        // plain new Gson, so the date format does not apply there.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        // The server runs on the developer's machine; the "trackbox.url" setting points at it.
        final String userUrl = System.getProperty("trackbox.url", "http://127.0.0.1:8060");
        // Endpoint paths start with "/", so Retrofit resolves them against the host root of this
        // base URL.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(userUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        api = retrofit.create(ITrackBoxUser.class);
    }

    //Double check locking pattern
    public static UserProvider getInstance2() {
        //Check for the first time
        if (instance == null) {
            //Check for the second time.
            //if there is no instance available... create new one
            synchronized (UserProvider.class) {
                if (instance == null) {
                    instance = new UserProvider();
                }
            }
        }
        return instance;
    }

    public interface StatusCallback {
        void onStatus(boolean success, String message);
    }

    public void logout() {
        // Only a successful response is logged; failures and error statuses are ignored, and token
        // and currentUser stay as they were.
        api.logout(token).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
                {
                    if (response.isSuccessful()) {
                        Log.d(logTag, "logout successful");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t)
                {
                }
        });
    }

    static class StatusResponseCallback implements Callback<ResponseBody> {

        final UserProvider provider;
        final UserProvider.StatusCallback callback;

        StatusResponseCallback(UserProvider userprovider, UserProvider.StatusCallback statusCallback)
        {
            provider = userprovider;
            callback = statusCallback;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
        {
            // Any HTTP response maps to its success flag with no message; only a transport failure
            // carries the throwable's message.
            callback.onStatus(response.isSuccessful(), null);
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t)
        {
            callback.onStatus(false, t.getMessage());
        }
    }

    static class UserResponseCallback implements Callback<ResponseBody> {

        final UserProvider provider;
        final UserProvider.UserResultCallback callback;

        UserResponseCallback(UserProvider userprovider, UserProvider.UserResultCallback userResultCallback)
        {
            provider = userprovider;
            callback = userResultCallback;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
        {
            try {
                if (response.isSuccessful()) {
                    // The user is stored before its token is read and before the callback, so the
                    // listener sees the provider already updated; if reading the body throws
                    // IOException, no callback is made.
                    String json = response.body().string();
                    Gson gson = new Gson();
                    UserResponse resp = gson.fromJson(json, UserResponse.class);
                    provider.currentUser = resp.user;
                    provider.token = provider.currentUser.token;
                    callback.onResult(provider.currentUser, null);
                } else {
                    // A non-success status reports the HTTP reason phrase and ignores the error
                    // body.
                    callback.onResult(null, new ApiError("", response.message(), ""));
                }
            }
            catch (IOException ioexception) { }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t)
        {
            callback.onResult(null, new ApiError("", t.getMessage(), ""));
        }
    }

    static class UserOrErrorResponseCallback implements Callback<ResponseBody> {

        final UserProvider provider;
        final UserProvider.UserResultCallback callback;

        UserOrErrorResponseCallback(UserProvider userprovider, UserProvider.UserResultCallback userResultCallback)
        {
            provider = userprovider;
            callback = userResultCallback;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
        {
            try {
                Gson gson = new Gson();
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    UserResponse resp = gson.fromJson(json, UserResponse.class);
                    provider.currentUser = resp.user;
                    provider.token = provider.currentUser.token;
                    callback.onResult(provider.currentUser, null);
                } else {
                    // The error body is tried as a UserResponse; an empty body gives null and a
                    // non-JSON page throws JsonSyntaxException, and both fall back to an ApiError
                    // built from the reason phrase.
                    String errorJson = response.errorBody().string();
                    UserResponse error = null;
                    try {
                        error = gson.fromJson(errorJson, UserResponse.class);
                    } catch (JsonSyntaxException jsonexception) { }
                    callback.onResult(null, error != null && error.error != null ? error.error : new ApiError("", response.message(), ""));
                }
            }
            catch (IOException ioexception) { }
        }

        /**
         * Transport failures produce no callback in this adapter.
         */
        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t)
        {
        }
    }
}
