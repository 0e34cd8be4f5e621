/*
 * Retrofit endpoint that fetches update data as an unparsed response body.
 */
package com.valnerix.youtube.project.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface YouTubeApi {
    @GET("api/main.json")
    Call<ResponseBody> getUpdateData();
}
