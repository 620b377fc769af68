/*
 * Retrofit interface for the server's two calls. Each one answers through a Callback with the raw
 * Response, not a parsed body.
 */
package com.quamelia.net;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ApiService {

    /**
     * Fetches any file by path under the base URL. A stored etag sent as If-None-Match lets the
     * server answer 304 instead of resending the file.
     */
    @GET("/{resource}")
    void getHomePlist(@Path("resource") String resource, @Header("If-None-Match") String etag,
                      Callback<Response> callback);

    @GET("/pushmessaging/registerdevice.php")
    void registerDevice(@Query("regid") String regId, @Query("appid") String packageName,
                        @Query("appversion") String versionCode, @Query("deviceid") String deviceId,
                        Callback<Response> callback);
}
