/*
 * Builds a new Retrofit client on each getter call, decoding replies with Gson and answering with
 * RxJava 2 types; both getters give identical clients, so a property change reaches later clients
 * only.
 */
package com.easefun.polyv.linkmic;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PolyvLinkMicApiManager {
    /** The live platform's API address (both APIs): a setting, read on each call. */
    public static final String API_URL_PROPERTY = "polyv.linkmic.apiUrl";
    /**
     * Retrofit rejects a base URL that does not end in a slash, so any value set for the property
     * needs one too.
     */
    private static final String DEFAULT_API_URL = "http://localhost:8080/";

    public static PolyvLinkMicApi getPolyvLinkMicApi() {
        return create();
    }

    public static PolyvLinkMicApi getPolyvLinkMicChatApi() {
        return create();
    }

    private static PolyvLinkMicApi create() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(PolyvLinkMicApi.class);
    }
}
