/*
 * Declares a Retrofit call that POSTs a GpsData body to NativeGPS.aspx, relative to the client's
 * base URL, with the command type sent as query parameter "a".
 */
package com.talrivel.addthingsservice.http;

import com.talrivel.addthingsservice.model.GpsData;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface GpsHttpService {
    @POST("NativeGPS.aspx")
    Call<ResponseBody> sendGpsData(@Query("a") String commandType, @Body GpsData gpsData);
}
