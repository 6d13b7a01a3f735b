package com.valrebex.player.vhx;

import com.google.gson.GsonBuilder;
import com.valrebex.player.vhx.tls.EnableTls12;

import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit service used by VHXClient; each call makes a new OkHttp client with its own
 * connection pool.
 */
class VHXApiClient {

    private final static String PRODUCTION_SERVER = "https://api.vhx.tv";
    private final static String QA_SERVER = "https://api.vhxqa1.com";

    // Connect and read time out (in seconds)
    private final static int TIME_OUT_IN_SECONDS = 20;
    // Set amount of time to keep a network connection alive for reuse (in minutes)
    private static final long KEEP_ALIVE_IN_MINUTES = 5;

    private static GsonBuilder getBaseGsonBuilder() {
        // The quoted 'Z' is matched as literal text, not parsed as a zone offset; final, transient
        // and static fields are skipped.
        return new GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                // exclude fields with the following modifiers
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .serializeNulls();
    }

    /**
     * Every request passes VHXRequestInterceptor, which adds auth headers and retries once on 401
     * when tokenRefresher is set.
     */
    static VHXApiService getApiService(String url, VHXClient.TokenRefresher tokenRefresher) {

        GsonBuilder gsonBuilder = getBaseGsonBuilder();

        // define connection pooling for all calls
        ConnectionPool pool = new ConnectionPool(0, KEEP_ALIVE_IN_MINUTES, TimeUnit.MINUTES);

        // configure okhttpclient to add request headers
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .addInterceptor(new VHXRequestInterceptor(tokenRefresher))
                .connectionPool(pool)
                .connectTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS);

        // configure retrofit
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .client(EnableTls12.onPreApi22(httpClientBuilder).build())
                .build();

        // return the retrofit api interface
        return retrofit.create(VHXApiService.class);
    }
}
