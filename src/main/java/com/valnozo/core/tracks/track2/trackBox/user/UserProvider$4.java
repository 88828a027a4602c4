package com.valnozo.core.tracks.track2.trackBox.user;

import com.valnozo.core.tracks.track2.trackBox.ApiError;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UserProvider$4 implements Callback<ResponseBody> {

    final UserProvider this$0;
    final UserProvider.UserResultCallback val$res;

    UserProvider$4(UserProvider userprovider, UserProvider.UserResultCallback userResultCallback)
    {
        this$0 = userprovider;
        val$res = userResultCallback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
    {
        try {
            if (response.isSuccessful()) {
                String s1 = response.body().string();
                Gson gson = new Gson();
                UserResponse resp = gson.fromJson(s1, UserResponse.class);
                this$0.currentUser = resp.user;
                this$0.token = this$0.currentUser.token;
                val$res.onResult(this$0.currentUser, null);
            } else {
                val$res.onResult(null, new ApiError("", response.message(), ""));
            }
        }
        catch (IOException ioexception) { }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t)
    {
        val$res.onResult(null, new ApiError("", t.getMessage(), ""));
    }
}
