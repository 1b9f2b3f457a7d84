/*
 * Wraps the platform's HTTP API in blocking calls. Each instance builds its API proxy in an
 * initializer from the brirolor.platform.url system property or the cloud default, the shared
 * OkHttp client and a Gson converter. Both methods run the request on the calling thread and
 * return the parsed body on a successful status; otherwise they throw IOException with the status
 * message.
 */
package com.brirolor.mqtt;

import com.brirolor.http.ApiResponse;
import com.brirolor.http.HttpClient;
import com.brirolor.http.RequestBodies;
import com.brirolor.mqtt.config.ServerNode;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit实例
 */
final class RetrofitClient {
    private static final String LOCAL_BASE_URL  = "http://192.168.0.53/";

    private static final String CLOUD_BASE_URL = "https://iot.vendor.example/";

    MqttApi api;

    {
        // Every request goes to the base URL setting, the cloud by default; the local URL is not
        // used here.
        api = new Retrofit.Builder().baseUrl(System.getProperty("brirolor.platform.url", CLOUD_BASE_URL)).client(HttpClient.getInstance().okHttpClient)
                .addConverterFactory(GsonConverterFactory.create()).build().create(MqttApi.class);
    }

    /**
     * Blocks the caller until the response arrives or the request fails.
     */
    ApiResponse<ServerNode> fetchService(String num) throws IOException {
        Response<ApiResponse<ServerNode>> response = api.getSevice(num).execute();
        if (response.isSuccessful()) {
            // A successful status can still give a null body when the response has no content.
            return response.body();
        } else {
            throw new IOException(response.message());
        }
    }

    ApiResponse<Boolean> uploadLog(String num, String code, int level, String beginTime, String endTime, File file) throws IOException {
        RequestBodies.createFormFilePart(file);
        // The log file is sent as the raw request body typed text/plain, with the other values as
        // query parameters.
        RequestBody body = OFileRequestBody.create(MediaType.parse("text/plain"), file);
        Response<ApiResponse<Boolean>> response = api.uploadLog(num, code, level, beginTime, endTime, body).execute();
        if (response.isSuccessful()) {
            return response.body();
        } else {
            throw new IOException(response.message());
        }
    }
}
