/*
 * Retrofit callback that only logs, under tag "Send", how a request ended, labelled with the name
 * it was given.
 */
package com.talrivel.addthingsservice.tasks;

import android.util.Log;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/* Logs how a request to a server ended. */
public class LogCallback implements Callback<ResponseBody> {
    private final String what;

    public LogCallback(String what) {
        this.what = what;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Retrofit calls this for any status, so a 500 answer is logged here as "answered 500",
        // not as a failure.
        Log.i("Send", what + " answered " + response.code());
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        Log.e("Send", what + " failed: " + t);
    }
}
