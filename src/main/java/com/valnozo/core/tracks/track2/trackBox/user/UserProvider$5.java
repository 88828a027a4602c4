package com.valnozo.core.tracks.track2.trackBox.user;

import com.valnozo.core.tracks.track2.trackBox.ApiError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UserProvider$5 implements Callback<ResponseBody> {

    final UserProvider this$0;
    final UserProvider.UserResultCallback val$res;

    UserProvider$5(UserProvider userprovider, UserProvider.UserResultCallback userResultCallback)
    {
        this$0 = userprovider;
        val$res = userResultCallback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
    {
        try {
            Gson gson = new Gson();
            if (response.isSuccessful()) {
                String s1 = response.body().string();
                UserResponse resp = gson.fromJson(s1, UserResponse.class);
                this$0.currentUser = resp.user;
                this$0.token = this$0.currentUser.token;
                val$res.onResult(this$0.currentUser, null);
            } else {
                String s2 = response.errorBody().string();
                UserResponse error = null;
                try {
                    error = gson.fromJson(s2, UserResponse.class);
                } catch (JsonSyntaxException jsonexception) { }
                val$res.onResult(null, error != null && error.error != null ? error.error : new ApiError("", response.message(), ""));
            }
        }
        catch (IOException ioexception) { }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t)
    {
    }
}
