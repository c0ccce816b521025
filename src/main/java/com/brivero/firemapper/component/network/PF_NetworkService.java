/*
 * Lazily creates one OkHttpClient shared across the app, with 120-second read and write timeouts.
 * The synchronized getter ensures concurrent first callers get the same instance.
 */
package com.brivero.firemapper.component.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class PF_NetworkService {

    private static OkHttpClient httpClient;

    public static synchronized OkHttpClient getHttpClient() {
        if(httpClient == null){
            httpClient = new OkHttpClient.Builder()
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build();
        }

        return httpClient;
    }
}
