package com.valnozo.core.tracks.track2.trackBox.user;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UserProvider$6 implements Callback<ResponseBody> {

    final UserProvider this$0;
    final UserProvider.StatusCallback val$callback;

    UserProvider$6(UserProvider userprovider, UserProvider.StatusCallback statusCallback)
    {
        this$0 = userprovider;
        val$callback = statusCallback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
    {
        val$callback.onStatus(response.isSuccessful(), null);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t)
    {
        val$callback.onStatus(false, t.getMessage());
    }
}
