/*
 * Shares one Retrofit client across the whole app and holds two helpers that screens call with the
 * responses they get. getClient builds the client on first use, with a Gson converter and a
 * main-thread callback executor. checkResponse reads the version list out of an ApiResponse, and
 * storeCategories keeps a successful body in Hawk.
 */
package com.quamevo.litwallz.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.orhanobut.hawk.Hawk;
import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.ApiResponse;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit instance on the api_base_url setting. Its callbacks run on the main thread.
 */
public class ApiClient {
    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        // The method is synchronized, so two threads that arrive together still build only one
        // client.
        if (retrofit == null) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(App.getInstance().getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainThread::post)
                    .build();
        }
        return retrofit;
    }

    /**
     * Every screen hands its answers here, failed ones too. An answer that carries the "versions"
     * value (the version check) sets App.version to the supported version codes it lists.
     */
    public static void checkResponse(Context context, Response<?> response) {
        // Bodies of other types, such as lists, and missing bodies end the check here.
        if (response == null || !(response.body() instanceof ApiResponse)) {
            return;
        }
        ApiResponse body = (ApiResponse) response.body();
        if (body.getValues() == null) {
            return;
        }
        for (ApiResponse.Value value : body.getValues()) {
            if ("versions".equals(value.getName()) && value.getValue() != null) {
                // If several values are named versions, the last one read wins.
                App.version = value.getValue();
            }
        }
    }

    /** Keeps the categories of a successful answer in Hawk under "categories". */
    public static void storeCategories(Context context, Response<?> response) {
        // Hawk.isBuilt keeps this from writing before Hawk is set up. Any successful body is
        // stored, whatever its type.
        if (response != null && response.isSuccessful() && response.body() != null && Hawk.isBuilt()) {
            Hawk.put("categories", response.body());
        }
    }
}
