/*
 * Describes the backend's two POST endpoints for Retrofit and builds clients for them.
 * DataSenderWaker creates a client per send, with the address taken from the settings. Request
 * bodies are turned into JSON with Gson, and responses are returned as a raw ResponseBody.
 */
package com.talrivel.addthingsservice.http;

import com.talrivel.addthingsservice.model.BeaconData;
import com.talrivel.addthingsservice.model.StartEventData;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/*
 * The app-service backend, at SharedPrefHelper.getServerAddress.
 */
public interface BackendHttpService {
    /**
     * The user id goes in the query string, and the heartbeat list goes in the body as a JSON
     * array.
     */
    @POST("heartbeats")
    Call<ResponseBody> sendHeartbeats(@Query("userId") String userId, @Body List<BeaconData> heartbeats);

    @POST("startEvent")
    Call<ResponseBody> sendStartEvent(@Body StartEventData startEvent);

    /* A Retrofit client of service at address, which needs no closing slash. */
    static <T> T create(Class<T> service, String address) {
        // Retrofit rejects a base URL without a trailing slash, so one is added when missing; an
        // address with one is used as it stands.
        return new Retrofit.Builder()
                .baseUrl(address.endsWith("/") ? address : address + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }
}
